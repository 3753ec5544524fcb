/*
 * Shows a gift-sharing card followed by the user's gift history, which is fetched from the
 * "AppV"/"getGiftsList" web service on a background thread. The request runs twice, first with
 * cache set to true and then with it false, and each pass puts a new adapter on the RecyclerView
 * on the UI thread. The adapter list always has the same layout: a null placeholder at index 0
 * drawn as the share card, a title string at index 1 when there are gifts, then one GiftItem per
 * gift, and view types are chosen from that layout. The share card sends a text with a link built
 * from the user's gift code through a system chooser.
 */
package ir.selnerio.golestanapp;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Utils;
import ir.selnerio.golestanapp.utils.WebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Set in onCreateView; requestData assumes it is non-null when its UI runnable runs, which the
     * getView check there makes sure of.
     */
    RecyclerView mRecyclerView = null;
    GiftsAdapter mAdapter = null;


    /**
     * Runs on a new thread each call; with cache true it calls itself once more with false at the
     * end, so a call with true makes two requests in total.
     */
    public void requestData(final boolean cache){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    ArrayList<Object> mTempItems = new ArrayList<>();
                    // Index 0 is a null placeholder that getItemViewType turns into the share
                    // card, so the card is shown even when the request fails or returns no gifts.
                    mTempItems.add(null);

                    JSONObject jsonInput = new JSONObject();
                    try {
                        // A missing user id or rand is sent as an empty string, so the keys are
                        // always present.
                        jsonInput.put("app_id", Configs.user_id == null ? "" : Configs.user_id);
                        jsonInput.put("rand", Configs.user_rand == null ? "" : Configs.user_rand);
                    } catch (JSONException e) {
                    }

                    // The response is expected to be JSON with a "status" field and, on success, a
                    // "result" array of objects with "text" and "time" strings.
                    String ws_result = WebService.sendRequest(getActivity(), "AppV", "getGiftsList", jsonInput, cache);

                    JSONObject clear_respond_json = new JSONObject(ws_result);


                    // Any other status leaves just the placeholder, so only the share card is
                    // shown; a missing field or unparsable body throws and goes to the catch
                    // below.
                    if (clear_respond_json.getString("status").equals("success")) {

                        JSONArray temp_list = clear_respond_json.getJSONArray("result");
                        // The title is added only when there is at least one gift, so the first
                        // GiftItem sits at index 2 when a title is present.
                        if (temp_list.length() > 0)
                            mTempItems.add("لیست هدایا");

                        for (int i = 0; i < temp_list.length(); i++) {
                            JSONObject temp_obj = temp_list.getJSONObject(i);
                            String description = temp_obj.getString("text");
                            String date = temp_obj.getString("time");
                            mTempItems.add(new GiftItem(date, description));
                        }
                    }

                    // The fragment may have been detached while the request was running, and there
                    // is then no activity to post to.
                    if (getActivity() == null) return;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The view may have been destroyed by the time the runnable runs, and
                            // mRecyclerView would then belong to a view that is gone.
                            if(getView() == null) return;

                            // Each pass builds a new adapter instead of changing the current one,
                            // so the fresh result fully replaces the cached one.
                            mRecyclerView.setAdapter(new GiftsAdapter(mTempItems));
                        }
                    });

                }catch (Exception ex){
                    // Errors are only printed; the lines after the catch still run, so the fresh
                    // pass is still made after a failed cached pass.
                    ex.printStackTrace();
                }

                // after showing cached data, fetch fresh data once
                if(cache)
                    requestData(false);
                else if (getActivity() != null) {
                    // Reached only on the fresh pass and only while the fragment is attached; it
                    // cancels the notification with id -3.
                    NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(-3);
                }

            }
        }).start();
    }




    public GiftFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments go into a Bundle so they survive the system recreating the fragment through
     * the empty constructor.
     */
    public static GiftFragment newInstance(String param1, String param2) {
        GiftFragment fragment = new GiftFragment();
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
        // Logs a page_view event whose item_name is "Gift".
        Bundle params = new Bundle();
        params.putString("item_name", "Gift");
        Utils.logFirebaseEvent(getActivity(),"page_view", params);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_gift, container, false);

        // The RecyclerView starts with an empty adapter, and requestData replaces it once data
        // arrives.
        mRecyclerView = (RecyclerView) root.findViewById(R.id.rec_gifts);
        // use a linear layout manager
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ArrayList<Object> mItems = new ArrayList<>();
        mAdapter = new GiftsAdapter(mItems);
        mRecyclerView.setAdapter(mAdapter);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here, after the activity exists, so getActivity is non-null when the first
        // request is sent.
        requestData(true);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Holds one gift row: date is the "time" string and description the "text" string from the
     * service, both shown as received.
     */
    class GiftItem{
        String date;
        String description;

        public GiftItem(String date, String description){
            this.date = date;
            this.description = description;
        }

    }

    /**
     * Renders the mixed list built by requestData, in which items are Objects and their type
     * decides how each row is drawn.
     */
    class GiftsAdapter extends RecyclerView.Adapter<GiftsAdapter.ViewHolder>{
        ArrayList<Object> mObjects;

        public GiftsAdapter(ArrayList<Object> mObjects){
            this.mObjects = mObjects;
        }

        /**
         * Position 0 is always the share card whatever it holds; after that a String is a title
         * and a GiftItem a gift row, and anything else gets type 0.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = mObjects.get(position);
            if(position == 0)
                return 1;
            else if(item instanceof String)
                return 2;
            else if(item instanceof GiftItem)
                return 3;

            return 0;
        }

        /**
         * Types 1, 2 and 3 map to the share card, text card and gift row layouts.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            if(viewType == 1){
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gift_get_layout, parent, false);
            }else if(viewType == 2){
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.text_card_holder, parent, false);
            }else if(viewType == 3){
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gift_item_layout, parent, false);
            }
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (getItemViewType(position) == 1) {
                drawGetGift(holder.itemView, position);
            } else if (getItemViewType(position) == 2) {
                // The text at position 1 is the list title, and is_first makes it larger.
                drawText(holder.itemView, position, position == 1);
            } else if (getItemViewType(position) == 3) {
                drawGiftListItem(holder.itemView, position);
            }
        }

        private void drawGetGift(View convertView, final int position) {
            TextView gift_content_text = (TextView) convertView.findViewById(R.id.gift_content_text);
            gift_content_text.setText(Configs.sql.loadSetting("gift_content_text", ""));
            AppCompatButton btn_share_app_link = (AppCompatButton) convertView.findViewById(R.id.btn_share_app_link);
            btn_share_app_link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The link ends with the user's gift code from Utils, and the text to share is
                    // the gift_message_text setting followed by this link on a new line.
                    String share_gift_link = "https://share.example/app/" + Utils.getUserGiftCode();
                    sendIntent.putExtra(Intent.EXTRA_TEXT ,
                            Configs.sql.loadSetting("gift_message_text", "") + "\n" + share_gift_link);
                    sendIntent.setType("text/plain");

                    startActivity(Intent.createChooser(sendIntent, "Share to"));
                }
            });
        }

        private void drawGiftListItem(View view, final int position) {
            int bgColor;
            // Alternates backgrounds by position: with the title at 1, the first gift at 2 is
            // white, the next at 3 is light grey, and so on.
            if (position % 2 == 1) {
                bgColor = Color.rgb(0xee, 0xee, 0xee);
            } else {
                bgColor = Color.WHITE;
            }
            // A CardView takes its color through setCardBackgroundColor; any other view gets a
            // plain background color.
            if(view instanceof CardView)
                ((CardView)view).setCardBackgroundColor(bgColor);
            else
                view.setBackgroundColor(bgColor);

            TextView txtIndex = (TextView) view.findViewById(R.id.txt_trans_index);
            TextView txtDate = (TextView) view.findViewById(R.id.txt_trans_date);
            TextView txtDescription = (TextView) view.findViewById(R.id.txt_gift_description);
            ImageView imgPsp = (ImageView) view.findViewById(R.id.img_trans_psp);

            GiftItem newData = (GiftItem) mObjects.get(position);
            // Numbers the gifts from 1 by subtracting the share card and title rows: position 2
            // shows "1".
            txtIndex.setText(Integer.toString(position - 1));
            txtDate.setText(newData.date);
            // The description is parsed as HTML, so markup sent by the service is rendered as
            // styled text.
            txtDescription.setText(Html.fromHtml(newData.description));

            imgPsp.setImageResource(R.drawable.ic_gift_colored);
        }

        private void drawText(View convertView, int position, boolean is_first) {
            TextView inf_layout_text = (TextView) convertView.findViewById(R.id.inf_layout_text);
            inf_layout_text.setGravity(Gravity.CENTER);
            // 20sp applies only to the title at position 1; other text rows keep the layout's own
            // size.
            if (is_first)
                inf_layout_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            inf_layout_text.setText((String) mObjects.get(position));
            inf_layout_text.setTypeface(null, Typeface.BOLD);
        }

        @Override
        public int getItemCount() {
            return mObjects.size();
        }

        /**
         * Adds nothing to the base class; rows are set up in onBindViewHolder through
         * holder.itemView.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{

            public ViewHolder(View itemView) {
                super(itemView);
            }

        }
    }

}
