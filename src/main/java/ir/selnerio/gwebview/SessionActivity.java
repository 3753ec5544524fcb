/*
 * Hosts a GWebView that fills the layout's holder and loads the URL passed as intent data, with
 * JavaScript and DOM storage on and a CustomWebViewClient that reports back to this activity.
 * Error records collected in errors are written as one JSON array into the "debug_queue" setting
 * each time updateDebugQueue runs.
 */
package ir.selnerio.gwebview;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import ir.selnerio.golestanapp.R;
import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.SQLiteHandler;
import ir.selnerio.gwebview.utils.CustomWebViewClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a Golestan portal session. Started by ServersListFragment with the portal URL as the
 * intent's data.
 */
public class SessionActivity extends AppCompatActivity {

    /**
     * Static, so it outlives the activity: a launch without intent data reloads the previous
     * launch's URL, and while it is still null nothing is loaded.
     */
    public static String baseUrl;

    public ArrayList<ErrorData> errors = new ArrayList<ErrorData>();

    private GWebView webView;

    public static class ErrorData {
        public String type, info, extra;

        public ErrorData(String type, String info, String extra) {
            this.type = type;
            this.info = info;
            this.extra = extra;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);

        // Created here when absent because updateDebugQueue writes through Configs.sql.
        if (Configs.sql == null)
            Configs.sql = new SQLiteHandler(this);

        Uri data = getIntent().getData();
        if (data != null)
            baseUrl = data.toString();

        webView = new GWebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The client adds its PostInterceptJavascriptInterface itself, as "interception"
        webView.setWebViewClient(new CustomWebViewClient(webView, this));

        FrameLayout holder = (FrameLayout) findViewById(R.id.webViewHolder);
        holder.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        loadClient(baseUrl);
    }

    /**
     * Does nothing before onCreate has built the view or when the URL is null.
     */
    public void loadClient(String url) {
        if (webView != null && url != null)
            webView.loadUrl(url);
    }

    /**
     * Rebuilds the array from the whole list on each call and overwrites the setting, so two
     * entries store an array of two objects.
     */
    public void updateDebugQueue() {
        JSONArray queue = new JSONArray();
        // If a put throws, the loop stops there and the objects already added are still saved.
        try {
            for (ErrorData e : errors) {
                JSONObject o = new JSONObject();
                // JSONObject.put drops the key for a null value, so an entry with null info yields
                // an object without "info".
                o.put("type", e.type);
                o.put("info", e.info);
                o.put("extra", e.extra);
                queue.put(o);
            }
        } catch (JSONException ignored) {
        }
        Configs.sql.saveSetting("debug_queue", queue.toString());
    }
}
