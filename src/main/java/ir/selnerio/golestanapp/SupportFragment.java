/*
 * Shows the current user's support requests in a RecyclerView, together with the request
 * categories the server offers. After the activity is created, requestTickets(true) asks the
 * server on a background thread, first allowing a cached answer and then again for a fresh one.
 * Each answer is parsed on the UI thread into the fragment's lists, which then go into a new
 * MyAdapter. all_tickets, cats_list and tickets_list are rebuilt on each answer, so whatever reads
 * them sees only the latest response. After the fresh answer, a pending notification is cancelled.
 */
package ir.selnerio.golestanapp;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Utils;
import ir.selnerio.golestanapp.utils.WebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private String mParam1;
    private String mParam2;

    /**
     * Holds every parsed ticket, preceded by a null entry at index 0. It is also handed to
     * MyAdapter as its complete dataset.
     */
    ArrayList<TicketData> all_tickets = new ArrayList<>();
    /**
     * Stays null until the first server answer is parsed; after that its index 0 is always an
     * entry with id -1.
     */
    public ArrayList<TicketCat> cats_list;
    /**
     * A shortened view of all_tickets: at most its first five entries, plus a trailing null when
     * more entries exist.
     */
    ArrayList<TicketData> tickets_list = new ArrayList<>();

    private OnFragmentInteractionListener mListener;

    public SupportFragment() {
        // Required empty public constructor
    }

    public static SupportFragment newInstance(String param1, String param2) {
        SupportFragment fragment = new SupportFragment();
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
        params.putString("item_name", "Support");
        // Logs a page view on every onCreate, so recreating the fragment logs the event again.
        Utils.logFirebaseEvent(getActivity(), "page_view", params);
    }

    /**
     * The network call runs off the UI thread, and all list and view changes happen in
     * runOnUiThread. When cache is true, the callback calls requestTickets(false), so one call
     * produces two passes: a cached one and then a fresh one.
     */
    public void requestTickets(final boolean cache) {
        new Thread(new Runnable() {
            public void run() {

                JSONObject postParams = new JSONObject();
                try {
                    postParams.put("app_id", Configs.user_id);
                    postParams.put("rand", Configs.user_rand);
                } catch (Exception e) {

                }

                // The cache flag is passed through to decide whether a stored response may be
                // returned.
                final String strRes = WebService.sendRequest(getActivity(), "AppV", "getAppTickets", postParams, cache);

                Activity activity = getActivity();
                // Returns if the fragment was detached while the request ran, because there is no
                // activity to post the result to.
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(strRes);

                            JSONArray ja = json.getJSONArray("result");
                            all_tickets.clear();
                            // The leading null takes position 0, so a list of n results gives
                            // all_tickets a size of n + 1.
                            all_tickets.add(null);
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                String date = jo.getString("date");
                                String title = jo.getString("title");
                                String text = jo.getString("text");
                                String reply = jo.getString("reply");
                                String reply_time = jo.getString("reply_time");

                                all_tickets.add(new TicketData(title, date, text, reply, reply_time));
                            }
                            cats_list = new ArrayList<>();
                            cats_list.add(new TicketCat(-1, "موضوع درخواست را انتخاب کنید."));
                            if (json.has("cats")) {
                                JSONArray jCatsArray = json.getJSONArray("cats");
                                for (int i = 0; i < jCatsArray.length(); i++) {
                                    JSONObject jCat = jCatsArray.getJSONObject(i);
                                    TicketCat newCat = new TicketCat(jCat.getInt("id"), jCat.getString("title"));
                                    cats_list.add(newCat);
                                }
                            }

                            tickets_list.clear();
                            // The null head counts toward the limit of five. For example, 7
                            // results give all_tickets 8 entries; tickets_list takes the null plus
                            // 4 tickets, then gets a trailing null, for 6 entries in all.
                            for (int i = 0; i < 5 && i < all_tickets.size(); i++) {
                                tickets_list.add(all_tickets.get(i));
                            }
                            if (all_tickets.size() > tickets_list.size())
                                tickets_list.add(null);
                            mAdapter = new MyAdapter(tickets_list, SupportFragment.this);
                            mRecyclerView.setAdapter(mAdapter);
                            // The full list is assigned through the class name, so it is shared by
                            // every MyAdapter instance.
                            MyAdapter.mCompleteDataset = all_tickets;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even when parsing threw, so a bad cached answer still leads to a
                        // fresh request.
                        if (cache)
                            requestTickets(false);
                        else {
                            if (getActivity() == null) {

                            } else {
                                NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                // Cancels notification id -2, but only after a fresh (non-cached)
                                // answer.
                                nm.cancel(-2);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_support, container, false);

        // This field must be set here, before onActivityCreated starts requestTickets, because the
        // callback uses it without a null check.
        mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);


        // Starts with an empty adapter so the list has one before any server answer arrives.
        ArrayList<TicketData> data = new ArrayList<>();
        mAdapter = new MyAdapter(data, this);
        mRecyclerView.setAdapter(mAdapter);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        requestTickets(true);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only if the host context implements the interface; otherwise it
        // stays null and onButtonPressed does nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.doTrack("پشتیبانی");
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to its fragment.
     */
    public class TicketCat {
        public int id;
        public String name;

        public TicketCat(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
