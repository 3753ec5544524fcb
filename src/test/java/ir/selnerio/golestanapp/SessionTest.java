/*
 * Tests how SessionActivity's web view client rewrites portal pages. open loads the translation
 * table, builds the activity on the login page URL and keeps its WebView and CustomWebViewClient
 * in the fields that load and post use. load calls shouldInterceptRequest on its own thread and
 * reads the whole body, and post queues a captured form body for the next request. The tests check
 * the injected script, the prefilled fields, the login cookie, compat mode and error logging.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Utils;
import ir.selnerio.gwebview.PageDataHandler;
import ir.selnerio.gwebview.SessionActivity;
import ir.selnerio.gwebview.utils.CustomWebViewClient;
import ir.selnerio.gwebview.utils.PostInterceptJavascriptInterface;
import ir.selnerio.gwebview.utils.PostInterceptJavascriptInterface.FormRequestContents;

import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SessionTest extends AppTestBase {
    private WebView web;
    private CustomWebViewClient client;

    private SessionActivity open() throws Exception {
        // The table arrives asynchronously; open waits for Configs.translationTable before
        // building the activity, so the pages it serves are rewritten.
        Utils.updateTransTable(RuntimeEnvironment.getApplication());
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return Configs.translationTable != null; }
        });
        SessionActivity act = Robolectric.buildActivity(SessionActivity.class, new Intent().setData(Uri.parse(url("LoginPage.htm")))).setup().get();
        // The WebView is taken as the first child of webViewHolder.
        web = (WebView) ((ViewGroup) act.findViewById(R.id.webViewHolder)).getChildAt(0);
        client = (CustomWebViewClient) shadowOf(web).getWebViewClient();
        return act;
    }

    private String url(String page) {
        return server.baseUrl() + "/portal/1/" + page;
    }

    /**
     * A main-frame GET with no headers; only the URL varies between calls.
     */
    private static WebResourceRequest req(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    // on a thread of its own, as the web view calls it
    private String load(final String page) throws Exception {
        // The one-element array lets the worker thread hand back its response; join makes that
        // write visible to this thread.
        final WebResourceResponse[] r = new WebResourceResponse[1];
        Thread t = new Thread(new Runnable() {
            public void run() { r[0] = client.shouldInterceptRequest(web, req(url(page))); }
        });
        t.start();
        t.join();
        // The \A delimiter makes the whole stream a single token; an empty body gives no token,
        // and load returns "".
        Scanner s = new Scanner(r[0].getData(), "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private void post(String pass) {
        // F80351 carries the username and F80401 the password, the same field names that are
        // checked in the rewritten login page.
        client.nextMessageIsFormRequest(new FormRequestContents("post",
                "[{\"name\":\"F80351\",\"value\":\"96123456\"},{\"name\":\"F80401\",\"value\":\"" + pass + "\"}]", ""));
    }

    @Test
    public void loginPageComesBackWithSavedCredentialsAndTableReplaces() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("saved_username", "96123456").putString("saved_password", "golestan-1").commit();
        open();
        String page = load("LoginPage.htm");
        // The rewritten page starts with the chrome script, and the saved username and password
        // are written into the two fields' values.
        assertTrue(page.startsWith("<script>/* golestanapp chrome */"));
        assertTrue(page.contains("banner\">ورود از طریق گلستان اپ<"));
        assertTrue(page.contains("F80351\" value=\"96123456\"") && page.contains("F80401\" value=\"golestan-1\""));
        // In chrome mode, neither the enable_Butt function nor the hint paragraph is left in the
        // page.
        assertFalse(page.contains("enable_Butt") || page.contains("class=\"hint\""));
    }

    @Test
    public void capturedFormPostLogsInAndHomeIsReadBehindTheCookie() throws Exception {
        open();
        post("wrong");
        // A wrong password brings back the login page with a hint paragraph.
        assertTrue(load("LoginPage.htm").contains("<p class=\"hint\">"));
        post("golestan-1");
        assertTrue(load("LoginPage.htm").contains("سارا رضایی"));
        // After the right password, the first load shows the student's name and the next one does
        // not, so each queued body is sent once.
        assertFalse(load("LoginPage.htm").contains("سارا رضایی"));
        // Home.aspx is read with the cookie that the login set.
        String home = load("Home.aspx");
        assertTrue(home.contains("<p id=\"student-name\">سارا رضایی</p>") && home.contains("<b>گلستان اپ</b>"));
    }

    @Test
    public void ajaxBodyHandedToTheInterfaceIsPostedOnTheNextRequest() throws Exception {
        open();
        ((PostInterceptJavascriptInterface) shadowOf(web).getJavascriptInterface("interception"))
                .customAjax("POST", "F80351=96123456&F80401=golestan-1");
        assertTrue(load("LoginPage.htm").contains("سارا رضایی"));
    }

    @Test
    public void pageEntryThatIsNoObjectIsLoadedUnchanged() throws Exception {
        open();
        // Here the page's entry is the boolean true rather than an object, so the page is served
        // without the chrome script.
        Configs.translationTable = "{\"PAGES\":{\"LoginPage\\\\.htm\":true}}";
        String page = load("LoginPage.htm");
        assertTrue(page.contains("F80351") && !page.contains("golestanapp chrome"));
    }

    @Test
    public void compatTitleRowsSideBySideAllBecomeColumnGroups() {
        // With USE_CHROME false, each title2 row becomes a colgroup of one col per cell, keeping
        // the cell's width, and the rows are dropped; two rows give two colgroups, as the expected
        // string shows.
        Configs.USE_CHROME = false;
        String rows = "<tr class=\"title2\"><td width=30>1</td><td width=40>2</td></tr><tr class=\"title2\"><td width=50>3</td></tr>";
        assertEquals("<table><colgroup><col  width=30 /><col  width=40 /></colgroup><colgroup><col  width=50 /></colgroup></table>",
                new PageDataHandler() {
                    public void handle(String url) {}
                    public String inlineFeed(String url, String feed) { return feed; }
                }.overallChanges("<table>" + rows + "</table>"));
    }

    @Test
    public void compatModeAlertsAwayUrlsErrorsAndIcons() throws Exception {
        Configs.sql.saveSetting("use_chrome", "false");
        // fillUseChrome reads the use_chrome setting into Configs, so it has to run before open
        // builds the activity.
        Utils.fillUseChrome();
        SessionActivity act = open();
        String page = load("LoginPage.htm");
        assertTrue(page.startsWith("<script>/* golestanapp compat */") && page.contains("function enable_Butt"));
        // In compat mode, icon requests such as img/XLS.png get an empty body.
        assertEquals("", load("img/XLS.png"));

        // Loading Logout.aspx posts a snackbar; idling the looper shows it.
        load("Logout.aspx");
        shadowOf(Looper.getMainLooper()).idle();
        TextView bar = (TextView) act.findViewById(R.id.snackbar_text);
        assertEquals("از سامانه گلستان خارج شدید.", bar.getText().toString());
        // The red background belongs to the snackbar layout two parents above its text view.
        assertEquals(Color.RED, ((ColorDrawable) ((View) bar.getParent().getParent()).getBackground()).getColor());

        web.loadUrl("about:blank");
        // A portal URL stays in the web view, while an outside host is taken over by the client,
        // which loads the login page again.
        assertFalse(client.shouldOverrideUrlLoading(web, req(url("Home.aspx"))));
        assertTrue(client.shouldOverrideUrlLoading(web, req("http://ads.example/")));
        assertEquals(url("LoginPage.htm"), shadowOf(web).getLastLoadedUrl());

        // The error's description is added to the debug_queue setting.
        client.onReceivedError(web, req(url("x")), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "ERR_NAME_NOT_RESOLVED"; }
        });
        assertTrue(Configs.sql.loadSetting("debug_queue").contains("ERR_NAME_NOT_RESOLVED"));
    }
}
