/*
 * Tests NotificationService's polling. Each test stores a user and settings, starts the service,
 * and waits for the support notification -2, and for the news notification -1 when one is
 * expected. Because polling repeats, poll and the @After stop shut the previous service's private
 * scheduler by reflection, so its polls cannot post into a later check. opens fires a
 * notification's tap intent and reports the started activity, its target extra and the
 * notification's sound.
 */
package ir.selnerio.golestanapp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ir.selnerio.golestanapp.AppTestBase;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationPollTest extends AppTestBase {
    /**
     * Starts with a space because opens joins its three parts with spaces.
     */
    private static final String SOUND = " android.resource://ir.selnerio.golestanapp/raw/notification";
    private final ShadowNotificationManager posted = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    private NotificationService service;

    /** Starts the service as Android does; its first poll runs at once. */
    private Notification poll(final int id) throws Exception {
        // A second poll in one test replaces service, so the earlier scheduler is shut first.
        stop();
        service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // -2 is required even when id is -1, because pollNotifiesNewsAndTicketReplies
                // reads it right after this returns.
                return posted.getNotification(id) != null && posted.getNotification(-2) != null;
            }
        });
        return posted.getNotification(id);
    }

    private ScheduledExecutorService scheduler() throws Exception {
        // The field is read by reflection, so renaming it breaks stop and
        // destroyedServiceStopsPolling.
        Field f = NotificationService.class.getDeclaredField("scheduler");
        f.setAccessible(true);
        return (ScheduledExecutorService) f.get(service);
    }

    /** Ends the two-minute polling of a service that the test did not destroy. */
    @After
    public void stop() throws Exception {
        if (service != null)
            scheduler().shutdownNow();
    }

    /** Taps the notification: what its intent starts, and its sound. */
    private static String opens(Notification n) throws Exception {
        n.contentIntent.send();
        // getNextStartedActivity removes the intent it returns, so each call sees the activity
        // that this send started.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i.getComponent().getShortClassName() + " " + i.getStringExtra("target") + " " + n.sound;
    }

    @Test
    public void pollNotifiesNewsAndTicketReplies() throws Exception {
        storeUser("1001", "a1b2c3d4e5f60718", "09121111111");
        Configs.user_id = "1001";
        // Only news newer than id 2 counts; the expected summary and lines list two such items.
        Configs.sql.saveSetting("last_news_id", "2");
        Notification news = poll(-1), support = posted.getNotification(-2);
        assertEquals("2 خبر جدید", news.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertArrayEquals(new CharSequence[]{"آغاز انتخاب واحد نیمسال اول", "نسخه ۳.۳.۱ گلستان اپ منتشر شد"},
                news.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertEquals(".MainActivity news_list" + SOUND, opens(news));
        assertEquals("1 پاسخ جدید پشتیبانی", support.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(".MainActivity support" + SOUND, opens(support));
    }

    @Test
    public void newsNeedALastIdAndObeyTheSoundSetting() throws Exception {
        storeUser("1001", "a1b2c3d4e5f60718", "09121111111");
        Configs.user_id = "1001";
        // With no last_news_id saved, polling posts only the support notification.
        poll(-2);
        assertNull(posted.getNotification(-1));
        Configs.sql.saveSetting("last_news_id", "3");
        // news_notify_sound set to false leaves the news notification without a sound, hence the
        // null at the end.
        Configs.sql.saveSetting("news_notify_sound", "false");
        assertEquals(".MainActivity news_list null", opens(poll(-1)));
    }

    @Test
    public void newsCountFallenToZeroPostsNoNewsNotification() throws Exception {
        storeUser("1001", "a1b2c3d4e5f60718", "09121111111");
        Configs.user_id = "1001";
        Configs.sql.saveSetting("last_news_id", "4");
        // The service is created but not started, so lastNewsCount can be set before the first
        // poll runs.
        service = Robolectric.buildService(NotificationService.class).create().get();
        Field count = NotificationService.class.getDeclaredField("lastNewsCount");
        count.setAccessible(true);
        count.setInt(service, 2); // the previous poll's news
        // With last_news_id 4 the news count falls from 2 to 0, and -1 must stay empty.
        service.onStartCommand(null, 0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posted.getNotification(-2) != null;
            }
        });
        assertNull(posted.getNotification(-1));
    }

    @Test
    public void destroyedServiceStopsPolling() throws Exception {
        service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).destroy().get();
        // Destroying the service is expected to shut down its scheduler.
        assertTrue(scheduler().isShutdown());
    }
}
