/*
 * Drives MainActivity's toolbar menu under Robolectric with user 1001 stored beforehand. It checks
 * the unread counts shown in item titles, which fragment or activity each item opens, both
 * outcomes of the rating dialog, and the target extra that picks the first screen. Each test calls
 * startMain and usually waitForCounts, so the menu field is filled before click or title reads it.
 * click runs the menu action, then shown drains the main looper so the fragment transaction has
 * run before the frame layout is inspected.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import ir.selnerio.golestanapp.utils.Configs;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainMenuTest extends AppTestBase {
    private MainActivity main;
    /**
     * Toolbar menu, re-read on every poll in waitForCounts; click and title use it, so
     * waitForCounts must have run first.
     */
    private Menu menu;

    private void startMain(Intent intent) throws Exception {
        // The user is stored before the activity is built, so the create, start and resume steps
        // run by setup() can use it.
        storeUser("1001", "a1b2c3d4e5f60718", "09121111111");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Waits until the app status has put the unread counts into the menu. */
    private void waitForCounts() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The menu is read again on each poll because the toolbar may not hold the
                // inflated items yet.
                menu = ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
                // The counts count as present once the news title contains an opening parenthesis,
                // as in the expected title ending in (4).
                return menu.findItem(R.id.menu_news) != null && title(R.id.menu_news).contains("(");
            }
        });
    }

    private Object shown() {
        // Fragment commits are posted to the main looper, so it is drained first; without that the
        // previous fragment would be found.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
    }

    private Object click(int id) {
        menu.performIdentifierAction(id, 0);
        return shown();
    }

    private String title(int id) {
        return menu.findItem(id).getTitle().toString();
    }

    @Test
    public void menuShowsUnreadCountsUntilNewsListResetsThem() throws Exception {
        startMain(null);
        waitForCounts();
        // Expected counts match the served data for user 1001: four unread news items and two
        // unread university posts.
        assertEquals("اخبار (4)", title(R.id.menu_news));
        assertEquals("اخبار دانشگاه (2)", title(R.id.menu_univ_news));
        // Opening the news list clears only its own count; the university title keeps its (2).
        assertTrue(click(R.id.menu_news) instanceof NewsListFragment);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return title(R.id.menu_news).equals("اخبار");
            }
        });
        assertEquals("اخبار دانشگاه (2)", title(R.id.menu_univ_news));
    }

    private Intent settings() {
        // getNextStartedActivity takes the oldest started intent not yet taken, so each call pairs
        // with the menu tap just before it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        startMain(null);
        waitForCounts();
        assertTrue(click(R.id.menu_univ_news) instanceof UnivNewsListFragment);
        assertTrue(click(R.id.menu_files) instanceof FilesFragment);
        assertTrue(click(R.id.menu_gifts) instanceof GiftFragment);
        assertTrue(click(R.id.menu_support) instanceof SupportFragment);
        click(R.id.menu_settings);
        // Plain settings starts without a type extra, while the saved-password item passes type
        // save.
        assertEquals(null, settings().getStringExtra("type"));
        click(R.id.menu_saved_password);
        assertEquals("save", settings().getStringExtra("type"));
    }

    private Object rate(int button) {
        // Tapping the rate item shows a dialog; the given button is pressed on the latest dialog,
        // and the looper is drained so any resulting fragment is in place.
        click(R.id.menu_rate);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        return shown();
    }

    @Test
    public void ratingOpensTheChosenMarketOrSupport() throws Exception {
        startMain(null);
        waitForCounts();
        rate(DialogInterface.BUTTON_POSITIVE); // the stand-in's default market is googleplay
        // A positive press records rated_app as done.
        assertEquals("done", Configs.sql.loadSetting("rated_app"));
        assertEquals("market://details?id=ir.selnerio.golestanapp", shadowOf(main).getNextStartedActivity().getDataString());
        // With rating_force_market set to myket, the positive button opens the myket comment URI
        // instead of the market details one.
        Configs.sql.saveSetting("rating_force_market", "myket");
        Configs.sql.saveSetting("rating_status", "disabled");
        rate(DialogInterface.BUTTON_POSITIVE);
        assertEquals("myket://comment?id=ir.selnerio.golestanapp", shadowOf(main).getNextStartedActivity().getDataString());
        // The negative button leads to the support screen rather than a store.
        assertTrue(rate(DialogInterface.BUTTON_NEGATIVE) instanceof SupportFragment);
    }

    @Test
    public void targetExtraOpensThatScreenAboveHome() throws Exception {
        // The target extra puts the news list on top of home, which leaves exactly one back-stack
        // entry.
        startMain(new Intent().putExtra("target", "news_list"));
        assertTrue(shown() instanceof NewsListFragment);
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
        // A second activity is built here, and main now points to it, so shown() inspects the new
        // one.
        startMain(new Intent().putExtra("target", "support"));
        assertTrue(shown() instanceof SupportFragment);
    }
}
