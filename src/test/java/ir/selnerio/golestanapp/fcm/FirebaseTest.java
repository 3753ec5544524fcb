/*
 * Exercises push handling and token upload. push starts MyFirebaseMessagingService with a
 * MESSAGING_EVENT intent built from key/value pairs, and the shadow notification manager records
 * what it posts. show flattens one notification into a pipe-joined string, so a single assertion
 * can check its text, lines, LED colour, sound and where its tap leads. The token test starts
 * MyFirebaseInstanceIDService before and after setting the Configs login fields, then compares the
 * server's request log.
 */
package ir.selnerio.golestanapp.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;

import ir.selnerio.golestanapp.AppTestBase;
import ir.selnerio.golestanapp.utils.Configs;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class FirebaseTest extends AppTestBase {
    /**
     * getNotification(id) looks up what was posted under an id with no tag, and size() counts the
     * notifications currently posted.
     */
    private final ShadowNotificationManager posted = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

    /** Plays a push: the stand-in turns the intent's string extras into the data. */
    private static void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < data.length; i += 2)
            intent.putExtra(data[i], data[i + 1]);
        // The assertions read posted as soon as this returns, so the service is expected to post
        // during startCommand.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static String show(Notification n) {
        Bundle x = n.extras;
        // getSavedIntent gives back the Intent the PendingIntent was built from; a notification
        // without a tap action adds no tail.
        Intent i = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
        // Missing extras print as null, and Arrays.toString prints null for no lines but [] for an
        // empty array, so the expected strings tell those cases apart.
        return x.get(Notification.EXTRA_TITLE) + "|" + x.get(Notification.EXTRA_TEXT) + "|" + x.get(Notification.EXTRA_SUMMARY_TEXT)
                + "|" + Arrays.toString(x.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) + "|" + n.ledARGB + "|" + n.sound
                + (i == null ? "" : "|" + i.getComponent().getShortClassName() + "|" + i.getStringExtra("target"));
    }

    @Test
    public void pushPostsNotificationOpeningMain() {
        push("notification", "{\"title\":\"T\",\"body\":\"B\",\"summary\":\"S\"}", "lines", "[\"l1\",\"l2\"]",
                "noti_id", "7", "intent", "{\"target\":\"support\"}",
                "light", "{\"a\":255,\"r\":1,\"g\":2,\"b\":3,\"onms\":500,\"offms\":700}");
        Notification n = posted.getNotification(7);
        assertEquals("T|B|S|[l1, l2]|" + Color.argb(255, 1, 2, 3) + "|android.resource://ir.selnerio.golestanapp/raw/notification"
                + "|.MainActivity|support", show(n));
        assertEquals(700, n.ledOffMS);
        // From Android 8 the channel's sound is what plays, so the CH_NEWS channel is checked as
        // well as the notification.
        assertEquals(Uri.parse("android.resource://ir.selnerio.golestanapp/raw/notification"),
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getNotificationChannel("CH_NEWS").getSound());
    }

    @Test
    public void noBodyPostsNothingAndBadIdFallsBack() {
        push("notification", "{\"title\":\"T\"}", "noti_id", "3");
        assertEquals(0, posted.size());
        push("notification", "{\"title\":\"T\",\"body\":\"B\",\"silent\":true}", "noti_id", "abc");
        // noti_id "abc" is not a number, so the notification lands under -1; silent leaves no
        // sound, and the summary repeats the body.
        assertEquals("T|B|B|[]|" + Color.argb(100, 27, 143, 224) + "|null", show(posted.getNotification(-1)));
        assertEquals(Notification.GROUP_ALERT_CHILDREN, posted.getNotification(-1).getGroupAlertBehavior());
        assertEquals(1, posted.size());
    }

    @Test
    public void tokenRefreshIsSentOnlyOnceLoggedIn() throws Exception {
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        Configs.user_id = "1001";
        Configs.user_rand = "a1b2c3d4e5f60718";
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.user(1001).optString("token").equals(FirebaseInstanceId.getInstance().getToken());
            }
        });
        // A single entry proves that the first start, made before the login fields were set, sent
        // nothing.
        assertEquals(Arrays.asList("Firebase/updateToken"), server.requests());
    }
}
