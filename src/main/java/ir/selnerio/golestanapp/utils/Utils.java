/*
 * Static helpers shared across the app for view sizing, dialogs, analytics, background server
 * calls, file caches and thumbnails, most of which read or write settings through Configs.sql.
 * Several methods, including handleAutoUpdate, isUpdateForced, getRatingFlavor, drawNotes and
 * downloadSocialIcons, expect Configs.sql to be set already, and handleAutoUpdate creates it when
 * it is null. Network work runs on raw threads or OkHttp callbacks, and results come back either
 * as saved settings and Configs fields or on the UI thread through runOnUiThread. The one piece of
 * mutable state kept here is the shared no-internet Snackbar, which lets a single instance be
 * shown and dismissed from any screen.
 */
package ir.selnerio.golestanapp.utils;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import ir.selnerio.golestanapp.AnalyticsTrackers;
import ir.selnerio.golestanapp.MainActivity;
import ir.selnerio.golestanapp.R;
import ir.selnerio.golestanapp.SupportFragment;
import ir.selnerio.golestanapp.kabootar.SmsReceiver;
import ir.selnerio.golestanapp.login.LoginActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.HttpDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Convenience overload that measures every item instead of assuming a fixed row height.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {
        return setListViewHeightBasedOnItems(listView, null);
    }

    /**
     * Sizes the ListView to show all rows at once, either by measuring each adapter view or by
     * using height_dp for every row, then adding the dividers between them. For example, 3 rows at
     * 40dp on a density-2 screen with 1px dividers give 3×80 + 2×1 = 242px. Returns false and
     * leaves the layout untouched when no adapter is attached.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView, Integer height_dp) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            // Each row is inflated fresh with no convertView, so the cost grows with the item
            // count.
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                int itemHeight = 0;
                if(height_dp == null) {
                    View item = listAdapter.getView(itemPos, null, listView);
                    // Measuring uses the list's current width, which is 0 before the first layout
                    // pass; height is unconstrained so each row reports its natural height.
                    item.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                    itemHeight = item.getMeasuredHeight();
                } else {
                    // With a fixed height, height_dp is converted to pixels with the display
                    // density, e.g. 40dp becomes 80px at density 2.
                    itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,height_dp,listView.getContext().getResources().getDisplayMetrics());
                }
                totalItemsHeight += itemHeight;
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Writing the height into the existing LayoutParams and calling requestLayout forces
            // the parent to re-lay the list at its new size.
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    /**
     * Convenience overload that measures the views instead of assuming a fixed row height.
     */
    public static boolean setGridViewHeightBasedOnItems(GridView gridView) {
        return setGridViewHeightBasedOnItems(gridView, null);
    }

    /**
     * Grid version of the list sizing: it sums one height per row, where the row count is the item
     * count divided by the column count, rounded up. For example, 7 items in 3 columns give 3
     * rows. Returns false when no adapter is attached.
     */
    public static boolean setGridViewHeightBasedOnItems(GridView gridView, Integer height_dp) {

        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all rows.
            int totalItemsHeight = 0;
            // The loop runs once per row but measures adapter views 0 to rows−1, so each row's
            // height comes from one of the first items rather than from the items in that row.
            for (int itemPos = 0; itemPos < Math.ceil(((double)(listAdapter.getCount())) / ((double)(gridView.getNumColumns()))); itemPos++) {
                int itemHeight = 0;
                if(height_dp == null) {
                    View item = listAdapter.getView(itemPos, null, gridView);
                    item.measure(View.MeasureSpec.makeMeasureSpec(gridView.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                    itemHeight = item.getMeasuredHeight();
                } else {
                    itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,height_dp,gridView.getContext().getResources().getDisplayMetrics());
                }
                totalItemsHeight += itemHeight;
            }

            // Get total height of all item dividers.
            int totalDividersHeight = 1 * (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            gridView.setLayoutParams(params);
            gridView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    /**
     * Shared across every screen, so displayNoInternetError can avoid stacking Snackbars and
     * dismissAllInternetErrors can close the one being shown.
     */
    private static Snackbar noInternetSnackbar;

    /**
     * Opens the store's own comment screen for this package by limiting the intent to one store
     * package, and shows a toast when no app can handle it.
     */
    private static void rateCafebazaar(Activity act) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(Uri.parse("bazaar://details?id=" + act.getPackageName()));
            intent.setPackage("com.farsitel.bazaar");
            act.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(act, "ورود به گلستان:\nشما اپلیکیشن بازار را ندارید.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Opens the store's comment URI for this package; any failure to start it, such as a missing
     * handler, ends in a toast.
     */
    private static void rateMyket(Activity act) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(Uri.parse("myket://comment?id=" + act.getPackageName()));
            intent.setAction(Intent.ACTION_VIEW);
            act.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(act, "ورود به گلستان:\nشما اپلیکیشن مایکت را ندارید.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Opens the market details page for this package; only ActivityNotFoundException is caught,
     * and it shows a toast.
     */
    private static void rateGooglePlay(Activity act) {

        Uri uri = Uri.parse("market://details?id=" + act.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            act.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, "ورود به گلستان:\nشما گوگل پلی را ندارید.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Picks which store to send ratings to. A non-empty forced market always wins. Otherwise it
     * returns "" when the rating status is "disabled" or there is no default market, and returns
     * the default market in every other case. A missing rating_status setting counts as enabled.
     */
    public static String getRatingFlavor(){
        String user_rating_status = Configs.sql.loadSetting("rating_status");
        if(user_rating_status == null) user_rating_status = "enabled";
        String default_rating_flavor = Configs.sql.loadSetting("rating_default_market");
        if(default_rating_flavor == null) default_rating_flavor = "";
        String user_rating_flavor = Configs.sql.loadSetting("rating_force_market");
        if(user_rating_flavor == null) user_rating_flavor = "";
        if(user_rating_flavor.length() > 0) {
            return user_rating_flavor;
        } else {
            if(user_rating_status.equals("disabled") || default_rating_flavor.length() == 0) {
                return "";
            } else if(default_rating_flavor.length() == 0) {
                return "golestanapp";
            } else {
                return default_rating_flavor;
            }
        }
    }

    /**
     * Shows the rating dialog. The positive button records the rating as done and opens whichever
     * store getRatingFlavor names, matched against the Configs.Flavors enum names; any other value
     * shows a "rating disabled" toast. The negative button opens the support fragment, but only
     * when the dialog was shown from MainActivity.
     */
    public static void rateApplication(final Activity act) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The rating is recorded before the store is opened, so it counts as done even
                    // when no store app can be launched.
                    Configs.sql.saveSetting("rated_app", "done");
                    String rating_market = Utils.getRatingFlavor();
                    if(rating_market.equals(Configs.Flavors.cafebazaar.name())) {
                        Utils.rateCafebazaar(act);
                    } else if(rating_market.equals(Configs.Flavors.myket.name())) {
                        Utils.rateMyket(act);
                    } else if(rating_market.equals(Configs.Flavors.googleplay.name())) {
                        Utils.rateGooglePlay(act);
                    } else {
                        Toast.makeText(act, "ورود به گلستان:\nنظرسنجی موقتا غیرفعال شده است.", Toast.LENGTH_LONG).show();
                    }
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if(act instanceof MainActivity) {
                        FragmentTransaction frag_transaction = act.getFragmentManager().beginTransaction();
                        SupportFragment frag = SupportFragment.newInstance("","");
                        frag_transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
                        // Added to the back stack so Back returns to the previous fragment, and
                        // the reverse flip animations are played.
                        frag_transaction.replace(R.id.main_activity_frame_layout, frag).addToBackStack(null);
                        frag_transaction.commit();
                    }
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle("نظرسنجی")
                .setMessage("در صورتی که مشکلی در نرم‌افزار، سوالات و پاسخنامه‌ها دارید، لطفا از قسمت پشتیبانی ما را مطلع فرمایید.")
                .setPositiveButton("ثبت نظر", listener)
                .setNegativeButton("پشتیبانی", listener)
                .setNeutralButton("انصراف", listener)
                .show();
    }

    /**
     * Returns true only when every listed permission is already granted; an empty array therefore
     * returns true. Otherwise it asks for the whole array, including permissions already granted,
     * and returns false. The user's answer arrives later in the activity's
     * onRequestPermissionsResult under requestCode.
     */
    public static final boolean requestPermission(Activity context, String[] permissions, int requestCode, String explanation_string) {
        boolean all_granted = true;
        for(int i = 0;i<permissions.length;i++) {
            all_granted &= ContextCompat.checkSelfPermission(context, permissions[i]) == PackageManager.PERMISSION_GRANTED;
        }
        if(!all_granted) {
            for(int i = 0;i<permissions.length;i++) {
                ActivityCompat.shouldShowRequestPermissionRationale(context, permissions[i]);
            }
            ActivityCompat.requestPermissions(context, permissions, requestCode);
            return false;
        } else return true;
    }

    /**
     * Sends one screen-view hit under the given name through the app-level analytics tracker.
     */
    public static void doTrack(String name) {
        Tracker t = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        // Set screen name.
        // Where path is a String representing the screen name.
        t.setScreenName(name);

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Shows an indefinite Snackbar with red text on the coordinator layout of MainActivity or
     * LoginActivity. Any other context does nothing. If the shared Snackbar is still shown or
     * queued, no second one is made.
     */
    public static void displayNoInternetError(final Context context) {
        View dash_layout = null;

        if(context instanceof MainActivity) {
            dash_layout = ((MainActivity)context).findViewById(R.id.main_container_coordinator);
        } else if(context instanceof LoginActivity) {
            dash_layout = ((LoginActivity)context).findViewById(R.id.login_container_coordinator);
        }

        if(dash_layout != null) {
            if(noInternetSnackbar != null && noInternetSnackbar.isShownOrQueued()) {
                return;
            }
            noInternetSnackbar = Snackbar.make(dash_layout, "عدم امکان برقراری ارتباط با اینترنت", Snackbar.LENGTH_INDEFINITE);
            // The text view is looked up by the support library's snackbar_text id and recolored
            // only when it is found.
            if(noInternetSnackbar.getView()!=null
                    && noInternetSnackbar.getView().findViewById(R.id.snackbar_text)!=null) {
                ((TextView) (noInternetSnackbar.getView().findViewById(R.id.snackbar_text))).setTextColor(0xffff0000);
            }
            noInternetSnackbar.show();
        }
    }

    /**
     * Hides the shared Snackbar if it is showing; the context argument is not read.
     */
    public static void dismissAllInternetErrors(Context context) {
        if(noInternetSnackbar != null && noInternetSnackbar.isShownOrQueued()) {
            noInternetSnackbar.dismiss();
        }
    }

    /**
     * Overload that shows the update dialog whenever an update is forced.
     */
    public static boolean isUpdateForced(final Context ctx) {
        return isUpdateForced(ctx, false);
    }
    /**
     * Returns true only when the force_update setting is exactly "true". Unless silent is set, a
     * forced update also shows a dialog whose message comes from force_update_message, falling
     * back to a built-in text.
     */
    public static boolean isUpdateForced(final Context ctx, boolean silent) {
        String setting_force_update = Configs.sql.loadSetting("force_update");
        boolean force_update_flag = false;
        if(setting_force_update != null && setting_force_update.equals("true")) {
            force_update_flag = true;
        }

        if(!silent && force_update_flag) {
            String tmp_force_update_msg = Configs.sql.loadSetting("force_update_message");
            final String force_update_link = Configs.sql.loadSetting("force_update_button_link");
            String force_update_msg = "نرم‌افزار شما بروز نیست. جهت استفاده از نرم‌افزار، لازم است حتما نرم‌افزار خود را بروزرسانی کنید.\n" + "http://appsite.example";
            if(tmp_force_update_msg != null) {
                force_update_msg = tmp_force_update_msg;
            }

            final TextView message = new TextView(ctx);
            message.setText(force_update_msg);
            message.setTextColor(0xff000000);
            // Linkify together with LinkMovementMethod makes web addresses in the message tappable
            // inside the dialog.
            Linkify.addLinks(message, Linkify.WEB_URLS);
            message.setMovementMethod(LinkMovementMethod.getInstance());

            int padding = Utils.convertSpToPixels(18, ctx);
            message.setPadding(padding,padding,padding,padding);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            new AlertDialog.Builder(ctx)
                    .setTitle("خطا")
                    .setView(message)
                    .setPositiveButton("بروزرسانی", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // A non-empty force_update_button_link is opened as it is. Otherwise
                            // the market URI for this package is tried first, and the web store
                            // page is opened if no app handles it.
                            if(!(force_update_link == null || force_update_link.length() <= 0)) {
                                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(force_update_link)));
                            } else {
                                final String appPackageName = ctx.getPackageName();
                                try {
                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        }
                    })
                    .setNeutralButton("بستن", null).show();
        }
        return force_update_flag;
    }

    /**
     * Converts dp to pixels using the display density and truncates toward zero, e.g. 10.5dp at
     * density 1.5 gives 15.75, which becomes 15px.
     */
    public static int convertDpToPixels(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return (int)px;
    }

    /**
     * Converts sp to pixels using the scaled density, which includes the user's font scale, and
     * truncates the result.
     */
    public static int convertSpToPixels(float sp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
        return (int)px;
    }

    /**
     * Returns the truncated ratio of the dp and sp pixel sizes of the same value. For example, at
     * density 2 with font scale 1.3, 10 gives 20px / 26px = 0.77, which becomes 0; with font scale
     * 1 it gives 1.
     */
    public static int convertDpToSp(float dp, Context context) {
        return (int)((float)convertDpToPixels(dp, context)/(float)convertSpToPixels(dp,context));
    }

    /**
     * Records the first run as "171_yyyy-MM-dd HH:mm:ss" in settings and measures how long ago
     * that was against six hours (21,600,000 ms). It then asks the server on a background thread
     * whether a newer version exists and, on "success", starts UpdateDownloader with the
     * force_update_link setting.
     */
    public static void handleAutoUpdate(final Context ctx) {
        if(Configs.sql == null) {
            Configs.sql = new SQLiteHandler(ctx);
        }
        String firstRun = Configs.sql.loadSetting("firstRun");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date firstRunDate = null;
        String[] parts;

        if(firstRun != null) {
            parts = firstRun.split("_");
            if(parts.length > 0) {
                String firstRun_app = parts[0];
                try {
                    // A stored first run from another build number clears parts, so the date is
                    // ignored and rewritten below; a non-numeric prefix keeps parts as they are.
                    if(Integer.parseInt(firstRun_app) != 171) {
                        parts = null;
                    }
                } catch (NumberFormatException ex) {
                    // nothing to do
                }
            }
            if(parts != null && parts.length > 1) {
                String firstRun_date = parts[1];
                try {
                    firstRunDate = formatter.parse(firstRun_date);
                } catch (Exception ex) {
                    firstRunDate = null;
                }
            }
        }

        // A missing or unparsable first-run value is replaced with the current time, so diff
        // starts near zero.
        if(firstRunDate == null) {
            Date date = new Date();
            String strDate = formatter.format(date);
            Configs.sql.saveSetting("firstRun", Integer.toString(171) + "_" + strDate);
            firstRunDate = date;
        }

        int result;
        Calendar now = Calendar.getInstance();
        Calendar firstRun_c = Calendar.getInstance();
        firstRun_c.setTime(firstRunDate);
        long diff = (now.getTimeInMillis() - firstRun_c.getTimeInMillis());
        if(diff < (6 * 60 * 60 * 1000)) result = -1;
        else if(diff == (6 * 60 * 60 * 1000)) result = 0;
        else result = 1;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject req = new JSONObject();
                    // The request carries this build's versionCode and the user id, or an empty
                    // string when no user id is set yet.
                    req.put("code", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
                    req.put("app_id", Configs.user_id==null?"":Configs.user_id);

                    String new_ver_check_return = WebService.sendRequest(ctx, "AppV", "newVersionCheck", req);
                    JSONObject ret = new JSONObject(new_ver_check_return);
                    if(ret.getString("status").equals("success")){
                        // This reads the force_update_link setting, a different key from the
                        // force_update_button_link used by the update dialog.
                        new UpdateDownloader(ctx,null).execute(Configs.sql.loadSetting("force_update_link"));
                    }
                } catch (Exception ex) {
                    // do nothing!
                }
            }
        }).start();
    }
    /**
     * Writes each byte as two lowercase hex digits, high nibble first. The unsigned shift plus the
     * 0x0F mask handles negative bytes, so 0xAB gives "ab" and -1 gives "ff".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
    /**
     * Returns the 40-character lowercase hex SHA-1 of the string's ISO-8859-1 bytes, or "" if the
     * algorithm or charset is unavailable.
     */
    public static String SHA1(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash ;
            byte[] dataBytes = data.getBytes("iso-8859-1");
            md.update(dataBytes, 0, dataBytes.length);
            sha1hash = md.digest();
            return convertToHex(sha1hash);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // do nothing!
            e.printStackTrace();
            return "";
        }
    }

    /**
     * On a background thread, sends the SHA-1 of the stored translation table with the user id and
     * the browser mode. When the server answers "success", the response is decrypted into
     * Configs.translationTable and the still-encrypted text is saved. Because the encrypted form
     * is what gets stored, the next hash matches what the server sent. Only JSON errors are caught
     * here.
     */
    public static void updateTransTable(final Context ctx) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // With no database or no stored table the hash is empty, so the server has
                    // nothing to match against.
                    String current_hash = "";
                    if(Configs.sql != null) {
                        String translation_table = Configs.sql.loadSetting("translation_table");
                        if(translation_table != null) {
                            current_hash = Utils.SHA1(translation_table);
                        }
                    }

                    JSONObject req = new JSONObject();
                    req.put("app_id",Configs.user_id);
                    req.put("hash",current_hash);
                    if(Configs.USE_CHROME) {
                        req.put("chrome","true");
                    } else {
                        req.put("compat","true");
                    }

                    String new_transTable_ret = WebService.sendRequest(ctx, "PageTrans", "getTransTableEncryptedSigned", req);
                    JSONObject ret = new JSONObject(new_transTable_ret);
                    if(ret.getString("status").equals("success")){
                        Log.i("PageTrans","Downloaded new version");
                        String res = Security.decrypt(ret.getString("res"), true, ctx);
                        Configs.translationTable = res;
                        Configs.sql.saveSetting("translation_table", ret.getString("res"));
                    } else {
                        Log.i("PageTrans","Already up-to-date");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Replaces the files-dir static_cache folder with the contents of the zip at cache.dat in the
     * cache dir: the old folder is deleted, recreated and then filled entry by entry.
     */
    public static void extractCaches(Context ctx) {
        try
        {
            File zipDirectory = new File(ctx.getCacheDir()+"/cache.dat");
            String cacheDirectory = ctx.getFilesDir()+"/static_cache/";

            File dirFile = new File(cacheDirectory);
            if(dirFile.exists()){
                deleteDirectory(dirFile);
            }
            dirFile.mkdirs();
            String canonicalCacheDirectory = dirFile.getCanonicalPath() + File.separator;

            FileInputStream fis;
            int buffersize = 1024;
            byte[] buffer = new byte[buffersize];
            fis = new FileInputStream(zipDirectory);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String tmpDir;
                String entryName = entry.getName();
                entryName = cacheDirectory + entryName;
                // Both slash styles are mapped to the platform separator, so entries written with
                // either style unpack into real subfolders.
                entryName = entryName.replace('/', File.separatorChar);
                entryName = entryName.replace('\\', File.separatorChar);
                System.out.println("entryname " + entryName);

                int n;
                FileOutputStream fileoutputstream;
                File newFile = new File(entryName);

                // Entries whose canonical path falls outside the target folder, such as names
                // containing "../", are skipped and never written.
                if (!newFile.getCanonicalPath().startsWith(canonicalCacheDirectory)) {
                    continue;
                }

                if (entry.isDirectory()) {
                    // A folder that can neither be created nor already exists stops the whole
                    // extraction, so the entries after it are not written.
                    if (!newFile.mkdirs() && !newFile.isDirectory()) {
                        break;
                    }
                    continue;
                }

                // Parent folders are created for each file, because zips need not include separate
                // directory entries.
                tmpDir = entryName.substring(0, entryName.lastIndexOf(File.separatorChar));
                File tmpDirFile = new File(tmpDir);
                tmpDirFile.mkdirs();
                fileoutputstream = new FileOutputStream(entryName);

                while ((n = zis.read(buffer, 0, buffersize)) > -1)
                    fileoutputstream.write(buffer, 0, n);

                fileoutputstream.close();
                zis.closeEntry();
            }

            zis.close();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Deletes children depth-first and then the path itself, returning the result of that last
     * delete. If the folder can't be listed it returns true without deleting it. A path that
     * doesn't exist falls through to delete and returns false.
     */
    public static boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }

    /**
     * Returns "type,subtype" of the active network, such as "MOBILE,LTE" or "WIFI,", or "UNKNOWN"
     * when there is no active network.
     */
    public static String getNetworkInfo(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null ? activeNetwork.getTypeName() + "," + activeNetwork.getSubtypeName() : "UNKNOWN";
    }

    /**
     * Captures the full printed trace, including causes, as a string.
     */
    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * Starts the SMS retriever, and once it has started registers a listener with SmsReceiver. A
     * message that starts with the fixed verification prefix has its second line passed to
     * callback.verify. Messages with fewer than two lines or another prefix are ignored, and a
     * failure to start is only printed.
     */
    public static void readVerifySMS(Context ctx, final SmsReceiver.VerficicationCallback callback) {
        Task<Void> task = SmsRetriever.getClient(ctx).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                SmsReceiver.bindListener(new SmsReceiver.SmsListener() {
                    @Override
                    public void messageRecieved(String message) {
                        if(message.startsWith("کد تایید گلستان اپ:")) {
                            String[] parts = message.split("\n");
                            if(parts.length >= 2) {
                                callback.verify(parts[1]);
                            }
                        }
                    }
                });
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Hashes each signing certificate with SHA, Base64-encodes and trims each digest, and
     * concatenates the results in order. It returns "" when package info or signatures can't be
     * read; a hashing failure keeps the digests gathered before it.
     */
    public static String getAppSignature(Context ctx) {
        PackageInfo packageInfo;
        Signature[] appSignatures;
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            appSignatures = packageInfo.signatures;
            if (appSignatures == null) {
                return "";
            }
        } catch (Exception ex) {
            return "";
        }

        List<String> signatures = new ArrayList<>();
        for (Signature signature : appSignatures) {
            try {
                byte[] signatureBytes = signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                final String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                signatures.add(currentSignature);
            } catch (Exception ex) {
                // keep the hashes collected so far
                break;
            }
        }

        String ret = "";
        for (String sign:signatures) {
            ret += sign;
        }
        return ret;
    }

    /**
     * Tags later crash reports with the current user id.
     */
    public static void logUserForCrashlytics() {
        Crashlytics.setUserIdentifier(Configs.user_id);
    }

    /**
     * Sends the token together with the user id and rand value on a background thread. The request
     * is still sent if building the JSON fails, carrying whatever fields were added before the
     * error.
     */
    public static void updateFirebaseToken(final Context context, final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("app_id", Configs.user_id);
                    jsonObj.put("rand", Configs.user_rand);
                    jsonObj.put("token", token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                WebService.sendRequest(context, "Firebase", "updateToken", jsonObj, false);
            }
        }).start();
    }

    /**
     * Failures to log the event are printed and do not reach the caller.
     */
    public static void logFirebaseEvent(Context context, String eventId, Bundle bundle) {
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent(eventId,bundle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a GolestanApp folder under external storage, or under the public Downloads folder
     * when external storage isn't mounted, creating it if needed.
     */
    public static File getFilesDir() {
        File ret = Environment.getExternalStorageDirectory();
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ret = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        File path = new File(ret + "/GolestanApp/");
        path.mkdirs();
        return path;
    }

    /**
     * Tries to decode the file as an image at about 100px, and falls back to getThumbnailFromPDF
     * only when that returns null.
     */
    public static Bitmap getThumbnail(Context ctx, File filePath) {
        Bitmap thumb = getThumbnailFromImage(filePath, 100);
        if(thumb == null) {
            //noinspection ConstantConditions
            thumb = getThumbnailFromPDF(ctx, filePath, 100);
        }
        return thumb;
    }

    private static Bitmap getThumbnailFromPDF(Context ctx, File filePath, int thumb_width) {
        return null;
    }

    /**
     * First decodes only the bounds; an unreadable image reports -1 for both sides and yields
     * null. For a 1200×800 image and an edge of 100, the sample size is ceil(1200/100) = 12. The
     * decoder rounds that down to a power of two, 8, giving 150×100, and createScaledBitmap then
     * brings it to 100×66.
     */
    private static Bitmap getThumbnailFromImage(File file, int squareEdge) {

        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), op);

        int imageWidth = op.outWidth;
        int imageHeight = op.outHeight;

        if(imageWidth == -1 || imageHeight == -1) {
            return null;
        } else {
            int origSize = Math.max(imageWidth, imageHeight);

            double sampleSize = Math.ceil((double) origSize * 1.0 / (double) squareEdge);

            op.inJustDecodeBounds = false;
            op.inSampleSize = (int) sampleSize;
            // RGB_565 uses two bytes per pixel and drops alpha, which halves the memory of small
            // thumbnails.
            op.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap first = BitmapFactory.decodeFile(file.getAbsolutePath(), op);

            return Bitmap.createScaledBitmap(first, (int) ((double) imageWidth / sampleSize), (int) ((double) imageHeight / sampleSize), false);
        }
    }

    /**
     * Builds the thumbnail off the UI thread and posts it back with runOnUiThread. The ImageView
     * is held weakly so the pending work doesn't keep a destroyed view alive, and it is skipped if
     * the view has been collected.
     */
    public static void setImageThumbnailAsync(final Activity act, final File file, final ImageView imageView) {
        final WeakReference<ImageView> imageViewWeakReference= new WeakReference<>( imageView );
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap thumb = Utils.getThumbnail(act, file);
                    if(thumb != null && imageViewWeakReference != null) {
                        final ImageView imageView = imageViewWeakReference.get();
                        if (imageView != null) {
                            act.runOnUiThread(new Runnable() {
                                public void run() {
                                    imageView.setImageBitmap(thumb);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Clears parentView and adds one note_item view for each note stored under id in the notes
     * setting. If id is missing, getJSONArray throws, the error is printed and parentView stays
     * empty.
     */
    public static void drawNotes(Context context, ViewGroup parentView, String id) {
        parentView.removeAllViews();

        String notes = Configs.sql.loadSetting("notes");
        if(notes != null) {
            try {
                JSONObject notes_all = new JSONObject(notes);
                JSONArray that_notes = notes_all.getJSONArray(id);
                for(int i = 0; that_notes != null && i<that_notes.length(); i++) {
                    JSONObject that_note = that_notes.getJSONObject(i);
                    // Notes store line breaks as the two characters backslash and n, which are
                    // turned into real newlines here.
                    String text = that_note.getString("text").replace("\\n","\n");
                    Integer imp = that_note.getInt("imp");

                    // Each {img,name} token is covered by an ImageSpan of the drawable resource
                    // with that name, drawn at 16sp square; the token text stays underneath.
                    String regex = "\\{img,([^\\}]*)\\}";
                    Pattern patt = Pattern.compile(regex);
                    Matcher matcher = patt.matcher(text);
                    SpannableString formated_text = new SpannableString(text);

                    try {
                        while (matcher.find()) {
                            String imgName = matcher.group(1);
                            // An unknown name yields id 0, so getDrawable throws and the whole
                            // note is skipped by the catch below.
                            int imgResID = context.getResources().getIdentifier(imgName, "drawable", context.getPackageName());

                            BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(imgResID);
                            int edge_sp = 16;

                            int edge = Utils.convertSpToPixels(edge_sp, context);
                            drawable.setBounds(0,0,edge,edge);

                            ImageSpan imgSpan = new ImageSpan(drawable);
                            formated_text.setSpan(imgSpan,matcher.start(),matcher.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } catch(Exception ex) {
                        // a note whose images cannot be resolved is skipped
                        continue;
                    }

                    if(that_note.has("links")) {
                        try {
                            // The links field holds a JSON array encoded as a string. Each text is
                            // a regex, and each match becomes a link to target: the transform
                            // filter returns "", so Linkify uses the scheme argument alone as the
                            // URL.
                            JSONArray links = new JSONArray(that_note.getString("links"));
                            for(int j = 0; j<links.length(); j++) {
                                JSONObject that_link = links.getJSONObject(j);
                                String mask = that_link.getString("text");
                                String link = that_link.getString("target");
                                Pattern pattern = Pattern.compile(mask);
                                Linkify.addLinks(formated_text, pattern, link, null, new Linkify.TransformFilter() {
                                    public final String transformUrl(final Matcher match, String url) {
                                        return "";
                                    }
                                });
                            }
                        } catch (Exception ignored) {

                        }
                    }

                    View note = LayoutInflater.from(context).inflate(R.layout.note_item, parentView, false);
                    TextView text_view = (TextView)note.findViewById(R.id.note_text);
                    text_view.setText(formated_text);
                    int note_text_color_calc = 0xff000000;
                    // Notes with imp equal to 1 are drawn in red, and all others in black.
                    if(imp.equals(Integer.valueOf(1))) {
                        note_text_color_calc = 0xffff0000;
                    }
                    final int note_text_color = note_text_color_calc;
                    text_view.setTextColor(note_text_color);
                    text_view.setMovementMethod(LinkMovementMethod.getInstance());
                    parentView.addView(note);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads _url to _save_path asynchronously and counts the latch down exactly once on every
     * outcome: failure, non-2xx response or a finished write.
     */
    private static void downloadFileAsync(String _url, final String _save_path, final CountDownLatch latch) {

        OkHttpClient client = new OkHttpClient();
        File saveIfHasFile = new File(_save_path);
        long save_file_modify = saveIfHasFile.lastModified();
        // A missing file has lastModified 0, so the header asks for anything newer than the epoch;
        // an existing file sends its own time, and a 304 reply, not being 2xx, leaves it
        // untouched.
        String modTime = HttpDate.format(new Date(save_file_modify));

        final Request request = new Request.Builder()
                .url(_url)
                .header("If-Modified-Since",modTime)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                latch.countDown();
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    latch.countDown();
                    return;
                }

                try {
                    FileOutputStream fos = new FileOutputStream(_save_path);
                    try {
                        // The whole body is read into memory and then written over the file in one
                        // call.
                        fos.write(response.body().bytes());
                    } finally {
                        fos.close();
                    }
                } finally {
                    latch.countDown();
                }
            }
        });
    }

    /**
     * Returns the social subfolder of the cache dir, creating it on first use.
     */
    public static String getSocialCacheDir(Context context) {
        String dir = context.getCacheDir()+"/social";
        new File(dir).mkdirs();
        return dir;
    }

    /**
     * Starts one download per entry in the social_links setting, saving each icon under the file
     * name guessed from its URL. It then blocks the calling thread for up to 1.5 seconds waiting
     * for the latch; downloads not finished by then carry on in the background.
     */
    public static void downloadSocialIcons(Context context) {
        String content_filepath = "";
        String social_links = Configs.sql.loadSetting("social_links");
        JSONArray social_links_json;
        try {
            social_links_json = new JSONArray(social_links);
            if(context != null) {
                CountDownLatch latch = new CountDownLatch(social_links_json.length());
                for(int i = 0;i<social_links_json.length();i++) {
                    JSONObject cur = social_links_json.getJSONObject(i);
                    String url = cur.getString("icon");
                    String fileName = URLUtil.guessFileName(url, null, null);
                    content_filepath = Utils.getSocialCacheDir(context) + "/" + fileName;
                    downloadFileAsync(url, content_filepath, latch);
                }
                try {
                    latch.await(1500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rescales a BitmapDrawable to the given dp size, e.g. 24dp at density 2 becomes 48px. A null
     * image returns null, and other drawable types fail the cast.
     */
    public static Drawable resizeDrawable(Context ctx, Drawable image, int newWidth_dp, int newHeight_dp) {
        if(image == null) {
            return null;
        }
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        int newWidth_px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newWidth_dp, ctx.getResources().getDisplayMetrics());
        int newHeight_px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newHeight_dp, ctx.getResources().getDisplayMetrics());
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, newWidth_px, newHeight_px, false);
        return new BitmapDrawable(ctx.getResources(), bitmapResized);
    }

    /**
     * Writes the numeric user id in base 26 with 'a' as the zero digit, most significant digit
     * first. For example, 27 gives "bb" and 26 gives "ba". A non-numeric, zero or negative id
     * gives "".
     */
    public static String getUserGiftCode() {
        int user_id_num = -1;
        String user_gift_code = "";
        try {
            user_id_num = Integer.parseInt(Configs.user_id);
        } catch(Exception ex) {
            // nothing is useful here
        }

        while(user_id_num > 0) {
            user_gift_code = ((char)((user_id_num%26)+'a')) + user_gift_code;
            user_id_num /= 26;
        }

        return user_gift_code;
    }

    /**
     * Sets Configs.USE_CHROME from the use_chrome setting, which defaults to "true". parseBoolean
     * is false for any value other than "true" (ignoring case), and if loading the setting throws
     * the flag stays true.
     */
    public static void fillUseChrome() {
        boolean use_chrome;
        try {
            use_chrome = Boolean.parseBoolean(Configs.sql.loadSetting("use_chrome","true"));
        } catch(Exception ex) {
            use_chrome = true;
        }
        Configs.USE_CHROME = use_chrome;
    }
}
