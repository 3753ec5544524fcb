/*
 * Lets the user pick a university from a server-supplied autocomplete list and then shows that
 * university's news titles; tapping a title opens NewsDetailsFragment. requestServers builds the
 * dropdown, restores the last choice from the stored setting default_news_univ_id and wires up the
 * listeners; loadNews fills the ListView. Both methods fetch on a background thread, update views
 * on the UI thread, and run twice: first with a cached answer, then with a fresh one. The shared
 * field selected_item is written by the default restore, the filter, the text watcher and item
 * clicks. The initiated flag controls when edits clear that selection.
 */
package ir.selnerio.golestanapp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.InstantAutoComplete;
import ir.selnerio.golestanapp.utils.Utils;
import ir.selnerio.golestanapp.utils.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnivNewsListFragment extends Fragment {
    /**
     * An id of -1 means nothing is selected. Code that loads news checks for -1 before using the
     * selection.
     */
    private ServerInfo selected_item = new ServerInfo(-1, "", "");
    /**
     * Stays false while requestServers rebuilds the field, so programmatic setText calls do not
     * reset selected_item through a watcher added by an earlier pass. It becomes true only after
     * setup finishes.
     */
    boolean initiated = false;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    /**
     * Filled by loadNews. requestServers declares a local variable with the same name, which
     * shadows this field.
     */
    JSONArray list;

    public void requestServers(final boolean cache) {
        // Clears the flag before the fetch so that the restore step in this pass cannot wipe the
        // selection.
        initiated = false;
        new Thread(new Runnable() {
            public void run() {

                JSONObject postParams = new JSONObject();
                try {
                    postParams.put("app_id", Configs.user_id);
                    postParams.put("rand", Configs.user_rand);
                } catch (JSONException e) {

                }

                final String strRes = WebService.sendRequest(getActivity(), "AppV", "getServersList3", postParams, cache);

                // Returns when the fragment lost its activity during the request, since nothing
                // can be posted to the UI thread.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {

                            JSONObject json = new JSONObject(strRes);
                            // A local array of servers, separate from the news list field.
                            JSONArray list = json.getJSONArray("result");

                            ArrayList<ServerInfo> al = new ArrayList<>();

                            for (int i = 0; i < list.length(); i++) {
                                JSONObject jo = list.getJSONObject(i);
                                Integer id = jo.getInt("id");
                                String name = jo.getString("name");
                                String url = jo.getString("url");

                                // The availability fields are optional. Without them a server
                                // counts as available with an empty note. When "avail" is present,
                                // only the value 1 counts as available; for example, 0 or 2 give
                                // false.
                                boolean univ_avail = true;
                                String unavail_note = "";
                                if (jo.has("avail"))
                                    univ_avail = jo.getInt("avail") == 1;
                                if (jo.has("unavail_note"))
                                    unavail_note = jo.getString("unavail_note");
                                al.add(new ServerInfo(id, name, url, univ_avail, unavail_note));
                            }

                            // Shows only the server name, both in the field and in dropdown rows.
                            final ArrayAdapter<ServerInfo> adapter = new ArrayAdapter<ServerInfo>(getActivity(), R.layout.autocomplete_dropdown, al) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    if (convertView == null) {
                                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.autocomplete_dropdown, null);
                                    }
                                    TextView tv_name = (TextView) convertView.findViewById(android.R.id.text1);
                                    tv_name.setText(getItem(position).name);
                                    return convertView;
                                }

                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                    if (convertView == null) {
                                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.autocomplete_dropdown, null);
                                    }
                                    // Converts 10 dp to pixels for the row padding; at a density
                                    // of 2 this is 20 px.
                                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                                    convertView.setPadding(padding, padding, padding, padding);
                                    TextView tv_name = (TextView) convertView.findViewById(android.R.id.text1);

                                    tv_name.setText(getItem(position).name);
                                    return convertView;
                                }

                                @Override
                                public Filter getFilter() {
                                    Filter filter = new Filter() {

                                        // A snapshot of the full server list, taken the first time
                                        // this filter runs. publishResults clears the adapter and
                                        // refills it with the matches, so later searches must use
                                        // this snapshot rather than the already narrowed adapter.
                                        ArrayList<ServerInfo> mItems = null;

                                        @Override
                                        protected FilterResults performFiltering(CharSequence prefix) {
                                            FilterResults results = new FilterResults();

                                            if (mItems == null) {

                                                mItems = new ArrayList<ServerInfo>(getCount());

                                                for (int i = 0; i < getCount(); i++)
                                                    mItems.add(getItem(i));
                                            }

                                            // An empty prefix restores every server.
                                            if (prefix.length() == 0) {
                                                results.count = mItems.size();
                                                results.values = mItems;
                                            } else {

                                                ArrayList<ServerInfo> newItems = new ArrayList<>();
                                                String pref = prefix.toString();

                                                // Matching is a case-insensitive substring test on
                                                // the trimmed prefix. For example, " AB " becomes
                                                // "ab" and matches a name like "Cab".
                                                pref = pref.trim().toLowerCase();

                                                for (int i = 0; i < mItems.size(); i++) {
                                                    ServerInfo ms = mItems.get(i);
                                                    if (ms.name.toLowerCase().contains(pref))
                                                        newItems.add(ms);
                                                }

                                                results.values = newItems;
                                                results.count = newItems.size();
                                            }

                                            return results;
                                        }

                                        @Override
                                        protected void publishResults(CharSequence constraint, FilterResults results) {

                                            ArrayList<ServerInfo> theList = (ArrayList<ServerInfo>) results.values;

                                            // Replaces the adapter contents with the filtered
                                            // results.
                                            clear();

                                            if (theList != null) {

                                                int length = theList.size();
                                                for (int i = 0; i < length; i++) {
                                                    ServerInfo li = theList
                                                            .get(i);

                                                    add(li);

                                                }

                                                // When exactly one server matches, it is selected
                                                // without a tap. Because the text watcher clears the
                                                // selection before each edit, this runs after that
                                                // reset.
                                                if (theList.size() == 1) {
                                                    selected_item = theList.get(0);
                                                }

                                                notifyDataSetChanged();
                                            }
                                            notifyDataSetInvalidated();
                                        }
                                    };

                                    return filter;
                                }
                            };

                            // Needs the fragment's view, which exists because this runs after
                            // onActivityCreated.
                            final InstantAutoComplete servers_list = (InstantAutoComplete)getView().findViewById(R.id.servers_list_ac);

                            // Restores the university the user last picked, if one was saved.
                            String default_univ = Configs.sql.loadSetting("default_news_univ_id");
                            if (default_univ != null) {
                                Integer default_univ_id = -1;
                                try {
                                    // A stored value that is not a number falls back to -1, so
                                    // nothing is restored unless a server actually has id -1.
                                    default_univ_id = Integer.parseInt(default_univ);
                                } catch (Exception e) {
                                    default_univ_id = -1;
                                }
                                for (int i = 0; i < adapter.getCount(); i++) {

                                    if (adapter.getItem(i).id.intValue() == default_univ_id.intValue())
                                        selected_item = adapter.getItem(i);
                                    servers_list.setText(selected_item.name);
                                }

                                // Loads news for the restored university only when a saved id
                                // matched a server.
                                if (selected_item.id != -1)
                                    loadNews(true, selected_item.id);
                            }

                            servers_list.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    // Any edit after setup drops the current selection. For
                                    // example, typing a character makes selected_item a new item
                                    // with id -1 until a match or a tap selects one again.
                                    if (initiated)
                                        selected_item = new ServerInfo(-1, "", "");
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                }
                            });

                            servers_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                    // Saves the picked university as the new default and loads its
                                    // news with the cache allowed.
                                    selected_item = (ServerInfo)parent.getItemAtPosition(position);
                                    Configs.sql.saveSetting("default_news_univ_id", Integer.toString(selected_item.id));
                                    loadNews(true, selected_item.id);
                                }
                            });

                            servers_list.setAdapter(adapter);
                            servers_list.setThreshold(0);

                            // Clearing the text also fires the watcher, which drops the selection,
                            // and focuses the field so the user can search again.
                            getView().findViewById(R.id.clear_search_btn).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    servers_list.setText("");
                                    servers_list.requestFocus();
                                }
                            });
                            // Set last, so a parse error leaves edits unable to clear the
                            // selection until a later pass succeeds.
                            initiated = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even when parsing failed, so the fresh request still happens after
                        // a bad cached answer.
                        if (cache)
                            requestServers(false);
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches the news titles for univ_id and shows them. When cache is true, it calls itself
     * again with false to replace the cached list with a fresh one.
     */
    private void loadNews(final boolean cache, final Integer univ_id) {
        new Thread(new Runnable() {
            public void run() {

                JSONObject postParams = new JSONObject();
                try {
                    postParams.put("univ_id", univ_id);
                    postParams.put("app_id", Configs.user_id);
                } catch (JSONException e) {

                }

                final String strRes = WebService.sendRequest(getActivity(), "Blog", "getUnivBlogPostTitles", postParams, cache);


                // Returns if the fragment was detached during the request.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(strRes);

                            list = json.getJSONArray("result");

                            // Shows the empty-state text only when the server returns no news
                            // items.
                            if(list.length() == 0)
                                getActivity().findViewById(R.id.no_news_text).setVisibility(View.VISIBLE);
                            else
                                getActivity().findViewById(R.id.no_news_text).setVisibility(View.GONE);

                            final List<NewsItem> values = new ArrayList<>();

                            Integer id;
                            String title, date;
                            // Tracks the highest news id in the response; for example, ids 12, 40
                            // and 33 give 40.
                            int max_id = -1;
                            for(int i=0; i<list.length(); i++) {
                                JSONObject object = list.getJSONObject(i);
                                id = object.getInt("id");
                                title = object.getString("title");
                                date = object.getString("datetime");

                                values.add(new NewsItem(id, title, date, false));

                                if (id > max_id)
                                    max_id = id;
                            }

                            // Checked again here because the views below are looked up through the
                            // activity.
                            if(getActivity()==null)
                                return;

                            ListView lst_news = (ListView) getActivity().findViewById(R.id.lst_news);
                            final ArrayAdapter<NewsItem> adapter = new ArrayAdapter<NewsItem>(getActivity(), R.layout.news_list_item, values) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    if (convertView == null) {
                                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_list_item, null);
                                    }

                                    NewsItem item = getItem(position);

                                    // Sets the background on every bind, because recycled rows may
                                    // carry another row's color.
                                    convertView.setBackgroundColor(Color.WHITE);

                                    TextView date = (TextView) convertView.findViewById(R.id.news_item_date);
                                    TextView tv_title = (TextView) convertView.findViewById(R.id.news_item_text);

                                    tv_title.setText(item.title);
                                    date.setText(item.date);

                                    return convertView;
                                }
                            };

                            lst_news.setAdapter(adapter);

                            lst_news.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    NewsItem selected = (NewsItem) parent.getItemAtPosition(position);
                                    // Replaces the main frame with the detail fragment and adds
                                    // the change to the back stack, so Back returns to this list.
                                    // The four animators cover entering, leaving and the reverse
                                    // transitions when going back.
                                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                                    ft.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
                                            R.animator.card_flip_right_in, R.animator.card_flip_right_out);

                                    // Passes the university the list was loaded for.
                                    ft.replace(R.id.main_activity_frame_layout, NewsDetailsFragment.newInstance(selected.id.toString(), selected.title, univ_id.toString())).addToBackStack(null);
                                    ft.commit();
                                }
                            });

                            // Runs only if at least one item has a positive id. It saves the
                            // highest id and resets MainActivity's unread count. If the host is
                            // not a MainActivity, the failed cast is caught and ignored.
                            if (max_id > 0) {
                                Configs.sql.saveSetting("last_univ_news_id", Integer.toString(max_id));
                                try {
                                    ((MainActivity)getActivity()).unread_univ_blogs_count = 0;
                                    ((MainActivity)getActivity()).supportInvalidateOptionsMenu();
                                } catch (Exception e) {

                                }
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Like requestServers, the cached pass is always followed by a fresh
                        // request for the same university.
                        if (cache)
                            loadNews(false, univ_id);
                    }
                });
            }
        }).start();
    }

    public UnivNewsListFragment() {
        // Required empty public constructor
    }

    /**
     * The two strings are stored in the arguments and read back in onCreate.
     */
    public static UnivNewsListFragment newInstance(String param1, String param2) {
        UnivNewsListFragment fragment = new UnivNewsListFragment();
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
        params.putString("item_name", "UniversityNewsList");
        Utils.logFirebaseEvent(getActivity(), "page_view", params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here rather than in onCreateView, because requestServers looks up views with
        // getView, which only works once onCreateView has returned.
        requestServers(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_univ_news_list, container, false);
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
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.doTrack("لیست اخبار");
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * One university entry from the server list. toString returns the name, so the default filter
     * conversion shows the name as the text once an entry is picked.
     */
    class ServerInfo {
        Integer id;
        String name, url, updated_url;
        boolean avail;
        String unavail_note;

        @Override
        public String toString() {
            return name;
        }

        /**
         * Used for the "nothing selected" item: it is available and has an empty note.
         */
        public ServerInfo(Integer id, String name, String url) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.avail = true;
            this.unavail_note = "";
        }

        public ServerInfo(Integer id, String name, String url, boolean univ_avail, String unavail_note) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.avail = univ_avail;
            this.unavail_note = unavail_note;
        }
    }
    /**
     * One news title row. loadNews always sets imp to false.
     */
    class NewsItem {

        Integer id;
        String title, date;
        Boolean imp;

        NewsItem(Integer id, String title, String date, Boolean imp) {
            this.id = id;
            this.title = title;
            this.date = date;
            this.imp = imp;
        }
    }
}
