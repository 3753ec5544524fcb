/*
 * Builds the credits screen from the values that the last app status answer left in Configs, read
 * once when the view is created. The screen has three parts: the charge, the extra message and the
 * notes that Utils.drawNotes adds for the "CREDITS" key. Until the server has answered, the
 * layout's own charge text stays. onCreate restores the two optional arguments and logs a page
 * view named "Credits".
 */
package ir.selnerio.golestanapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Utils;

/**
 * Shows the account's charge, the server's extra message and the "CREDITS" notes.
 */
public class CreditsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public CreditsFragment() {
        // Required empty public constructor
    }

    /**
     * Both values go into the arguments bundle rather than into fields, so the system can
     * re-create the fragment with them and onCreate reads them back.
     */
    public static CreditsFragment newInstance(String param1, String param2) {
        CreditsFragment fragment = new CreditsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was made with the empty constructor instead of
        // newInstance. In that case the fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        Bundle params = new Bundle();
        params.putString("item_name", "Credits");
        Utils.logFirebaseEvent(getActivity(), "page_view", params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_credits, container, false);

        // charge; until the server has answered the layout's text stays
        if (Configs.last_charge_string != null) {
            TextView chargeTextView = (TextView) view.findViewById(R.id.credits_charge_text);
            chargeTextView.setText(Configs.last_charge_string);
            // Zero or negative remaining days shows the charge in red, as on the home screen.
            if (Configs.remaining_days != null && Configs.remaining_days <= 0)
                chargeTextView.setTextColor(0xFFFF0000);
        }

        // extra message
        TextView extraTextView = (TextView) view.findViewById(R.id.credits_extra_message_text);
        // MainActivity stores an empty string when the answer's extra_message is null. The value
        // is also null before any answer arrives, so both cases hide the view.
        if (Configs.last_extra_message_string != null && Configs.last_extra_message_string.length() != 0) {
            extraTextView.setText(Configs.last_extra_message_string);
        } else {
            extraTextView.setVisibility(View.GONE);
        }

        // The holder in fragment_credits must be a ViewGroup, or this cast throws.
        Utils.drawNotes(getActivity(), (ViewGroup) view.findViewById(R.id.credits_notes_holder), "CREDITS");

        return view;
    }
}
