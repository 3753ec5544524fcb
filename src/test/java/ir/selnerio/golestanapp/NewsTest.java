/*
 * Tests the news list, news details and university news screens of MainActivity against the
 * StubServer's data. It covers unread counts and their reset, the important filter and row
 * colours, the stored sound switch, lists shown on reopen, and a late answer after the activity is
 * destroyed. startMain stores user 1001, builds the activity and keeps its controller in screen,
 * so a test can later drive it to destroy. openNews and openUnivList tap a menu item and wait
 * until the list or the university box is filled. Some tests start a second StubServer through
 * serve and stop it in a finally block.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.InstantAutoComplete;
import ir.selnerio.golestanapp.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowListPopupWindow;

import stubserver.StubServer;

public class NewsTest extends AppTestBase {
    private MainActivity main;
    /**
     * Controller of the latest activity from startMain, kept so a test can pause, stop and destroy
     * it.
     */
    private ActivityController<MainActivity> screen;

    @Test
    public void newsListColoursImportantFiltersAndMarksRead() throws Exception {
        main = startMain();
        waitFor(new Callable<Boolean>() {
            // unread_blogs_count reaching 4 shows the app status has been applied before the title
            // is read.
            public Boolean call() { return main.unread_blogs_count == 4; }
        });
        assertEquals("اخبار (4)", menuTitle(R.id.menu_news));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id -1 is posted so the test can see that opening the news list
        // leaves the manager empty.
        nm.notify(-1, new Notification());

        final ListView lst = openNews();
        // Row 1 is the important item, drawn green, while row 0 is drawn white.
        View row = lst.getAdapter().getView(1, null, lst);
        assertEquals("آغاز انتخاب واحد نیمسال اول", ((TextView) row.findViewById(R.id.news_item_text)).getText().toString());
        assertEquals(Color.GREEN, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) lst.getAdapter().getView(0, null, lst).getBackground()).getColor());
        // Opening the list stores the newest id seen, 4, as last_news_id and resets the unread
        // count and the menu title.
        assertEquals("4", Configs.sql.loadSetting("last_news_id"));
        assertEquals(0, main.unread_blogs_count);
        assertEquals("اخبار", menuTitle(R.id.menu_news));
        assertEquals(0, shadowOf(nm).size());

        Button imp = main.findViewById(R.id.btnImp);
        // The active filter turns the button text green, and the list reloads down to its single
        // important item.
        imp.performClick();
        assertEquals(Color.GREEN, imp.getCurrentTextColor());
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ((ListView) main.findViewById(R.id.lst_news)).getAdapter().getCount() == 1; }
        });
        ListView only = main.findViewById(R.id.lst_news);
        assertEquals(Color.GREEN, ((ColorDrawable) only.getAdapter().getView(0, null, only).getBackground()).getColor());
    }

    @Test
    public void afterBackFromAnItemOnePressOfTheFilterShowsOnlyImportant() throws Exception {
        main = startMain();
        openNews();
        main.findViewById(R.id.btnImp).performClick();
        // The filter's reload is the second live load of titles; the first came from opening the
        // list.
        liveLoads(2);
        tap(waitForList(1), 0);
        main.getFragmentManager().popBackStackImmediate();
        // Returning from the item brings a third live load, which redraws all 4 rows.
        liveLoads(3);
        waitForList(4);
        Button imp = main.findViewById(R.id.btnImp);
        imp.performClick();
        // One press, not two, brings back the filter: the button is green and a single row
        // remains.
        assertEquals(Color.GREEN, imp.getCurrentTextColor());
        waitForList(1);
    }

    /**
     * The filter is pressed under a user_rand that fails, then the test waits until the second
     * titles request is answered and its result posted, and destroys the activity before the
     * looper runs it. The test has no assertion; it passes when running the late result after
     * destroy throws nothing.
     */
    @Test
    public void unreadableLiveListAnsweredAfterTheScreenClosedIsDropped() throws Exception {
        main = startMain();
        openNews();
        Configs.user_rand = "wrong"; // no cache for it, and the live answer is a refusal
        main.findViewById(R.id.btnImp).performClick();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle(); // the cached pass asks for the live list
        // Polls up to 500 times, 20 ms apart (about 10 s), for a second titles request to reach
        // the server.
        for (int i = 0; i < 500 && Collections.frequency(server.requests(), "Blog/getEventsTitles") < 2; i++)
            Thread.sleep(20);
        Thread.sleep(300); // answered and posted, but not run
        // The activity is destroyed before the drain, so the posted answer runs against a
        // destroyed activity.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reopenedListShowsCacheAndStoredSoundChoice() throws Exception {
        main = startMain();
        openNews();
        Switch sw = main.findViewById(R.id.switch_notifs);
        assertTrue(sw.isChecked());
        // Turning the switch off stores news_notify_sound as false and changes the label.
        sw.performClick();
        assertEquals("false", Configs.sql.loadSetting("news_notify_sound"));
        assertEquals("بی‌صدا", ((TextView) main.findViewById(R.id.switch_label)).getText().toString());

        JSONObject data = data();
        // The second server serves user 1001 with rand 0; the activity built next talks to it.
        data.getJSONArray("users").getJSONObject(0).put("rand", "0");
        final StubServer other = serve(data);
        try {
            main = startMain();
            openNews();
            waitFor(new Callable<Boolean>() {
                public Boolean call() { return other.requests().contains("Blog/getEventsTitles"); }
            });
            // Once the titles request reaches the second server, four rows show and the switch
            // still reflects the stored false, so the choice outlives the first activity.
            assertEquals(4, ((ListView) main.findViewById(R.id.lst_news)).getAdapter().getCount());
            assertFalse(((Switch) main.findViewById(R.id.switch_notifs)).isChecked());
            assertEquals("بی‌صدا", ((TextView) main.findViewById(R.id.switch_label)).getText().toString());
            ((Switch) main.findViewById(R.id.switch_notifs)).performClick();
            // Switching back on stores true and restores the other label.
            assertEquals("true", Configs.sql.loadSetting("news_notify_sound"));
            assertEquals("باصدا", ((TextView) main.findViewById(R.id.switch_label)).getText().toString());
        } finally {
            // Stopped in finally so the second server is shut down even when an assertion fails.
            other.stop();
        }
    }

    @Test
    public void tappedEventShowsItsBody() throws Exception {
        main = startMain();
        ListView lst = openNews();
        // Tapping row 1 opens its details; the HTML loaded into the WebView holds the item's body
        // and an rtl direction style.
        tap(lst, 1);
        waitForBody("انتخاب واحد از شنبه آغاز می‌شود.");
        assertEquals("آغاز انتخاب واحد نیمسال اول", ((TextView) main.findViewById(R.id.news_title)).getText().toString());
        String html = shadowOf((WebView) main.findViewById(R.id.news_text)).getLastLoadData().data;
        assertTrue(html.contains("body{direction:rtl}"));
    }

    @Test
    public void detailsKeepTitleAndLoadingTextWhenNoItemComes() throws Exception {
        main = startMain();
        // The details fragment is opened directly for id 99 with a given title; the served data
        // gives no item for it, so the title and loading text stay.
        main.getFragmentManager().beginTransaction()
                .replace(R.id.main_activity_frame_layout, NewsDetailsFragment.newInstance("99", "عنوان آزمایشی")).commit();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return server.requests().contains("Blog/getEventDetails"); }
        });
        // The sleep gives the answer time to arrive and post before the looper is drained and the
        // views are read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("عنوان آزمایشی", ((TextView) main.findViewById(R.id.news_title)).getText().toString());
        assertTrue(shadowOf((WebView) main.findViewById(R.id.news_text)).getLastLoadData().data.contains("در حال بارگزاری..."));
    }

    @Test
    public void chosenUniversityShowsPostsAndTappedPostItsBody() throws Exception {
        main = startMain();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return main.unread_univ_blogs_count == 2; }
        });
        assertEquals("اخبار دانشگاه (2)", menuTitle(R.id.menu_univ_news));
        final InstantAutoComplete ac = openUnivList();
        // Typing filters the box's list down to one university; clearing the text brings back all
        // three.
        ac.setText("شریف");
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ac.getAdapter().getCount() == 1; }
        });
        ac.setText("");
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ac.getAdapter().getCount() == 3; }
        });
        // Choosing position 0 stores default_news_univ_id 1, shows its two posts, records 102 as
        // last_univ_news_id and clears the unread count and menu title.
        choose(ac, 0);
        ListView lst = waitForList(2);
        assertEquals("1", Configs.sql.loadSetting("default_news_univ_id"));
        assertEquals("102", Configs.sql.loadSetting("last_univ_news_id"));
        assertEquals(0, main.unread_univ_blogs_count);
        assertEquals("اخبار دانشگاه", menuTitle(R.id.menu_univ_news));
        assertEquals(View.GONE, main.findViewById(R.id.no_news_text).getVisibility());

        main.findViewById(R.id.clear_search_btn).performClick(); // an edit drops the box's choice
        // Row 1 of the list captured earlier is tapped, and its post body must load.
        tap(lst, 1);
        waitForBody("تقویم آموزشی در سامانه گلستان منتشر شد.");
    }

    @Test
    public void savedEmptyUniversityShowsNoNewsTextAgainWhenReopened() throws Exception {
        JSONObject data = data();
        // Every post of university 2 is dropped from the served data, so choosing it at position 1
        // gives an empty list.
        JSONArray posts = data.getJSONArray("univ_posts"), kept = new JSONArray();
        for (int i = 0; i < posts.length(); i++)
            if (posts.getJSONObject(i).getInt("univ_id") != 2)
                kept.put(posts.getJSONObject(i));
        StubServer other = serve(data.put("univ_posts", kept));
        try {
            main = startMain();
            choose(openUnivList(), 1);
            waitForNoNewsText();
            assertEquals("2", Configs.sql.loadSetting("default_news_univ_id"));
            // With no posts shown, last_univ_news_id stays unset.
            assertNull(Configs.sql.loadSetting("last_univ_news_id"));

            // A fresh activity restores the saved university into the box and shows the no-news
            // text again.
            main = startMain();
            assertEquals("دانشگاه صنعتی شریف", openUnivList().getText().toString());
            waitForNoNewsText();
        } finally {
            other.stop();
        }
    }

    private void waitForNoNewsText() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return main.findViewById(R.id.no_news_text).getVisibility() == View.VISIBLE; }
        });
    }

    private static JSONObject data() throws Exception {
        // The data file is read fresh on each call, relative to the working directory, so callers
        // can edit their copy.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/stubserver/data.json")), "UTF-8"));
    }

    /** Points the app at a second stand-in serving the given data; the caller stops it. */
    private static StubServer serve(JSONObject data) throws Exception {
        File file = File.createTempFile("news", ".json");
        // The temp file stays until the JVM exits, since the server is handed its path.
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        StubServer other = StubServer.start(StubServer.secretFor(Utils.getAppSignature(RuntimeEnvironment.getApplication())), file.getPath());
        // The app is repointed at the new server for every later request.
        Configs.service_url = other.serviceUrl();
        return other;
    }

    private MainActivity startMain() {
        storeUser("1001", "a1b2c3d4e5f60718", "09121111111");
        // The controller is kept in screen for later lifecycle calls.
        return (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    private String menuTitle(int id) {
        // A fresh RoboMenu goes through the activity's create and prepare callbacks, so the titles
        // reflect the current counts without reading the toolbar.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(id).getTitle().toString();
    }

    private ListView openNews() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_news);
        // Idling for one second of looper time lets posted and delayed work run before waiting for
        // the four rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return waitForList(4);
    }

    /** Waits until the n-th live load of the news list has been answered and drawn. */
    private void liveLoads(int n) throws Exception {
        // After the n-th titles request reaches the server, the sleep lets its answer come back
        // and post to the main looper, which is then drained to draw it.
        waitForRequests("Blog/getEventsTitles", n);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView waitForList(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView lst = main.findViewById(R.id.lst_news);
                // Both the list and its adapter can be null until the fragment's view is created
                // and loaded.
                return lst != null && lst.getAdapter() != null && lst.getAdapter().getCount() == count;
            }
        });
        return main.findViewById(R.id.lst_news);
    }

    private InstantAutoComplete openUnivList() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_univ_news);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                InstantAutoComplete ac = main.findViewById(R.id.servers_list_ac);
                // The box counts as ready once it offers all three universities.
                return ac != null && ac.getAdapter() != null && ac.getAdapter().getCount() == 3;
            }
        });
        return main.findViewById(R.id.servers_list_ac);
    }

    private void choose(InstantAutoComplete ac, int position) {
        // The box must have focus and its drop-down be shown, and the looper drained, before the
        // latest ListPopupWindow exists to click.
        ac.requestFocus();
        ac.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        popup.performItemClick(position);
    }

    private void tap(ListView lst, int position) {
        ListAdapter a = lst.getAdapter();
        // The list's click handling gets a freshly made row view, with its position and adapter
        // id.
        lst.performItemClick(a.getView(position, null, lst), position, a.getItemId(position));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void waitForBody(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                WebView wv = main.findViewById(R.id.news_text);
                // The WebView is null until the details fragment's view exists.
                return wv != null && shadowOf(wv).getLastLoadData().data.contains(text);
            }
        });
    }
}
