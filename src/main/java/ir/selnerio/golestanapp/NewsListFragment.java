/*
 * Shows a list of news titles fetched from the "Blog"/"getEventsTitles" web service. The list can
 * be filtered to important items, and a tap on an item opens its details. Each load runs the
 * request on a worker thread, then parses and binds the result on the UI thread into the
 * activity's lst_news ListView. A cache-first load chains a second, non-cached load, so the list
 * is usually drawn twice. After a load with positive ids, the highest id is stored as the last
 * seen news, the news notification is cancelled and the host's unread badge is reset. A switch in
 * the layout persists the "news_notify_sound" setting.
 */
package ir.selnerio.golestanapp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Utils;
import ir.selnerio.golestanapp.utils.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Holds the "result" array from the latest parsed response, and is overwritten on every load,
     * including the cached pass.
     */
    JSONArray list;

    private OnFragmentInteractionListener mListener;
    /**
     * Filter state toggled by the btnImp button and reset in onActivityCreated; loadNews takes its
     * own impOnly parameter, which shadows this field inside the method.
     */
    private boolean impOnly = false;

    public NewsListFragment() {
    }

    /**
     * With cache true, the cached response is shown first and then loadNews(false, impOnly) is
     * called, so one call makes at most two requests; for example loadNews(true, false) draws the
     * cached list, then the fresh list, then cancels the notification. Both passes use the impOnly
     * value given at the start.
     */
    private void loadNews(final boolean cache, final boolean impOnly)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // A JSONException here is swallowed, and the request goes out with whatever keys
                // were added.
                JSONObject params = new JSONObject();
                try {
                    params.put("app_id", Configs.user_id);
                    params.put("app_rand", Configs.user_rand);
                } catch (JSONException ex) {
                }
                // Blocking network call, so it must stay off the UI thread; the cache flag is
                // passed straight to WebService.
                final String strRes = WebService.sendRequest(getActivity(), "Blog", "getEventsTitles", params, cache);

                // The fragment may have been detached while the request ran; without this check
                // getActivity() would be null below.
                if (getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any parse failure, such as a null response or a missing key, drops
                            // into the outer catch, and the list on screen stays as it was.
                            JSONObject res = new JSONObject(strRes);
                            list = res.getJSONArray("result");
                            List<NewsItem> newsList = new ArrayList<NewsItem>();
                            // Starts at -1, so an empty result leaves it there and the last-seen
                            // block below is skipped.
                            int lastId = -1;
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject obj = list.getJSONObject(i);
                                Integer id = obj.getInt("id");
                                String title = obj.getString("title");
                                String date = obj.getString("datetime");
                                int imp = obj.getInt("imp");

                                // With impOnly false every item is kept; with impOnly true only
                                // items with imp > 0 are kept, e.g. imp values 0, 2, 0 give a
                                // single row.
                                if ((impOnly && imp > 0) || !impOnly) {
                                    NewsItem item = new NewsItem(id, title, date, (imp > 0));
                                    newsList.add(item);
                                }

                                // Tracked over all items, including filtered-out ones, so the
                                // stored last id does not depend on the filter.
                                if (id > lastId)
                                    lastId = id;
                            }

                            // Checked again because this runnable may run after the fragment has
                            // detached.
                            if(getActivity() == null)
                                return;

                            ListView lstNews = getActivity().findViewById(R.id.lst_news);
                            // A new adapter is built on each load, replacing the rows from the
                            // previous pass.
                            lstNews.setAdapter(new ArrayAdapter<NewsItem>(getActivity(), R.layout.news_list_item, newsList) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    // Recycled rows are reused; a row layout is inflated only when
                                    // the ListView has none to offer.
                                    if (convertView == null) {
                                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_list_item, null);
                                    }

                                    NewsItem item = getItem(position);
                                    // Both colours are set explicitly because a recycled row keeps
                                    // the background of the item it showed before.
                                    if (item.imp)
                                        convertView.setBackgroundColor(Color.GREEN);
                                    else
                                        convertView.setBackgroundColor(Color.WHITE);

                                    TextView lblDate = convertView.findViewById(R.id.news_item_date);
                                    TextView lblTitle = convertView.findViewById(R.id.news_item_text);

                                    lblTitle.setText(item.title);
                                    lblDate.setText(item.date);

                                    return convertView;
                                }
                            });


                            lstNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    NewsItem item = (NewsItem) parent.getItemAtPosition(position);
                                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                                    // The first two animators play when entering the details view,
                                    // and the last two play when it is popped with Back.
                                    transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);

                                    // addToBackStack lets Back return to this list; the id is
                                    // passed to NewsDetailsFragment as a string.
                                    transaction.replace(R.id.main_activity_frame_layout, NewsDetailsFragment.newInstance(item.id.toString(), item.title)).addToBackStack(null);
                                    transaction.commit();
                                }
                            });

                            // Runs only when some id is positive; an empty list or ids of zero or
                            // below leave the stored setting and the badge untouched.
                            if (lastId > 0) {
                                // Store last seen news ID
                                Configs.sql.saveSetting("last_news_id", Integer.toString(lastId));

                                // Cancel notifs
                                NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                mNotifyMgr.cancel(-1);

                                // Reset unread badge
                                try {
                                    ((MainActivity) getActivity()).unread_blogs_count = 0;
                                    ((MainActivity) getActivity()).supportInvalidateOptionsMenu();
                                }
                                catch (Exception ex){}
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // This sits outside the try, so a cached response that fails to parse
                        // still leads to the fresh request.
                        if (cache) {
                            // Load dynamic response
                            loadNews(false, impOnly);
                        } else if (getActivity() != null) {
                            // Cancel notifs, unless the fragment was detached meanwhile
                            NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotifyMgr.cancel(-1);
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Packs both arguments into the fragment's Bundle so onCreate can read them back.
     */
    public static NewsListFragment newInstance(String param1, String param2) {
        NewsListFragment fragment = new NewsListFragment();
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
        params.putString("item_name", "NewsList");
        // Logs a page_view event once for each onCreate.
        Utils.logFirebaseEvent(getActivity(), "page_view", params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here because loadNews uses getActivity() and looks up lst_news in the activity's
        // views. The first load of each view is unfiltered and goes cache first, so the filter
        // starts off with it.
        impOnly = false;
        loadNews(true, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_news_list, container, false);

        Button bt = root.findViewById(R.id.btnImp);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the filter, marks the button green while the filter is on, and
                // starts a new cache-first load, which again means two requests.
                impOnly = !impOnly;

                if(impOnly)
                    ((Button) v).setTextColor(Color.GREEN);
                else
                    ((Button) v).setTextColor(Color.WHITE);

                loadNews(true, impOnly);
            }
        });

        // Setup notifications
        final Switch swNotificationsEnabled = root.findViewById(R.id.switch_notifs);

        // A missing setting counts as enabled, so sound is on by default.
        String tmp = Configs.sql.loadSetting("news_notify_sound");
        if(tmp==null || tmp.equals("true")) {
            // The checked state is set before the listener is attached, so this initial setup does
            // not write the setting back.
            swNotificationsEnabled.setChecked(true);
            ((TextView)root.findViewById(R.id.switch_label)).setText("باصدا");
        } else {
            swNotificationsEnabled.setChecked(false);
            ((TextView)root.findViewById(R.id.switch_label)).setText("بی‌صدا");
        }

        // Persists the choice as the string "true" or "false", which is the form read back when
        // the view is next created.
        swNotificationsEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    Configs.sql.saveSetting("news_notify_sound", "true");
                    ((TextView)root.findViewById(R.id.switch_label)).setText("باصدا");
                } else {
                    Configs.sql.saveSetting("news_notify_sound", "false");
                    ((TextView)root.findViewById(R.id.switch_label)).setText("بی‌صدا");
                }
            }
        });

        return root;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference when the fragment leaves its activity.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracks the screen on every resume, not just the first.
        Utils.doTrack("لیست اخبار");
    }

    /**
     * Row model for the adapter; imp holds the result of imp > 0 from the response.
     */
    class NewsItem {
        Integer id;
        String title;
        String date;
        Boolean imp;

        NewsItem(Integer id, String title, String date, Boolean imp) {
            this.id = id;
            this.title = title;
            this.date = date;
            this.imp = imp;
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
