/*
 * Loads a list of servers from a web service and lets the user pick one and open it in
 * SessionActivity. requestServers runs the request on a background thread and rebuilds the UI on
 * the UI thread. The first call may be answered from cache, and it then triggers a second call
 * that always asks the service afresh. The list is shown either in an autocomplete field or in a
 * spinner, chosen by the useAutoComplete setting read in onCreate; onCreateView shows the matching
 * widget. The open button checks, in order, the selection, the translation table in Configs, the
 * remaining credit days and the server's availability, then asks for confirmation. The callbacks
 * share selected_item, warning_string and initiated.
 */
package ir.selnerio.golestanapp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.InstantAutoComplete;
import ir.selnerio.golestanapp.utils.Security;
import ir.selnerio.golestanapp.utils.Utils;
import ir.selnerio.golestanapp.utils.WebService;
import ir.selnerio.gwebview.SessionActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServersListFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the fragment arguments in onCreate when arguments are present.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach, so
     * onButtonPressed forwards only while attached.
     */
    private OnFragmentInteractionListener mListener;

    public ServersListFragment() {
    }

    /**
     * Stores both strings in the arguments bundle instead of in fields, so onCreate can read them
     * back after the framework recreates the fragment.
     */
    public static ServersListFragment newInstance(String param1, String param2) {
        ServersListFragment fragment = new ServersListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Default text of the confirmation dialog. It is replaced by the stored non_premium_warning
     * setting when a fresh list response is not marked premium, or when the charge type is GIFT at
     * click time.
     */
    private String warning_string = "آیا از ورود به گلستان دانشگاه انتخاب شده مطمئن هستید؟ در نظر داشته باشید در صورت بستن صفحه سیستم گلستان، بطور خودکار از پورتال دانشجویی خود خارج می‌شوید.";
    /**
     * False while a list is being built and true once setup finishes. The TextWatcher resets the
     * selection only when this is true, so text set by code during a rebuild (the default name)
     * does not wipe the selection.
     */
    private boolean initiated = false;
    /**
     * Chooses the autocomplete field over the spinner. It stays true unless a stored
     * useAutoComplete setting exists and is not exactly "true".
     */
    private boolean useAutoComplete = true;

    /**
     * One entry of the list. toString returns name, so the ArrayAdapter and the autocomplete field
     * show and complete by name. An id of -1 marks the spinner placeholder or the empty "nothing
     * selected" state. updated_url is filled only from the getBestServer reply.
     */
    class ServerInfo{
        Integer id;
        String name;
        String url;
        boolean avail;
        String unavail_note;
        String updated_url;

        @Override
        public String toString() {
            return name;
        }

        /**
         * Used for the placeholder and for the empty selection. It marks the entry available with
         * an empty note.
         */
        public ServerInfo(Integer id, String name, String url){
            this.id=id;
            this.name=name;
            this.url=url;
            avail = true;
            unavail_note = "";
        }

        /**
         * Used for entries parsed from the service, whose availability and note come from the
         * response.
         */
        public ServerInfo(Integer id, String name, String url, boolean avail, String unavail_note){
            this.id = id;
            this.name=name;
            this.url=url;
            this.avail = avail;
            this.unavail_note = unavail_note;
        }
    }

    /**
     * Starts as the id -1 sentinel. In autocomplete mode the open button refuses to go on while
     * the id is -1.
     */
    private ServerInfo selected_item = new ServerInfo(-1, "", "");


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // With no settings store, the default of true is kept. A missing setting also gives true,
        // and any stored value other than "true" (for example "false") switches to the spinner.
        if(Configs.sql != null) {
            String useAutoCompleteStr = Configs.sql.loadSetting("useAutoComplete");
            useAutoComplete = useAutoCompleteStr == null || useAutoCompleteStr.equals("true");
        }

        // Sends a page_view event through Utils with this screen's name as item_name.
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "ServersList");
        Utils.logFirebaseEvent(getActivity(), "page_view", bundle);
    }

    /**
     * With cache true, WebService may answer from its cache. After the UI is built from that
     * answer, this method calls itself with cache false (see the end of the UI runnable), so one
     * call from onActivityCreated gives two builds. A call with false does not recurse.
     */
    public void requestServers(final boolean cache){
        // Cleared before the rebuild so that the TextWatcher attached by an earlier build ignores
        // the setText done while restoring the default server.
        initiated = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // JSONObject.put only throws for invalid keys or non-finite numbers, so the
                // ignored exception leaves the parameters as they were filled.
                JSONObject params = new JSONObject();
                try {
                    params.put("app_id", Configs.user_id);
                    params.put("rand", Configs.user_rand);
                    params.put("app_version", 171);
                } catch (JSONException ignored) {
                }

                // Blocking network call, which is why it runs on this worker thread.
                final String strRes = WebService.sendRequest(getActivity(), "AppV", "getServersList3", params, cache);

                // A null activity means the fragment has detached during the request, so there is
                // nothing to update.
                if(getActivity() == null){
                    return;
                }

                // Views and adapters may only be touched on the UI thread, so the parsing and
                // wiring happen here.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject o = new JSONObject(strRes);

                            // Only a fresh (non-cache) response can swap the warning. The
                            // condition holds when premium is missing or false: {"premium":true}
                            // keeps the default text, while {} or {"premium":false} loads the
                            // stored text.
                            if( (!cache && (o.has("premium") && !o.getBoolean("premium") || !o.has("premium")))){
                                warning_string = Configs.sql.loadSetting("non_premium_warning");
                            }

                            // A response without a result array throws here and lands in the catch
                            // below, skipping all wiring for this round.
                            JSONArray arr = o.getJSONArray("result");

                            ArrayList<ServerInfo> servers = new ArrayList<>();

                            // The spinner gets a placeholder with id -1 at position 0, which
                            // shifts every stored index by one (see the default_univ handling
                            // below).
                            if(!useAutoComplete){
                                servers.add(new ServerInfo(-1, "دانشگاه خود را انتخاب کنید...", ""));
                            }

                            for(int i = 0 ; i < arr.length() ; i++){
                                JSONObject c = arr.getJSONObject(i);

                                Integer id = c.getInt("id");
                                String name = c.getString("name");
                                String url = c.getString("url");
                                // A missing avail field means available; when present, only the
                                // integer 1 counts as available.
                                boolean avail = (!c.has("avail")) || (c.getInt("avail")==1);
                                // Missing notes become an empty string so the unavailable dialog
                                // always has a message.
                                String unavail_note = (c.has("unavail_note"))?c.getString("unavail_note"):"";

                                servers.add(new ServerInfo(id, name, url, avail, unavail_note));
                            }

                            // Shows each entry's name in both the closed and the dropdown views,
                            // and supplies a custom name filter for the autocomplete field.
                            final ArrayAdapter<ServerInfo> adapter = new ArrayAdapter<ServerInfo>(getActivity(), R.layout.autocomplete_dropdown, servers){
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    // Reuses the recycled row view when given and inflates the
                                    // dropdown layout only when none is passed in.
                                    if(convertView == null){
                                        convertView = LayoutInflater.from(getContext())
                                                .inflate(R.layout.autocomplete_dropdown, null);
                                    }

                                    TextView name = (TextView) convertView
                                            .findViewById(android.R.id.text1);

                                    name.setText(getItem(position).name);

                                    return convertView;
                                }

                                @Override
                                public View getDropDownView(int position, View convertView, ViewGroup parent) {

                                    if(convertView == null){
                                        convertView = LayoutInflater.from(getContext())
                                                .inflate(R.layout.autocomplete_dropdown, null);
                                    }

                                    // Converts 10dp to pixels for the display's density; for
                                    // example, density 2.0 gives 20 pixels of padding on each side
                                    // of dropdown rows.
                                    int dp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                            10, getResources().getDisplayMetrics());
                                    convertView.setPadding(dp10, dp10, dp10, dp10);

                                    TextView name = (TextView) convertView
                                            .findViewById(android.R.id.text1);

                                    name.setText(getItem(position).name);

                                    return convertView;
                                }

                                // Each call returns a new Filter. Its mItems snapshot copies the
                                // adapter's items on the first filtering, and all later filtering
                                // reads from that snapshot rather than from the adapter. This is
                                // needed because publishResults replaces the adapter's contents
                                // with the narrowed subset.
                                public Filter getFilter() {
                                    return new Filter() {
                                        ArrayList<ServerInfo> mItems = null;
                                        protected Filter.FilterResults performFiltering(CharSequence constraint) {
                                            FilterResults filterResults = new FilterResults();
                                            if (mItems == null) {
                                                mItems = new ArrayList<ServerInfo>(getCount());
                                                for (int i = 0; i < getCount(); i++) {
                                                    mItems.add(getItem(i));
                                                }
                                            }


                                            // Empty input restores the full snapshot, so clearing
                                            // the field brings back every server.
                                            if (constraint.length() == 0) {
                                                // No filter implemented we return all the list
                                                filterResults.values = mItems;
                                                filterResults.count = mItems.size();
                                            } else {

                                                ArrayList<ServerInfo> filteredList = new ArrayList<>();
                                                // Matching is a case-insensitive substring test on
                                                // the trimmed input; for example, "  Ab " becomes
                                                // "ab" and matches any name containing "ab".
                                                String pattern = constraint.toString().trim().toLowerCase();

                                                for (int i = 0; i < mItems.size(); i++) {
                                                    ServerInfo itemInfo = mItems.get(i);
                                                    if (itemInfo.name.toLowerCase().contains(pattern)) {
                                                        filteredList.add(itemInfo);
                                                    }
                                                }
                                                filterResults.values = filteredList;
                                                filterResults.count = filteredList.size();
                                            }
                                            return filterResults;
                                        }

                                        @Override
                                        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                                            // Runs on the UI thread. It swaps the adapter's items
                                            // for the filtered list.
                                            ArrayList<ServerInfo> filteredList = (ArrayList<ServerInfo>)filterResults.values;

                                            // replace the adapter's items with the filtered ones
                                            clear();

                                            if (filteredList != null) {
                                                int count = filteredList.size();
                                                for (int i = 0; i < count; i++) {
                                                    ServerInfo item = filteredList.get(i);
                                                    add(item);
                                                }
                                                // When exactly one entry matches, it becomes the
                                                // selection without a tap, so narrowing the text to
                                                // one server is enough to enable the open button.
                                                if(filteredList.size() == 1){
                                                    selected_item = filteredList.get(0);
                                                }
                                                notifyDataSetChanged();
                                            }
                                            // Called after the items are replaced, including when
                                            // the result list is null.
                                            notifyDataSetInvalidated();

                                        }

                                    };
                                }
                            };

                            if(useAutoComplete) {

                                // Relies on the fragment's view existing; a missing view throws
                                // and ends in the catch below.
                                final InstantAutoComplete servers_list = (InstantAutoComplete) getView().findViewById(R.id.servers_list_ac);

                                // Holds the server id saved by the open button, not a list
                                // position.
                                String default_univ = Configs.sql.loadSetting("default_univ_id");

                                if(default_univ != null){
                                    // An unparsable value keeps -1, which matches an entry only if
                                    // the service returns a server with id -1.
                                    Integer default_univ_id = -1;
                                    try{
                                        default_univ_id = Integer.parseInt(default_univ);
                                    }
                                    catch (Exception ignored){
                                    }
                                    // Scans every entry for the saved id. The field is set to
                                    // selected_item's name on each pass, so after the loop it
                                    // shows the matching server, or whatever was selected before
                                    // if none matched (empty for the sentinel).
                                    for(int i = 0 ; i < adapter.getCount() ; i++){
                                        if(adapter.getItem(i).id.intValue() == default_univ_id.intValue()){
                                            selected_item = adapter.getItem(i);
                                        }

                                        servers_list.setText(selected_item.name);
                                    }
                                }

                                // Once setup is done, any edit by the user, including the clear
                                // button, resets the selection to the sentinel. A typed name must
                                // then be picked from the dropdown, or narrowed to a single match
                                // by the filter, before opening.
                                servers_list.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                        if (initiated) {
                                            selected_item = new ServerInfo(-1, "", "");
                                        }
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                });

                                // Tapping a dropdown row makes that ServerInfo the selection. This
                                // runs after the text change that the tap causes, so the choice is
                                // kept.
                                servers_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        selected_item = (ServerInfo) parent.getItemAtPosition(position);
                                    }
                                });

                                // Checks run in order: a selection exists, the translation table
                                // is loaded, the credit days are known and positive, and the
                                // server is available. Only then is the confirmation shown.
                                getView().findViewById(R.id.btn_open_server_remote).setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        if (selected_item.id.intValue() == -1) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("خطا")
                                                    .setMessage("لطفا دانشگاه خود را از لیست بالا انتخاب کنید.")
                                                    .setNeutralButton("بستن", null).show();
                                            return;
                                        }

                                        // Saves the id before the other checks, so the next list
                                        // load preselects this server even if opening fails now.
                                        Configs.sql.saveSetting("default_univ_id", Integer.toString(selected_item.id));
                                        // Loads the translation table lazily from the stored
                                        // encrypted setting through Security.decrypt. Any failure
                                        // is ignored and leaves it null, which the next check
                                        // handles.
                                        if (Configs.translationTable == null) {
                                            try {
                                                String tt = Configs.sql.loadSetting("translation_table");
                                                if (tt != null) {
                                                    Configs.translationTable = Security.decrypt(tt, true, getActivity());
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }

                                        // While the table is still missing, the user is told to
                                        // wait and Utils.updateTransTable is started, so a later
                                        // click can succeed.
                                        if (Configs.translationTable == null) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("خطا")
                                                    .setMessage("لطفا اندکی صبر کنید تا نرم‌افزار برای شما بطور کامل بارگذاری شود و مجددا اقدام کنید.")
                                                    .setNeutralButton("بستن", null).show();

                                            Utils.updateTransTable(getActivity());
                                        } else {
                                            // Null means the credit days have not been received
                                            // yet; zero or fewer days leads to the dialog that
                                            // offers the credits screen.
                                            if (Configs.remaining_days == null) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle("خطا")
                                                        .setMessage("لطفا اندکی صبر کنید تا ارتباط شما با سرور برقرار شود.")
                                                        .setNeutralButton("بستن", null).show();
                                            } else if (Configs.remaining_days <= 0) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle("خطا")
                                                        .setMessage("اعتبار شما کافی نیست. لطفا جهت استفاده کاربری خود را شارژ کنید.")
                                                        .setPositiveButton("شارژ", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                // Replaces the main frame with CreditsFragment using
                                                                // flip animations. Adding it to the back stack lets
                                                                // Back return to this list.
                                                                FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                                                                transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);

                                                                // Replace the contents of the container with the new fragment
                                                                transaction.replace(R.id.main_activity_frame_layout, CreditsFragment.newInstance("", "")).addToBackStack(null);

                                                                // Complete the changes added above
                                                                transaction.commit();
                                                            }
                                                        })
                                                        .setNeutralButton("بستن", null).show();
                                            } else if (!selected_item.avail) {
                                                // An unavailable server shows its note from the
                                                // service instead of opening.
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle("بروزرسانی")
                                                        .setMessage(selected_item.unavail_note)
                                                        .setNeutralButton("بستن", null).show();
                                            }
                                            else {
                                                // For the GIFT charge type, the stored
                                                // non_premium_warning text replaces the dialog
                                                // message for this and later clicks.
                                                if(Configs.charge_type.equals("GIFT")){
                                                    warning_string = Configs.sql.loadSetting("non_premium_warning");
                                                }

                                                new android.support.v7.app.AlertDialog.Builder(getActivity())
                                                        .setTitle("ورود به گلستان").setMessage(warning_string)
                                                        .setNegativeButton("خیر", null)
                                                        .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The item confirmed here, even if the selection changes during the request
                                                                final ServerInfo chosen = selected_item;
                                                                new Thread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        //server may have changed url, so lets request it
                                                                        JSONObject params1 = new JSONObject();
                                                                        try {
                                                                            params1.put("app_id", Configs.user_id);
                                                                            params1.put("rand", Configs.user_rand);
                                                                            params1.put("app_version", 171);
                                                                            // The server id is sent signed with Security.sign,
                                                                            // as the decimal string of chosen's id, or "-1" when
                                                                            // chosen is null.
                                                                            params1.put("server_id",
                                                                                    Security.sign(
                                                                                    ((chosen != null)?chosen.id:Integer.valueOf(-1))
                                                                                    .toString(), getActivity()));
                                                                        } catch (JSONException ignored) {
                                                                        }
                                                                        // Never cached, so the URL, maintenance flag and VPN
                                                                        // flag reflect the server's current state.
                                                                        String res1 = WebService.sendRequest(getActivity(), "AppV", "getBestServer", params1, false);
                                                                        try {
                                                                            // The reply must contain url, break and vpn. A
                                                                            // missing key or an unparsable reply throws
                                                                            // JSONException, which shows the error toast at the
                                                                            // end.
                                                                            JSONObject o1 = new JSONObject(res1);
                                                                            if(chosen != null){
                                                                                chosen.updated_url = o1.getString("url");
                                                                            }
                                                                            // Only the exact string "true" counts for break and
                                                                            // vpn; any other value is false.
                                                                            boolean brk = o1.getString("break").equals("true");
                                                                            final boolean isVpn = o1.getString("vpn").equals("true");

                                                                            // During maintenance a dialog is shown on the UI
                                                                            // thread, using the stored maintenance_break_text or
                                                                            // a built-in default, and nothing is opened.
                                                                            if(brk){
                                                                                // Checked before every post back, since the fragment
                                                                                // may have detached while the request ran.
                                                                                if(getActivity() == null) return;
                                                                                getActivity().runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        String mbt = Configs.sql.loadSetting("maintenance_break_text");
                                                                                        if(mbt == null){
                                                                                            mbt = "سرور در حال بروزرسانی است. لطفا کمی صبر کنید و مجددا وارد شوید.";
                                                                                        }

                                                                                        new AlertDialog.Builder(getActivity())
                                                                                                .setTitle("بروزرسانی سرور")
                                                                                                .setMessage(mbt)
                                                                                                .setNeutralButton("بستن", null)
                                                                                                .show();
                                                                                    }
                                                                                });
                                                                                return;
                                                                            }

                                                                            if(getActivity() == null) return;
                                                                            getActivity().runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {

                                                                                    // The sentinel id -1 means nothing was confirmed, so
                                                                                    // nothing happens.
                                                                                    int uid = (chosen == null)?-1:chosen.id;
                                                                                    if (uid != -1) {

                                                                                        // Without a URL from getBestServer, a short error
                                                                                        // toast replaces the launch.
                                                                                        if(chosen.updated_url == null) {
                                                                                            Toast.makeText(v.getContext(),
                                                                                                    "ورود به گلستان:\n" +
                                                                                                            "خطایی در برقراری ارتباط با سرور رخ داد. لطفا مجددا اقدام کنید.", Toast.LENGTH_SHORT).show();
                                                                                        }
                                                                                        else {
                                                                                            // Opens SessionActivity with the fresh URL as the
                                                                                            // intent data, the server id as sid and the VPN flag
                                                                                            // from the reply.
                                                                                            Intent i = new Intent(v.getContext(), SessionActivity.class);
                                                                                            i.setData(Uri.parse(chosen.updated_url));
                                                                                            i.putExtra("sid", uid);
                                                                                            i.putExtra("vpn", isVpn);
                                                                                            i.putExtras(new Bundle());
                                                                                            startActivity(i);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            });
                                                                        } catch (JSONException e) {
                                                                            if(getActivity() == null) return;
                                                                            getActivity().runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // Checked again because the activity can detach
                                                                                    // between posting and running this runnable.
                                                                                    if(getActivity() == null) return;
                                                                                    Toast.makeText(getActivity(),
                                                                                            "ورود به گلستان:\n" +
                                                                                                    "خطا در برقراری ارتباط با سرور", Toast.LENGTH_LONG).show();
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                }).start();
                                                            }
                                                        }).show();

                                            }
                                        }
                                    }
                                });

                                // The adapter is attached after the listeners, and before
                                // initiated becomes true, so its setup does not clear the
                                // selection.
                                servers_list.setAdapter(adapter);
                                servers_list.setThreshold(0);

                                // Empties the field and focuses it. Once initiated is true, this
                                // also resets the selection through the TextWatcher.
                                getView().findViewById(R.id.clear_search_btn).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        servers_list.setText("");
                                        servers_list.requestFocus();
                                    }
                                });
                            }
                            else{
                                // In spinner mode the selection is the spinner position, not
                                // selected_item.
                                final Spinner servers_list = (Spinner) getView().findViewById(R.id.servers_list);

                                servers_list.setAdapter(adapter);

                                // Both variables read the same setting. The stored value is an
                                // index without the placeholder, so adding 1 gives the spinner
                                // position; for example, stored "3" selects position 4. If parsing
                                // fails (for example, no setting), default_univ keeps the raw
                                // value.
                                String prev_default_univ = Configs.sql.loadSetting("default_univ");

                                String default_univ = Configs.sql.loadSetting("default_univ");

                                // the stored index excludes the placeholder item at position 0
                                try{
                                    Integer x = Integer.parseInt(prev_default_univ);
                                    default_univ = Integer.toString(x + 1);
                                }
                                catch (Exception ignored){
                                }

                                // Applies the saved position only when it lies inside the list;
                                // for example, position 4 needs at least 5 entries, counting the
                                // placeholder.
                                if(default_univ != null && default_univ.length() > 0 && Integer.parseInt(default_univ) < servers.size()){
                                    servers_list.setSelection(Integer.parseInt(default_univ));
                                }

                                getView().findViewById(R.id.btn_open_server_remote).setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        int spin_pos = servers_list.getSelectedItemPosition();
                                        // Position 0 is the placeholder, so it counts as no
                                        // choice.
                                        if(spin_pos == 0){
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("خطا").setMessage("لطفا دانشگاه خود را از لیست بالا انتخاب کنید.")
                                                    .setNeutralButton("بستن", null).show();

                                            return;
                                        }

                                        // Stores the position minus 1, the inverse of the +1
                                        // applied when restoring.
                                        Configs.sql.saveSetting("default_univ", Integer.toString(spin_pos - 1));

                                        if (Configs.translationTable == null) {
                                            try {
                                                String tt = Configs.sql.loadSetting("translation_table");
                                                if (tt != null) {
                                                    Configs.translationTable = Security.decrypt(tt, true, getActivity());
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }

                                        if (Configs.translationTable == null) {
                                            new AlertDialog.Builder(getActivity()).setTitle("خطا").setMessage("لطفا اندکی صبر کنید تا نرم‌افزار برای شما بطور کامل بارگذاری شود و مجددا اقدام کنید.")
                                                    .setNeutralButton("بستن", null).show();

                                            Utils.updateTransTable(getActivity());
                                        } else {
                                            if (Configs.remaining_days == null) {
                                                new AlertDialog.Builder(getActivity()).setTitle("خطا").setMessage("لطفا اندکی صبر کنید تا ارتباط شما با سرور برقرار شود.")
                                                        .setNeutralButton("بستن", null).show();
                                            } else if (Configs.remaining_days <= 0) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle("خطا").setMessage("اعتبار شما کافی نیست. لطفا جهت استفاده کاربری خود را شارژ کنید.")
                                                        .setPositiveButton("خرید شارژ", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                                                                transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);

                                                                // Replace the contents of the container with the new fragment
                                                                transaction.replace(R.id.main_activity_frame_layout, CreditsFragment.newInstance("", "")).addToBackStack(null);

                                                                // Complete the changes added above
                                                                transaction.commit();
                                                            }
                                                        })
                                                        .setNeutralButton("بستن", null).show();
                                            } else {
                                                // In spinner mode maintenance is decided by the
                                                // stored maintenance_break setting instead of by
                                                // asking the service.
                                                String mb = Configs.sql.loadSetting("maintenance_break");
                                                if((mb != null) && mb.equals("true")){
                                                    String mbt = Configs.sql.loadSetting("maintenance_break_text");
                                                    if(mbt == null){
                                                        mbt = "سرور در حال بروزرسانی است. لطفا کمی صبر کنید و مجددا وارد شوید.";
                                                    }

                                                    new AlertDialog.Builder(getActivity())
                                                            .setTitle("بروزرسانی سرور")
                                                            .setMessage(mbt)
                                                            .setNeutralButton("بستن", null)
                                                            .show();
                                                }
                                                else if(!((ServerInfo)servers_list.getSelectedItem()).avail){
                                                    new AlertDialog.Builder(getActivity())
                                                            .setTitle("بروزرسانی")
                                                            .setMessage(((ServerInfo)servers_list.getSelectedItem()).unavail_note)
                                                            .setNeutralButton("بستن", null).show();
                                                }
                                                else {
                                                    if(Configs.charge_type.equals("GIFT")){
                                                        warning_string = Configs.sql.loadSetting("non_premium_warning");
                                                    }

                                                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                                                            .setTitle("ورود به گلستان").setMessage(warning_string)
                                                            .setNegativeButton("خیر", null)
                                                            .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                    // Reads the selection again when the user confirms.
                                                                    // It skips the placeholder and opens the entry's
                                                                    // list URL directly, without the sid or vpn extras
                                                                    // used in autocomplete mode.
                                                                    ServerInfo spinnerItem = (ServerInfo)servers_list.getAdapter().getItem(servers_list.getSelectedItemPosition());
                                                                    if (spinnerItem.id.intValue() != -1) {

                                                                        Intent i = new Intent(v.getContext(), SessionActivity.class);
                                                                        i.setData(Uri.parse(spinnerItem.url));
                                                                        i.putExtras(new Bundle());
                                                                        startActivity(i);
                                                                    }
                                                                }

                                                            }).show();

                                                }
                                            }
                                        }
                                    }
                                });

                            }
                            // Reached only when the whole build succeeded; from now on user edits
                            // reset the selection.
                            initiated = true;
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                        // Runs even when the cached build failed, so a fresh request is still made
                        // after the cached one.
                        if(cache) {
                            requestServers(false);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView() is available when the results are applied; starts
        // with the cached answer first.
        requestServers(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vw =  inflater.inflate(R.layout.fragment_servers_list, container, false);

        // useAutoComplete was settled in onCreate, which runs before this method, so the visible
        // widget matches the mode that requestServers wires.
        if(useAutoComplete){
            vw.findViewById(R.id.servers_list).setVisibility(View.GONE);
            vw.findViewById(R.id.servers_list_ac_holder).setVisibility(View.VISIBLE);
        }
        else{
            vw.findViewById(R.id.servers_list).setVisibility(View.VISIBLE);
            vw.findViewById(R.id.servers_list_ac_holder).setVisibility(View.GONE);
        }

        LinearLayout server_notes = (LinearLayout) vw.findViewById(R.id.server_notes_holder);
        // Utils.drawNotes fills the holder with the notes of the SERVER category.
        Utils.drawNotes(vw.getContext(), server_notes, "SERVER");
        return vw;

    }

    /**
     * Forwards the uri to the host only while a listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null, and onButtonPressed
        // then does nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment does not hold a detached activity.
        mListener = null;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reports this screen through Utils.doTrack each time it resumes.
        Utils.doTrack("ورود به سیستم گلستان");
    }


    /**
     * Implemented by the host activity to receive uris from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
