/*
 * Runs a background service that, once started, polls the server on a single scheduled thread and
 * posts notifications for new news items and support ticket replies. Each start command calls
 * startPolling, which creates the scheduler only once. Each run builds a request from the stored
 * last news id and the user id, parses the reply, and compares the news result count and the
 * ticket count with the counts kept from the previous run. A notification is posted only when a
 * count is above zero and has changed, under a fixed id, so a newer one replaces the older.
 * onDestroy stops the scheduler.
 */
package ir.selnerio.golestanapp.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ir.selnerio.golestanapp.MainActivity;
import ir.selnerio.golestanapp.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService extends Service {


    public NotificationService() {
        Log.e("SERVICE", "CREATED");
    }

    /**
     * Returning null means clients cannot bind; the service is only started, through
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * Counts seen on the previous poll. They are read and written only inside the scheduled task,
     * so they live on the scheduler thread, and they reset to 0 whenever a new service instance is
     * created.
     */
    private int lastTicketCount = 0;
    private int lastNewsCount = 0;
    /**
     * Null until the first start command, then kept, so later start commands reuse it.
     */
    private ScheduledExecutorService scheduler;
    private void startPolling() {

        // onStartCommand runs on every start request, so this check keeps a single polling task
        // instead of one per start.
        if(scheduler == null) {

            scheduler =  Executors.newSingleThreadScheduledExecutor();

            // Polls the server for new news items and support ticket replies every two minutes
            scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {

                    // The shared database handler is created here, with the service as its
                    // context, when nothing has set it yet, so the task can run without any other
                    // screen having opened the database.
                    if(Configs.sql == null)
                        Configs.sql = new SQLiteHandler(NotificationService.this);

                    // Every failure inside the run is caught below, because an exception escaping
                    // a scheduleWithFixedDelay task would cancel all later runs.
                    try {

                        JSONObject object = new JSONObject();

                        // When no last news id is stored, 0 is sent as the last id, and the news
                        // notification below stays off because it also needs a stored id.
                        String lastNewsId = Configs.sql.loadSetting("last_news_id");
                        if(lastNewsId != null) {
                            object.put("last_id", lastNewsId);
                        }
                        else
                            object.put("last_id", 0);


                        object.put("app_id", Configs.user_id);

                        // The reply must hold a top-level status plus blog and ticket objects,
                        // each with its own status; a missing key makes the getters throw and ends
                        // this run in the catch, skipping the ticket check too.
                        String response = WebService.sendRequest(NotificationService.this, "AppV", "loadBackgroundAjaxData", object);

                        JSONObject responseObject = new JSONObject(response);

                        if(responseObject.getString("status").equals("success"))
                        {

                            if(responseObject.getJSONObject("blog").getString("status").equals("success"))
                            {
                                JSONArray results = responseObject.getJSONObject("blog").getJSONArray("result");

                                // The news notification is shown only for a count above 0, once a
                                // last news id has been stored and the result count differs from
                                // the previous poll. lastNewsCount starts at 0, so the first poll
                                // after start notifies for any non-empty result.
                                if(lastNewsId != null && results.length() > 0 && lastNewsCount != results.length()) {

                                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                                    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                                    Bitmap icon = BitmapFactory.decodeResource(getResources(),
                                            R.mipmap.ic_launcher);

                                    Intent newsIntent = new Intent(NotificationService.this, MainActivity.class);
                                    newsIntent.putExtra("target", "news_list");

                                    // Extras are ignored when pending intents are matched, so the
                                    // news (0) and support (1) intents have request codes of their
                                    // own: with one code, FLAG_CANCEL_CURRENT would cancel the
                                    // other's.
                                    PendingIntent pending = PendingIntent.getActivity(NotificationService.this, 0, newsIntent,
                                            PendingIntent.FLAG_CANCEL_CURRENT);

                                    NotificationCompat.Builder builder =  new NotificationCompat.Builder(NotificationService.this)
                                            .setSmallIcon(R.drawable.logo_small)
                                            .setLargeIcon(icon)
                                            .setContentTitle("اخبار گلستان‌اپ")
                                            .setLights(Color.argb(100, 27, 143, 224), 2000, 100).setAutoCancel(false)
                                            .setPriority(NotificationCompat.PRIORITY_HIGH);


                                    // Group and group summary are set only from API 20
                                    // (KITKAT_WATCH) up, and each notification is the summary of
                                    // its own group.
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                        builder.setGroup("NEWS");
                                        builder.setGroupSummary(true);
                                    }

                                    int num = 0;
                                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                                    for (int i = 0; i < results.length(); i++) {
                                        // Each element is read as a string and parsed again, so it
                                        // must be a JSON object, or its text form, with a title.
                                        // With three results, num ends at 3 and both the summary
                                        // text and the badge number show 3.
                                        JSONObject newObject = new JSONObject(results.getString(i));
                                        inboxStyle.addLine(newObject.getString("title"));
                                        num++;
                                    }
                                    inboxStyle.setSummaryText(num + " خبر جدید");
                                    inboxStyle.setBigContentTitle("اخبار گلستان‌اپ");
                                    builder.setStyle(inboxStyle);
                                    builder.setContentText(num + " خبر جدید");
                                    builder.setNumber(num);

                                    // Vibration is added only in vibrate mode; the pattern waits 0
                                    // ms, vibrates 300 ms, pauses 150 ms, then vibrates 150 ms.
                                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                                        builder.setVibrate(new long[]{0, 300, 150, 150});
                                    }


                                    String notify_sound = Configs.sql.loadSetting("news_notify_sound");
                                    // A missing setting counts as on, so sound plays until the
                                    // setting is stored as anything other than "true".
                                    if(notify_sound== null || notify_sound.equals("true"))
                                        builder.setSound(Uri.parse("android.resource://ir.selnerio.golestanapp/raw/notification"));

                                    builder.setContentIntent(pending);

                                    Notification n;
                                    // build() is used above API 16 (JELLY_BEAN); older versions
                                    // fall back to getNotification().
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                                        n = builder.build();
                                    }
                                    else {
                                        n = builder.getNotification();
                                    }
                                    // The fixed id -1 makes each new news notification replace the
                                    // previous one, and support uses -2, so the two never
                                    // overwrite each other.
                                    notificationManager.notify(-1, n);
                                }


                                // The count is stored even when no notification was shown. With a
                                // stored id, results of 2, 2, 0, 2 notify on the first and last
                                // poll only.
                                lastNewsCount = results.length();

                            }

                        }



                        // The user id is filled from the stored setting after the request was
                        // built, so a value found here is first sent on the next poll; a stored
                        // "-1" counts as no user.
                        if(Configs.user_id == null || Configs.user_id.length() == 0) {
                            String userId = Configs.sql.loadSetting("userId");
                            if(userId != null && !userId.equals("-1"))
                                Configs.user_id = userId;
                        }

                        // Ticket replies are checked only for a known user and only when both the
                        // top-level and ticket statuses are success.
                        if(Configs.user_id != null && Configs.user_id.length() != 0 && responseObject.getString("status").equals("success") && responseObject.getJSONObject("ticket").getString("status").equals("success")) {
                            int tickets = responseObject.getJSONObject("ticket").getInt("count");
                            // With ticket counts of 3, 3, 4 across polls, only the first and third
                            // polls notify.
                            if(tickets > 0 && tickets != lastTicketCount) {
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                                Bitmap icon = BitmapFactory.decodeResource(getResources(),
                                        R.mipmap.ic_launcher);

                                Intent supportIntent = new Intent(NotificationService.this, MainActivity.class);
                                supportIntent.putExtra("target", "support");

                                PendingIntent pending = PendingIntent.getActivity(NotificationService.this, 1, supportIntent,
                                        PendingIntent.FLAG_CANCEL_CURRENT);

                                NotificationCompat.Builder builder =  new NotificationCompat.Builder(NotificationService.this)
                                        .setSmallIcon(R.drawable.logo_small)
                                        .setLargeIcon(icon)
                                        .setContentTitle("پشتیبانی گلستان‌اپ")
                                        .setLights(Color.argb(100, 27, 143, 224), 2000, 100).setAutoCancel(false)
                                        .setPriority(NotificationCompat.PRIORITY_HIGH);


                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                    builder.setGroup("SUPPORT");
                                    builder.setGroupSummary(true);
                                }

                                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                                inboxStyle.addLine("به تیکت شما پاسخ داده شد");
                                inboxStyle.setSummaryText(tickets + " پاسخ جدید پشتیبانی");
                                inboxStyle.setBigContentTitle("پشتیبانی سوالات پی ان یو");
                                builder.setStyle(inboxStyle);
                                builder.setContentText(tickets + " پاسخ جدید پشتیبانی");
                                builder.setNumber(tickets);

                                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                                    builder.setVibrate(new long[]{0, 300, 150, 150});
                                }

                                // Unlike news, the ticket sound is not controlled by a setting and
                                // always plays.
                                builder.setSound(Uri.parse("android.resource://ir.selnerio.golestanapp/raw/notification"));

                                builder.setContentIntent(pending);


                                Notification n;
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                                    n = builder.build();
                                } else {
                                    n = builder.getNotification();
                                }

                                notificationManager.notify(-2, n);

                            }

                            // Stored even when it is 0, so a count that drops to 0 and then rises
                            // again notifies anew.
                            lastTicketCount = tickets;

                        }



                    } catch (Exception e) {
                        // The error is only printed. Because the delay counts from the end of each
                        // run, the next run starts 120 seconds after this one ends.
                        e.printStackTrace();
                    }


                }
            }, 0, 120, TimeUnit.SECONDS);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startPolling();

        // A null intent comes when the system recreates the sticky service after killing it.
        if(intent == null)
            Log.v("TAG", "INITING");
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, which starts polling anew on the new instance.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // A new start creates the service again, and with it a new scheduler.
        if(scheduler != null)
            scheduler.shutdownNow();
        super.onDestroy();
    }
}
