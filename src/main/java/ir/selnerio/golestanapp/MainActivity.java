package ir.selnerio.golestanapp;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import ir.selnerio.golestanapp.login.LoginActivity;
import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.NotificationService;
import ir.selnerio.golestanapp.utils.SQLiteHandler;
import ir.selnerio.golestanapp.utils.Utils;
import ir.selnerio.golestanapp.utils.WebService;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher activity. Sends users who are not logged in to LoginActivity; otherwise shows
 * HomeFragment (or the screen an intent extra "target" names) and refreshes the app status from
 * the server in the background.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Unread counts from getAppStatus, shown next to the news items of the options menu. The news
     * lists reset them to 0 and call supportInvalidateOptionsMenu.
     */
    public int unread_blogs_count, unread_univ_blogs_count;

    // Titles of the two news items as inflated, so the counts are never appended twice.
    private CharSequence news_title, univ_news_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Configs.sql == null) {
            Configs.sql = new SQLiteHandler(this);
        }
        // Kabootar saves the login under these two settings.
        Configs.user_id = Configs.sql.loadSetting("userId");
        Configs.user_rand = Configs.sql.loadSetting("userRand");
        Utils.fillUseChrome();

        // Set before the status request, whose error snackbar looks up this layout from its thread.
        setContentView(R.layout.activity_main);

        // The login screen shows settings from this answer too (help and social buttons).
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestAppStatus();
            }
        }).start();

        if (Configs.user_id == null || Configs.user_id.length() == 0) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // Polls news and ticket replies for the notifications.
        startService(new Intent(this, NotificationService.class));

        // After a re-creation the FragmentManager restores the screens by itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.main_activity_frame_layout, HomeFragment.newInstance("", ""))
                    .commit();

            // Notifications open a screen through the "target" extra; it goes above Home, so
            // Back returns there.
            String target = getIntent().getStringExtra("target");
            if ("news_list".equals(target)) {
                openFragment(NewsListFragment.newInstance("", ""));
            } else if ("support".equals(target)) {
                openFragment(SupportFragment.newInstance("", ""));
            }
        }

        Utils.handleAutoUpdate(this);
        Utils.updateTransTable(this);
        Utils.logUserForCrashlytics();
    }

    /**
     * Asks AppV/getAppStatus, stores its settings and caches the social icons they name, sets the
     * charge and unread counts, then refreshes the menu and the home screen on the UI thread. Runs
     * on a background thread.
     */
    private void requestAppStatus() {
        JSONObject data = new JSONObject();
        try {
            data.put("app_id", Configs.user_id);
            data.put("rand", Configs.user_rand);
            data.put("last_news_id", Configs.sql.loadSetting("last_news_id", "0"));
            data.put("last_univ_news_id", Configs.sql.loadSetting("last_univ_news_id", "0"));
        } catch (JSONException e) {
            // shouldn't happen at all
        }

        try {
            String result = WebService.sendRequest(this, "AppV", "getAppStatus", data);
            JSONObject res = new JSONObject(result);
            if (!res.getString("status").equals("success"))
                return;

            if (res.has("settings")) {
                JSONObject settings = res.getJSONObject("settings");
                for (Iterator<String> iter = settings.keys(); iter.hasNext(); ) {
                    String name = iter.next();
                    Configs.sql.saveSetting(name, settings.get(name).toString());
                }
            }
            Utils.downloadSocialIcons(this);

            // remaining_days is set before the charge text, since HomeFragment reads it whenever
            // the charge text is not null.
            Configs.remaining_days = res.getInt("remaining_days");
            Configs.last_charge_string = res.getString("charge");
            Configs.last_extra_message_string = res.isNull("extra_message") ? "" : res.getString("extra_message");
            Configs.charge_type = res.optString("charge_type", "");
            unread_blogs_count = res.optInt("unread_blogs", 0);
            unread_univ_blogs_count = res.optInt("unread_univ_blogs", 0);
        } catch (Exception e) {
            // No answer, a malformed one, or one without the account part (an install not logged
            // in gets the settings alone): the current screen stays.
            e.printStackTrace();
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                supportInvalidateOptionsMenu();

                // HomeFragment shows the charge only when its view is created, so a visible home
                // screen is replaced by a new one that shows the new values.
                FragmentManager fragmentManager = getFragmentManager();
                Fragment current = fragmentManager.findFragmentById(R.id.main_activity_frame_layout);
                if (current instanceof HomeFragment && current.isAdded()) {
                    try {
                        fragmentManager.beginTransaction().replace(R.id.main_activity_frame_layout, HomeFragment.newInstance("", "")).commit();
                    } catch (IllegalStateException e) {
                        // FragmentManager has already saved its state
                    }
                }
            }
        });
    }

    /**
     * Shows a fragment in main_activity_frame_layout with the card-flip animations, on the back
     * stack, as the other screens open theirs.
     */
    private void openFragment(Fragment frag) {
        FragmentTransaction frag_transaction = getFragmentManager().beginTransaction();
        frag_transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
        frag_transaction.replace(R.id.main_activity_frame_layout, frag).addToBackStack(null);
        frag_transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        news_title = menu.findItem(R.id.menu_news).getTitle();
        univ_news_title = menu.findItem(R.id.menu_univ_news).getTitle();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem news = menu.findItem(R.id.menu_news);
        if (news != null && news_title != null)
            news.setTitle(unread_blogs_count > 0 ? news_title + " (" + unread_blogs_count + ")" : news_title);
        MenuItem univ_news = menu.findItem(R.id.menu_univ_news);
        if (univ_news != null && univ_news_title != null)
            univ_news.setTitle(unread_univ_blogs_count > 0 ? univ_news_title + " (" + unread_univ_blogs_count + ")" : univ_news_title);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_news) {
            openFragment(NewsListFragment.newInstance("", ""));
        } else if (id == R.id.menu_univ_news) {
            openFragment(UnivNewsListFragment.newInstance("", ""));
        } else if (id == R.id.menu_files) {
            openFragment(FilesFragment.newInstance("", ""));
        } else if (id == R.id.menu_gifts) {
            openFragment(GiftFragment.newInstance("", ""));
        } else if (id == R.id.menu_support) {
            openFragment(SupportFragment.newInstance("", ""));
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.menu_saved_password) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("type", "save");
            startActivity(intent);
        } else if (id == R.id.menu_rate) {
            Utils.rateApplication(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
