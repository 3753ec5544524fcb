/*
 * Shows one news item. onCreate reads the news id, title and optional university id from the
 * arguments. onActivityCreated shows the title and a loading message in a WebView, then
 * loadNewsData fetches the item on a background thread. With a university id it asks Blog for
 * getUnivBlogPost, otherwise for getEventDetails. On success the title and HTML body are replaced
 * on the UI thread.
 */
package ir.selnerio.golestanapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Utils;
import ir.selnerio.golestanapp.utils.WebService;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NewsDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NewsDetailsFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_NEWS_ID = "news_id";
    /**
     * The argument keys must match between newInstance and onCreate.
     */
    private static final String ARG_NEWS_TITLE = "param2";
    private static final String ARG_UNIV_ID = "univ_id";

    /**
     * Filled in onCreate from the arguments; they stay null when there are none.
     */
    private String mNewsId;
    private String mNewsTitle;
    private String mUnivId;

    private OnFragmentInteractionListener mListener;

    public NewsDetailsFragment() {
        // Required empty public constructor
    }

    private void loadNewsData() {
        // The activity is captured once and used both for the request and to get back to the UI
        // thread.
        final Activity ctx = getActivity();
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    data.put("id", mNewsId);
                    data.put("app_id", Configs.user_id);
                    data.put("app_rand", Configs.user_rand);

                    String request = "getEventDetails";
                    // A non-null university id switches the request and adds univ_id to the
                    // payload.
                    if (mUnivId != null) {
                        data.put("univ_id", mUnivId);
                        request = "getUnivBlogPost";
                    }
                    String response = WebService.sendRequest(ctx, "Blog", request, data);

                    final JSONObject info = new JSONObject(response);
                    // Only a status of "success" updates the views; otherwise the loading message
                    // stays.
                    if (info.getString("status").equals("success")) {
                        final JSONObject result = info.getJSONObject("result");
                        ctx.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((TextView)ctx.findViewById(R.id.news_title)).setText(result.getString("title"));

                                    WebView wv = (WebView) ctx.findViewById(R.id.news_text);
                                    // Prefixes the body with a viewport tag and a style for
                                    // right-to-left text and images no wider than the screen.
                                    String htmlText = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><style>body{direction:rtl}img{max-width:100%;}</style>" + result.getString("text");
                                    wv.loadData(htmlText, "text/html; charset=UTF-8", null);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param newsId News id.
     * @param newsTitle News title.
     * @param univId University id, or null.
     * @return A new instance of fragment NewsDetailsFragment.
     */
    public static NewsDetailsFragment newInstance(String newsId, String newsTitle, String univId) {
        // Arguments go into a Bundle that the fragment keeps; a null univId selects the event
        // request.
        NewsDetailsFragment fragment = new NewsDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NEWS_ID, newsId);
        args.putString(ARG_NEWS_TITLE, newsTitle);
        args.putString(ARG_UNIV_ID, univId);
        fragment.setArguments(args);
        return fragment;
    }

    public static NewsDetailsFragment newInstance(String newsId, String newsTitle) {
        // For news with no university, so loadNewsData requests getEventDetails.
        return newInstance(newsId, newsTitle, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNewsId = getArguments().getString(ARG_NEWS_ID);
            mNewsTitle = getArguments().getString(ARG_NEWS_TITLE);
            mUnivId = getArguments().getString(ARG_UNIV_ID);

        }

        // Logs a page_view event with the news id each time onCreate runs.
        Bundle params = new Bundle();
        params.putString("item_name", "NewsDetails");
        params.putString("item_id", mNewsId);
        Utils.logFirebaseEvent(getActivity(), "page_view", params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((TextView)getView().findViewById(R.id.news_title)).setText(mNewsTitle);

        WebView wv = (WebView) getView().findViewById(R.id.news_text);
        // A transparent background lets the layout behind the WebView show through.
        wv.setBackgroundColor(Color.TRANSPARENT);

        // A centred right-to-left loading message shows until loadNewsData replaces it.
        wv.loadData("<h2 style='direction:rtl; text-align:center'>در حال بارگزاری...</h2>", "text/html; charset=UTF-8", null);

        // Called here because the view now exists, and loadNewsData finds its views through the
        // activity.
        loadNewsData();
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume sends a tracking label built from the news id and title.
        Utils.doTrack("جزئیات خبر " + mNewsId + ": " + mNewsTitle);
    }
}
