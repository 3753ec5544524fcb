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
import android.support.v4.app.ad;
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

    @Override
    public IBinder onBind(Intent intent) {

        // The service is only started, never bound.
        return null;
    }

    private int lastTicketCount = 0;
    private int lastNewsCount = 0;
    private ScheduledExecutorService scheduler;
    private void startPolling() {

        // Repeated start commands reuse one scheduler instead of adding more polling threads.
        if(scheduler == null) {

            scheduler =  Executors.newSingleThreadScheduledExecutor();

            // Polls the server for new news items and support ticket replies every two minutes
            scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {

                    // The shared store is created on demand, so polling works even if nothing else
                    // in the process has set it up.
                    if(AppData.preferenceStore == null)
                        AppData.preferenceStore = new PreferenceStore(NotificationService.this);

                    // Every failure in a run (network, parsing, a missing key) is caught here. An
                    // exception escaping a task scheduled with a fixed delay would stop all later
                    // runs.
                    try {

                        JSONObject object = new JSONObject();

                        // Without a stored id, 0 is sent as last_id.
                        String lastNewsId = AppData.preferenceStore.get("last_news_id");
                        if(lastNewsId != null) {
                            object.put("last_id", lastNewsId);
                        }
                        else
                            object.put("last_id", 0);


                        object.put("app_id", AppData.appId);

                        String response = ApiClient.callAjax(NotificationService.this, "AppV", "loadBackgroundAjaxData", object);

                        JSONObject responseObject = new JSONObject(response);

                        if(responseObject.getString("status").equals("success"))
                        {

                            if(responseObject.getJSONObject("blog").getString("status").equals("success"))
                            {
                                JSONArray results = responseObject.getJSONObject("blog").getJSONArray("result");

                                // The news notification is shown only once a last news id has been
                                // stored and the result count differs from the previous poll.
                                // lastNewsCount starts at 0, so the first poll after start
                                // notifies for any non-empty result.
                                if(lastNewsId != null && lastNewsCount != results.length()) {

                                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                                    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                                    Bitmap icon = BitmapFactory.decodeResource(getResources(),
                                            R.mipmap.ic_launcher);

                                    Intent newsIntent = new Intent(NotificationService.this, MainActivity.class);
                                    newsIntent.putExtra("target", "news_list");

                                    // Extras are ignored when pending intents are matched. So the
                                    // news and support intents, both with request code 0, match,
                                    // and FLAG_CANCEL_CURRENT cancels whichever was created
                                    // earlier.
                                    PendingIntent pending = PendingIntent.getActivity(NotificationService.this, 0, newsIntent,
                                            PendingIntent.FLAG_CANCEL_CURRENT);

                                    ad.d builder =  new ad.d(NotificationService.this)
                                            .a(R.drawable.logo_small)
                                            .a(icon)
                                            .a((CharSequence) "اخبار گلستان‌اپ")
                                            .a(Color.argb(100, 27, 143, 224), 2000, 100).a(false)
                                            .c(1);


                                    if(Build.VERSION.SDK_INT >= 20) {
                                        builder.a("NEWS");
                                        builder.b(true);
                                    }

                                    // num always ends equal to results.length(), for example 3
                                    // entries give 3.
                                    int num = 0;
                                    ad.f inboxStyle = new ad.f();
                                    for (int i = 0; i < results.length(); i++) {
                                        // getString also returns object entries as JSON text, so
                                        // entries may be strings or objects.
                                        JSONObject newObject = new JSONObject(results.getString(i));
                                        inboxStyle.c(newObject.getString("title"));
                                        num++;
                                    }
                                    inboxStyle.b(num + " خبر جدید");
                                    inboxStyle.a("اخبار گلستان‌اپ");
                                    builder.a(inboxStyle);
                                    builder.b(num + " خبر جدید");
                                    builder.b(num);

                                    // Applied only while the ringer is in vibrate mode.
                                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                                        builder.a(new long[]{0, 300, 150, 150});
                                    }


                                    // Sound is on unless the preference exists and is not "true".
                                    // Support notifications always use the sound.
                                    String notify_sound = AppData.preferenceStore.get("news_notify_sound");
                                    if(notify_sound== null || notify_sound.equals("true"))
                                        builder.a(Uri.parse("android.resource://ir.selnerio.golestanapp/raw/notification"));

                                    builder.a(pending);

                                    Notification n;
                                    if (Build.VERSION.SDK_INT > 16) {
                                        n = builder.b();
                                    }
                                    else {
                                        n = builder.a();
                                    }
                                    // The fixed id -1 makes each news notification replace the
                                    // previous one, and keeps it apart from support (-2).
                                    notificationManager.notify(-1, n);
                                }


                                // The count is recorded even when nothing was shown, so the next
                                // poll compares against this poll's result.
                                lastNewsCount = results.length();

                            }

                        }



                        // A stored userId of "-1" is treated as no user. This runs after the
                        // request, so that request may have carried an empty app_id.
                        if(AppData.appId == null || AppData.appId.length() == 0) {
                            String userId = AppData.preferenceStore.get("userId");
                            if(userId != null && !userId.equals("-1"))
                                AppData.appId = userId;
                        }

                        // Ticket replies are checked only with a known app id and both the overall
                        // and ticket statuses equal to "success".
                        if(AppData.appId != null && AppData.appId.length() != 0 && responseObject.getString("status").equals("success") && responseObject.getJSONObject("ticket").getString("status").equals("success")) {
                            int tickets = responseObject.getJSONObject("ticket").getInt("count");
                            if(tickets > 0 && tickets != lastTicketCount) {
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                                Bitmap icon = BitmapFactory.decodeResource(getResources(),
                                        R.mipmap.ic_launcher);

                                Intent newsIntent = new Intent(NotificationService.this, MainActivity.class);
                                newsIntent.putExtra("target", "support");

                                PendingIntent pending = PendingIntent.getActivity(NotificationService.this, 0, newsIntent,
                                        PendingIntent.FLAG_CANCEL_CURRENT);

                                ad.d builder =  new ad.d(NotificationService.this)
                                        .a(R.drawable.logo_small)
                                        .a(icon)
                                        .a((CharSequence) "پشتیبانی گلستان‌اپ")
                                        .a(Color.argb(100, 27, 143, 224), 2000, 100).a(false)
                                        .c(1);


                                if(Build.VERSION.SDK_INT >= 20) {
                                    builder.a("SUPPORT");
                                    builder.b(true);
                                }

                                ad.f inboxStyle = new ad.f();
                                inboxStyle.c("به تیکت شما پاسخ داده شد");
                                inboxStyle.b(tickets + " پاسخ جدید پشتیبانی");
                                inboxStyle.a("پشتیبانی سوالات پی ان یو");
                                builder.a(inboxStyle);
                                builder.b(tickets + " پاسخ جدید پشتیبانی");
                                builder.b(tickets);

                                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                                    builder.a(new long[]{0, 300, 150, 150});
                                }

                                builder.a(Uri.parse("android.resource://ir.selnerio.golestanapp/raw/notification"));

                                builder.a(pending);


                                Notification n;
                                if (Build.VERSION.SDK_INT > 16) {
                                    n = builder.b();
                                } else {
                                    n = builder.a();
                                }

                                notificationManager.notify(-2, n);

                            }

                            // This is updated whenever the ticket block succeeds, zero included. A
                            // count that drops to 0 and returns to the same value notifies again.
                            lastTicketCount = tickets;

                        }



                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }, 0, 120, TimeUnit.SECONDS);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startPolling();

        if(intent == null)
            Log.v("TAG", "INITING");
        // START_STICKY lets the system recreate the service after it is killed, calling
        // onStartCommand with a null intent.
        return START_STICKY;
    }
}
