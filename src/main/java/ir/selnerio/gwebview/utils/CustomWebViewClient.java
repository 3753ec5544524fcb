/*
 * Routes a WebView's page loads through a JSON configuration held in Configs.translationTable:
 * navigation to URLs outside an IGNORE_LIST is redirected back to SessionActivity.baseUrl, and
 * other requests are fetched through PageLoader.inlineFeed with page-specific text rewriting. A
 * JavaScript interface registered as "interception" receives this client, and
 * nextMessageIsFormRequest or nextMessageIsAjaxRequest store the body of the next POST.
 * shouldInterceptRequest turns that body into a request string, and shouldOverrideUrlLoading or a
 * page's CLEAR_AJAX_DATA_AFTERWARDS flag discards it. Pages are chosen by matching the PAGES keys
 * as regular expressions against the URL and keeping the entry with the lowest ORDER. On API 19
 * the response body is a MyInputStream that defers the fetch until it is first read; elsewhere the
 * fetch happens inside shouldInterceptRequest.
 */
package ir.selnerio.gwebview.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import ir.selnerio.golestanapp.R;
import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.gwebview.PageDataHandler;
import ir.selnerio.gwebview.PageLoader;
import ir.selnerio.gwebview.SessionActivity;
import ir.selnerio.gwebview.GWebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CustomWebViewClient extends WebViewClient {

    private String mCookie;
    WebView webView = null;
    Context context = null;
    boolean logged = false;
    private boolean ignoreAwayUrl = false;
    Bitmap favicon = null;
    Object lock = new Object();
    private PostInterceptJavascriptInterface mJSSubmitIntercept = null;
    private PostInterceptJavascriptInterface.FormRequestContents mNextFormRequestContents = null;
    private PostInterceptJavascriptInterface.AjaxRequestContents mNextAjaxRequestContents = null;

    /**
     * Registers the interception interface on the given view during construction. The context is
     * later cast to SessionActivity for redirects and alerts, so it must be one there.
     */
    public CustomWebViewClient(WebView view, Context context) {
        this.webView = view;
        this.context = context;
        mJSSubmitIntercept = new PostInterceptJavascriptInterface(this);
        webView.addJavascriptInterface(mJSSubmitIntercept, "interception");
    }

    /**
     * With ignoreAwayUrl set, shouldOverrideUrlLoading lets every navigation proceed, skipping
     * both the IGNORE_LIST check and the redirect to baseUrl.
     */
    public CustomWebViewClient(WebView view, Context context, boolean ignoreAwayUrl) {
        this(view, context);
        this.ignoreAwayUrl = ignoreAwayUrl;
    }

    String service;

    /**
     * Builds a form-urlencoded body from the pending form's JSON array of name/value objects, and
     * a pending form takes precedence over a pending Ajax body. For [{"name":"a","value":"x
     * y"},{"name":"b","value":"1"}] the result is "a=x+y&b=1"; names are not encoded. Any failure,
     * such as malformed JSON or a missing name or value, yields null rather than a partial string.
     */
    protected String getPostReq() {
        // With no form waiting, a body handed in through customAjax is the POST data
        if (mNextFormRequestContents == null && mNextAjaxRequestContents != null)
            return mNextAjaxRequestContents.body;
        String res = "";
        try {
            JSONArray arr = new JSONArray(mNextFormRequestContents.json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // The separator goes before every pair but the first, so no trailing '&' is left.
                if (i != 0) {
                    res += "&";
                }
                res += (obj.getString("name") + "=" + URLEncoder.encode(obj.getString("value"), "UTF-8"));
            }
        } catch (Exception ignored) {
            return null;
        }
        return res;
    }

    /**
     * True while either pending body is set; both are cleared on every navigation and, optionally,
     * after a page load.
     */
    private boolean isPOST() {
        return mNextFormRequestContents != null || mNextAjaxRequestContents != null;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Only a GWebView can scroll; pages whose URL contains casmu.aspx, in any letter case,
        // pass true to scrollToCenter.
        if (view != null && view instanceof GWebView) {
            ((GWebView) view).scrollToCenter(url.toLowerCase().contains("casmu.aspx"));

        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Pending POST data belongs to the previous request, so it is dropped before deciding
        // anything about this navigation.
        mNextAjaxRequestContents = null;
        mNextFormRequestContents = null;
        if (ignoreAwayUrl) return false;
        try {
            // IGNORE_LIST entries are plain substrings, and a URL containing any of them loads
            // normally. A JSON error skips the list, so every URL is then redirected.
            JSONArray a = new JSONObject(Configs.translationTable).getJSONArray("IGNORE_LIST");
            for (int i = 0; i < a.length(); i++)
                if (url.contains(a.getString(i)))
                    return false;
        } catch (JSONException ignored) {
        }
        ((SessionActivity) context).loadClient(SessionActivity.baseUrl);
        // Any other URL is replaced by a fresh load of SessionActivity.baseUrl through loadClient,
        // and returning true stops the WebView from loading the original.
        return true;
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        // The XLS and CSV icons are served as empty PNG responses, so they are never fetched.
        if (url.contains("/XLS.png") || url.contains("/CSV.png")) {
            return new WebResourceResponse("image/png", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }

        String strReq = null;
        // The POST body is computed once here and passed along; getWebResult_new still drops it
        // unless the matched page sets IS_POST.
        if (isPOST()) {
            strReq = getPostReq();
        }
        // On API 19 only, the response is returned at once with a MIME type taken from PAGES, and
        // the body is fetched later, when the WebView reads the stream.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            String mime = null;
            String part = null;
            JSONObject table = null;
            {
                try {
                    table = new JSONObject(Configs.translationTable).getJSONObject("PAGES");

                    // Like getWebResult_new, this keeps the lowest ORDER among matching entries,
                    // but only object entries count here, so a match whose value is not an object
                    // never sets the MIME type. If a JSON error ends the loop, the MIME found so
                    // far is kept.
                    int bestOrder = -1;
                    for (Iterator<String> it = table.keys(); it.hasNext(); ) {
                        part = it.next();
                        // Keys are regular expressions and find() accepts a match anywhere in the
                        // URL, so a key of "aspx" would match every .aspx page.
                        Matcher matcher = Pattern.compile(part).matcher(url);
                        if (matcher.find()) {
                            JSONObject pageTable = null;
                            if (table.get(part) instanceof JSONObject)
                                pageTable = table.getJSONObject(part);
                            if (pageTable != null && (bestOrder == -1 || pageTable.getInt("ORDER") < bestOrder)) {
                                bestOrder = pageTable.getInt("ORDER");
                                mime = pageTable.getString("MIME");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // With no matching page there is no MIME type, and the WebView loads the URL itself.
            return (mime == null ? super.shouldInterceptRequest(view, url)
                    : new WebResourceResponse(mime, "UTF-8",
                    new MyInputStream(url, strReq)));
        } else {
            // On other versions the page is fetched synchronously here. A null result, from no
            // PAGES match or a JSON error, falls back to the default loading.
            PageLoader.WebResult webResult = getWebResult_new(url, strReq);
            return (webResult == null ? super.shouldInterceptRequest(view, url) : webResult.getWebResponse());
        }

    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The error is queued for the debug view only when the host is a SessionActivity.
        // getDescription needs API 23, so older versions log the error object's text instead.
        if (context instanceof SessionActivity) {
            String info = error.toString();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                info = error.getDescription().toString();
            ((SessionActivity) context).errors.add(new SessionActivity.ErrorData("WEBVIEW_ERROR", info, ""));
            ((SessionActivity) context).updateDebugQueue();
        }
        // The toast is shown for every error, whatever the host.
        Toast.makeText(context, "ورود به گلستان:\n" +
                "Your Internet Connection May not be active Or " + error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Leaves SSL errors to the default WebViewClient handling.
        super.onReceivedSslError(view, handler, error);
    }

    /**
     * Stores the form that the next intercepted request should post. It stays until a navigation
     * or a CLEAR_AJAX_DATA_AFTERWARDS page clears it.
     */
    public void nextMessageIsFormRequest(PostInterceptJavascriptInterface.FormRequestContents frc) {
        mNextFormRequestContents = frc;
    }

    /**
     * Stores an Ajax body, which getPostReq uses only when no form is pending.
     */
    public void nextMessageIsAjaxRequest(PostInterceptJavascriptInterface.AjaxRequestContents arc) {
        mNextAjaxRequestContents = arc;
    }

    // Loads the page lazily on first access of the stream
    class MyInputStream extends ByteArrayInputStream {
        byte[] resultStringBytes = null;
        /**
         * Makes fillResultString fetch at most once per stream. The inherited empty buffer is
         * never read; every call goes to bais.
         */
        boolean filled = false;
        ByteArrayInputStream bais = null;

        String strUrl, strReq;

        public MyInputStream(String strUrl, String strReq) {
            super(new byte[0]);
            this.strUrl = strUrl;
            this.strReq = strReq;
        }

        /**
         * Fetches through getWebResult_new on the first call. A null result or null bytes become
         * an empty array, so bais is never null afterwards and readers see end of stream at once.
         */
        public void fillResultString() {
            if (filled) return;
            PageLoader.WebResult webResult = getWebResult_new(strUrl, strReq);
            if (webResult != null) {
                resultStringBytes = webResult.xres;
            }
            if (resultStringBytes == null) {
                resultStringBytes = new byte[0];
            }
            bais = new ByteArrayInputStream(resultStringBytes);
            filled = true;
        }

        /**
         * Every override fills first, so the fetch runs on whichever thread first touches the
         * stream, not in shouldInterceptRequest.
         */
        @Override
        public synchronized int read(byte[] buffer, int byteOffset, int byteCount) {
            fillResultString();
            return bais.read(buffer, byteOffset, byteCount);
        }

        public synchronized int read() {
            fillResultString();
            return bais.read();
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            fillResultString();
            return bais.read(buffer);
        }

        @Override
        public synchronized int available() {
            fillResultString();
            return resultStringBytes.length > 0 ? bais.available() : 0;
        }

        @Override
        public boolean markSupported() {
            fillResultString();
            return bais.markSupported();
        }

        @Override
        public void mark(int readLimit) {
            fillResultString();
            bais.mark(readLimit);
        }

        @Override
        public synchronized long skip(long byteCount) {
            fillResultString();
            return bais.skip(byteCount);
        }

        @Override
        public void close() throws IOException {
            // Closing before any read still triggers the fetch.
            fillResultString();
            bais.close();
        }

        @Override
        public synchronized void reset() {
            fillResultString();
            bais.reset();
        }
    }

    // Replaces @@(NAME)@@ placeholders with values from the CONSTANTS table until none are left
    String fillVars(JSONObject table, String value) {

        // Passes repeat while the previous pass replaced something, so a constant whose value
        // holds another placeholder is expanded too. With CONSTANTS A="@@(B)@@x" and B="1",
        // "@@(A)@@" becomes "@@(B)@@x", then "1x", and a third pass finds nothing.
        boolean have = true;
        while (have) {
            have = false;
            {
                // Names may use letters, the digits 1 to 9 and underscore; a name containing 0 is
                // not matched and stays as written.
                Matcher m = Pattern.compile("@@\\([a-zA-Z1-9_]*\\)@@").matcher(value);
                while (m.find()) {
                    try {
                        String toReplace = m.group();
                        // Strips the three-character "@@(" and ")@@" delimiters.
                        String varString = toReplace.substring(3, toReplace.length() - 3);
                        // An unknown name throws here and is only logged, leaving that placeholder
                        // in place without forcing another pass.
                        String vText = table.getJSONObject("CONSTANTS").getString(varString);
                        value = value.replace(toReplace, vText);
                        have = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return value;
    }

    /**
     * Shows any URL alert, then fetches strUrl through PageLoader.inlineFeed. The PAGES entry with
     * the lowest ORDER among regex matches decides whether to post and how to rewrite the text.
     * Returns null when no PAGES key matches or the table cannot be parsed.
     */
    public PageLoader.WebResult getWebResult_new(String strUrl, String strReq) {
        PageLoader.WebResult re = null;
        try {
            String tableText = Configs.translationTable;
            JSONObject table = new JSONObject(tableText);

            {
                // Only the first URL_BASED_ALERTS key contained in the URL shows its text, as an
                // indefinite red snackbar with a close action. The snackbar appears only if its
                // view has the snackbar_text id.
                if (table.has("URL_BASED_ALERTS")) {
                    JSONObject urlBasedAlertsTable = table.getJSONObject("URL_BASED_ALERTS");

                    for (Iterator<String> iurlStr = urlBasedAlertsTable.keys(); iurlStr.hasNext(); ) {
                        String urlStr = iurlStr.next();
                        if (strUrl.contains(urlStr)) {
                            String alertText = urlBasedAlertsTable.getString(urlStr);
                            // Casts the context to SessionActivity, so alerts need that host with
                            // a webViewHolder view.
                            Snackbar snackbar = Snackbar.make(((SessionActivity) context).findViewById(R.id.webViewHolder), alertText, Snackbar.LENGTH_INDEFINITE);
                            if (snackbar.getView() != null && snackbar.getView().findViewById(com.roughike.bottombar.R.id.snackbar_text) != null) {
                                View mView = snackbar.getView();
                                mView.setBackgroundColor(Color.RED);
                                TextView mTextView = (TextView) mView.findViewById(com.roughike.bottombar.R.id.snackbar_text);
                                mTextView.setMaxLines(5);
                                mTextView.setTextColor(Color.BLACK);

                                snackbar.setAction("بستن", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });
                                snackbar.setActionTextColor(Color.BLACK);
                                snackbar.show();
                            }
                            break;
                        }
                    }
                }
            }
            {
                int bestOrder = -1;
                String bestPart = null;
                JSONObject table2 = table.getJSONObject("PAGES");
                for (Iterator<String> it = table2.keys(); it.hasNext(); ) {
                    String part = it.next();
                    Matcher matcher = Pattern.compile(part).matcher(strUrl);
                    if (matcher.find()) {
                        JSONObject pageTable = null;
                        if (table2.get(part) instanceof JSONObject)
                            pageTable = table2.getJSONObject(part);
                        // Unlike the API 19 branch, a matching key whose value is not an object is
                        // accepted here. It leaves bestOrder at -1, however, so the next match of
                        // any kind replaces it. With keys A (ORDER 5), B (ORDER 2) and C (not an
                        // object) matching in that order, A is taken, then B because 2 < 5, and C
                        // is skipped.
                        if (bestOrder == -1 || (pageTable != null && pageTable.getInt("ORDER") < bestOrder)) {
                            bestPart = part;
                            bestOrder = pageTable == null ? -1 : pageTable.getInt("ORDER");
                        }
                    }
                }
                if (bestPart != null) {
                    JSONObject pageTable = null;
                    if (table2.get(bestPart) instanceof JSONObject)
                        pageTable = table2.getJSONObject(bestPart);
                    // IS_POST defaults to false, so a pending body is sent only for pages that opt
                    // in.
                    boolean isPost = false;
                    if (pageTable != null && pageTable.has("IS_POST") && pageTable.getBoolean("IS_POST"))
                        isPost = true;
                    JSONObject jTable = pageTable;
                    PageDataHandler pageDataHandler = null;
                    // A handler exists only for pages with REPLACES. Without that key, the
                    // navigate rewriting, LATE_CONDITIONAL_REPLACES, INSERT_AT_START and the login
                    // prefill are all skipped, and null is passed to PageLoader.
                    if (pageTable != null && pageTable.has("REPLACES")) {
                        pageDataHandler = new PageDataHandler() {
                            @Override
                            public void handle(String rawData) {

                            }

                            // Rewrites the text in a fixed order (navigate paths, REPLACES,
                            // conditional replaces, INSERT_AT_START, login prefill), so each step
                            // sees the output of the earlier ones.
                            public String inlineFeed(String strData, String url) {
                                // Applies to nav.aspx requests whose url differs from strUrl, and
                                // to any strUrl containing _dat.aspx in any case after its first
                                // character. The part of url up to its last '/' is put before
                                // navigate arguments that do not start with '/': for url
                                // "/a/b/nav.aspx", .navigate("x.aspx" becomes
                                // .navigate("/a/b/x.aspx".
                                if (strUrl.contains("nav.aspx") && !url.equals(strUrl) || strUrl.toLowerCase().indexOf("_Dat.aspx".toLowerCase()) > 0) {
                                    String domain = url.substring(0, url.lastIndexOf('/') + 1);
                                    strData = strData.replaceAll(".navigate\\(\"([^/])", ".navigate\\(\"" + domain + "$1")
                                            .replaceAll(".navigate\\('([^/])", ".navigate\\('" + domain + "$1");
                                }

                                // Replacements
                                {
                                    try {
                                        if (jTable.has("REPLACES") && jTable.get("REPLACES") instanceof JSONObject
                                                && jTable.getJSONObject("REPLACES") != null) {
                                            JSONObject replaces = jTable.getJSONObject("REPLACES");
                                            for (Iterator<String> it = replaces.keys(); it.hasNext(); ) {
                                                String key = it.next();
                                                String value = replaces.getString(key);
                                                value = fillVars(table, value);
                                                // Keys are literal strings and every occurrence is
                                                // replaced, in the order keys() yields them, so
                                                // overlapping keys can depend on that order.
                                                strData = strData.replace(key, value);
                                            }
                                        }

                                        if (jTable.has("LATE_CONDITIONAL_REPLACES")) {
                                            JSONArray list = jTable.getJSONArray("LATE_CONDITIONAL_REPLACES");
                                            for (int index = 0; index < list.length(); index++) {
                                                JSONObject replacesObj = list.getJSONObject(index);
                                                String conditionType = replacesObj.getString("CONDITION_TYPE");
                                                String conditionString = replacesObj.getString("CONDITION_STRING");
                                                // Each condition type is tested either against the
                                                // text as rewritten so far or against url. ICS types
                                                // ignore case and CS types do not, and an unknown
                                                // type leaves must false.
                                                boolean must = false;
                                                must |= conditionType.equals("DATA_NOT_HAVE_ICS") && !strData.toLowerCase().contains(conditionString.toLowerCase());
                                                must |= conditionType.equals("DATA_NOT_HAVE_CS") && !strData.contains(conditionString);
                                                must |= conditionType.equals("DATA_HAVE_ICS") && strData.toLowerCase().contains(conditionString.toLowerCase());
                                                must |= conditionType.equals("DATA_HAVE_CS") && strData.contains(conditionString);
                                                must |= conditionType.equals("NEW_URL_NOT_HAVE_ICS") && !url.toLowerCase().contains(conditionString.toLowerCase());
                                                must |= conditionType.equals("NEW_URL_NOT_HAVE_CS") && !url.contains(conditionString);
                                                must |= conditionType.equals("NEW_URL_HAVE_ICS") && url.toLowerCase().contains(conditionString.toLowerCase());
                                                must |= conditionType.equals("NEW_URL_HAVE_CS") && url.contains(conditionString);
                                                // REPLACES is read even when the condition fails, so
                                                // an entry without it throws and skips all remaining
                                                // conditional and INSERT_AT_START steps for this
                                                // page.
                                                JSONObject replaces = replacesObj.getJSONObject("REPLACES");
                                                if (must) {
                                                    for (Iterator<String> it = replaces.keys(); it.hasNext(); ) {
                                                        String key = it.next();
                                                        String value = replaces.getString(key);
                                                        value = fillVars(table, value);
                                                        strData = strData.replace(key, value);
                                                    }
                                                }
                                            }
                                        }

                                        try {
                                            // The prefix is expanded with fillVars and added after
                                            // all replacements, so REPLACES keys never alter it.
                                            if (jTable.has("INSERT_AT_START") && jTable.getString("INSERT_AT_START") != null && jTable.getString("INSERT_AT_START").length() > 0) {
                                                strData = fillVars(table, jTable.getString("INSERT_AT_START")) + strData;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                                // On the login page, unless save_pass is off (it defaults to
                                // true), the saved username and password are HTML-encoded into
                                // value attributes of inputs F80351 and F80401. Missing
                                // preferences give empty values.
                                if (strUrl.indexOf("LoginPage.htm") > 0 && sp.getBoolean("save_pass", true)) {
                                    String username = sp.getString("saved_username", "");
                                    String password = sp.getString("saved_password", "");
                                    strData = strData
                                            .replace("INPUT id=\"F80351\"", "INPUT id=\"F80351\" value=\"" + TextUtils.htmlEncode(username) + "\"")
                                            .replace("INPUT id=\"F80401\"", "INPUT id=\"F80401\" value=\"" + TextUtils.htmlEncode(password) + "\"");
                                }
                                return strData;
                            }
                        };
                    }

                    // Pages that are not POST pages get a null body, even when a form or Ajax body
                    // is pending.
                    strReq = (isPost ? strReq : null);
                    re = PageLoader.inlineFeed(strUrl, strReq, pageDataHandler);
                    // Clearing is opt-in per page; otherwise the pending body stays for later
                    // requests until the next navigation.
                    if (pageTable != null && pageTable.has("CLEAR_AJAX_DATA_AFTERWARDS") && pageTable.getBoolean("CLEAR_AJAX_DATA_AFTERWARDS")) {
                        mNextAjaxRequestContents = null;
                        mNextFormRequestContents = null;
                    }
                }
            }
            return re;
        } catch (JSONException e) {
            // The error is logged and the result so far is returned, which is null unless the
            // failure came after the fetch.
            e.printStackTrace();
        }
        return re;
    }

}
