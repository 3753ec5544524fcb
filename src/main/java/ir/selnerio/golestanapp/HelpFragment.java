/*
 * Builds the help screen. onCreate restores the optional arguments and logs a page view named
 * "Help". onCreateView inflates fragment_help and lets Utils.drawNotes fill its holder with the
 * notes for the "HELP" key.
 */
package ir.selnerio.golestanapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.selnerio.golestanapp.utils.Utils;

/**
 * Shows the "HELP" notes sent by the server.
 */
public class HelpFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public HelpFragment() {
        // Required empty public constructor
    }

    /**
     * Follows the same argument pattern as CreditsFragment: the values travel in the arguments
     * bundle, so a re-created fragment gets them back in onCreate.
     */
    public static HelpFragment newInstance(String param1, String param2) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        Bundle params = new Bundle();
        params.putString("item_name", "Help");
        Utils.logFirebaseEvent(getActivity(), "page_view", params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        // Runs on every view creation, each time into a freshly inflated holder, so notes from an
        // earlier view are not added twice.
        Utils.drawNotes(getActivity(), (ViewGroup) view.findViewById(R.id.help_notes_holder), "HELP");
        return view;
    }
}
