/*
 * Turns Firebase data messages into local notifications. On Android O and above, onMessageReceived
 * first registers two notification channels. It then reads a JSON string under the data key
 * "notification" for the title, body, summary and silent flag. Optional data keys then adjust the
 * notification: "lines" for inbox rows, "intent" for the tap target, "noti_id" for the id and
 * "light" for the LED. Messages that carry no data payload, or whose "notification" JSON lacks a
 * title or body, are logged or dropped and never shown.
 */
package ir.selnerio.golestanapp.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.selnerio.golestanapp.MainActivity;
import ir.selnerio.golestanapp.R;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    final String TAG = "FIREBASE";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // This runs on every message. Creating a channel whose id already exists does not change
        // its importance or sound, so changing either needs a new channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel newsChannel = new NotificationChannel("CH_NEWS",
                    "News", NotificationManager.IMPORTANCE_HIGH);
            newsChannel.setDescription("Notifies about important news");
            // On O and above the channel's sound plays, not the builder's.
            newsChannel.setSound(Uri.parse("android.resource://ir.selnerio.golestanapp/raw/notification"), Notification.AUDIO_ATTRIBUTES_DEFAULT);

            // The tickets channel is only registered here; every notification built below is
            // posted to CH_NEWS.
            NotificationChannel ticketsChannel = new NotificationChannel("CH_TICKETS",
                    "Tickets", NotificationManager.IMPORTANCE_HIGH);
            ticketsChannel.setDescription("Notifies about ticket replies");

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager!=null) {
                notificationManager.createNotificationChannel(newsChannel);
                notificationManager.createNotificationChannel(ticketsChannel);
            }
        }

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        Map<String,String> data = remoteMessage.getData();
        // Data without a "notification" key is only logged, and nothing is posted for it.
        if (data.size() > 0) {
            Log.d(TAG, "Message data payload: " + data);

            if(data.containsKey("notification")) {

                String title;
                String content;
                String summary;
                boolean silent;

                JSONObject notification;
                try {
                    // The value is itself a JSON string. title and body are required, summary
                    // falls back to body, and silent is false when absent. For example,
                    // {"title":"A","body":"B"} gives summary "B" with sound on.
                    notification = new JSONObject(data.get("notification"));
                    title = notification.getString("title");
                    content = notification.getString("body");
                    summary = notification.has("summary") ?
                            notification.getString("summary") :
                            content;
                    silent = notification.has("silent") && notification.getBoolean("silent");
                }
                catch (JSONException err) {
                    // Notification content is not set correctly, so ignore it.
                    return;
                }

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                if(notificationManager == null) {
                    return;
                }

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher);

                // These lights are the defaults; the "light" key below overrides them only when it
                // parses completely. setAutoCancel(false) keeps the notification after it is
                // tapped.
                Notification.Builder builder = new Notification.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.logo_small)
                        .setLargeIcon(bitmap)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setLights(Color.argb(100, 27, 143, 224), 2000, 100)
                        .setAutoCancel(false);
                // priority must be set via Builder::setPriority(int) on API level >= JELLY_BEAN (ID=16)
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setPriority(Notification.PRIORITY_HIGH);

                    Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder);
                    inboxStyle.setBigContentTitle(title);
                    inboxStyle.setSummaryText(summary);
                    // "lines" must be a JSON array string, with one inbox row per element. On a
                    // parse error the error is logged and the style is still applied with any rows
                    // added so far.
                    if (data.size() > 0 && data.containsKey("lines")) {
                        JSONArray lines;
                        try {
                            lines = new JSONArray(data.get("lines"));
                            for (int i = 0; i < lines.length(); i++) {
                                inboxStyle.addLine(lines.getString(i));
                            }
                        } catch (JSONException err) {
                            err.printStackTrace();
                        }
                    }
                    builder.setStyle(inboxStyle);
                }
                // if android is high enough, set some more parameters
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    // set notification group
                    builder.setGroup("CH_NEWS");
                    // Each notification is posted as the summary of the CH_NEWS group, not as a
                    // child of it.
                    builder.setGroupSummary(true);

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // set notification channel
                        builder.setChannelId("CH_NEWS");
                    }
                }

                // -1 remains the id when "noti_id" is missing or not an integer. All such
                // notifications share that id, so each one replaces the previous one on screen.
                int noti_id = -1;

                if(data.size() > 0) {
                    if(data.containsKey("intent")) {
                        Intent intent = new Intent(this, MainActivity.class);
                        try {
                            // Each key of the "intent" object becomes a String extra on the
                            // MainActivity intent, because Android's JSONObject.getString coerces
                            // numbers and booleans to text. For example, {"page":3} gives the
                            // extra page = "3". If any value fails to read, no content intent is
                            // set and tapping opens nothing.
                            JSONObject intent_extras = new JSONObject(data.get("intent"));
                            for (Iterator<String> iter = intent_extras.keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                intent.putExtra(key, intent_extras.getString(key));
                            }
                            // With request code 0 and FLAG_CANCEL_CURRENT, each new PendingIntent
                            // cancels the one made for the previous notification. Only the latest
                            // notification's tap target stays live.
                            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
                        } catch (JSONException err) {
                            Log.w(TAG, "Unable to set intent data");
                            err.printStackTrace();
                        }
                    }
                    if(data.containsKey("noti_id")) {
                        try {
                            noti_id = Integer.parseInt(data.get("noti_id"));
                        }
                        catch (Exception err) {
                            Log.w(TAG, "Unable to parse notification id");
                            err.printStackTrace();
                        }
                    }
                    if(data.containsKey("light")) {
                        try {
                            JSONObject lights = new JSONObject(data.get("light"));
                            // All six integer keys a, r, g, b, onms and offms must be present. If
                            // any one is missing, the lights stay at the defaults set on the
                            // builder above.
                            builder.setLights(Color.argb(lights.getInt("a"), lights.getInt("r"), lights.getInt("g"), lights.getInt("b")),
                                    lights.getInt("onms"), lights.getInt("offms"));
                        } catch (JSONException err) {
                            Log.w(TAG, "Unable to set light settings, using defaults");
                            err.printStackTrace();
                        }
                    }
                }

                if(!silent) {
                    // Vibration is added only in vibrate ringer mode. The pattern waits 0 ms,
                    // vibrates 300 ms, pauses 150 ms, then vibrates 150 ms. Below O the builder's
                    // sound is the one that plays.
                    if(am != null && am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        long[] vbr_pattern = {0, 300, 150, 150};
                        builder.setVibrate(vbr_pattern);
                    }
                    builder.setSound(Uri.parse("android.resource://ir.selnerio.golestanapp/raw/notification"));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel would sound anyway; a group summary alerting only for its
                    // children stays silent.
                    builder.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN);
                }

                // The check is strictly greater, so API 16 itself still takes the getNotification
                // path.
                notificationManager.notify(noti_id, Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ?
                        builder.build() : builder.getNotification());
            }
        }
    }
}
