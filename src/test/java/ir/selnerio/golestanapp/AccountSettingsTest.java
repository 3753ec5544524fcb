/*
 * Checks the account settings screen, reached from the main menu's settings item, against the stub
 * server. The name and cell fields stay disabled until the account answer arrives, an edited name
 * reaches the server's user record, an empty name is refused before any request, and a login whose
 * rand the server rejects ends in a toast. Each test calls open first, because pref and editName
 * read the fragment it stores.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AccountSettingsTest extends AppTestBase {
    private PreferenceFragment settings;

    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    /**
     * Stores a login, taps settings on a fresh MainActivity, then builds SettingsActivity from the
     * intent that tap started and keeps its preference fragment.
     */
    private void open(String rand) {
        storeUser("1001", rand, "09121111111");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        settings = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get().getFragmentManager().findFragmentById(R.id.settings_container);
    }

    private void waitFor(final String what, final String key) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Joining with an empty string turns a null summary into the text "null", so the
                // check fails instead of throwing.
                return what.equals("" + pref(key).getSummary());
            }
        });
    }

    /** Types a name into the preference's dialog and presses OK. */
    private void editName(String name) {
        // Clicking the list row whose item is this preference opens its edit dialog, which
        // getEditText and getDialog reach afterwards.
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        EditTextPreference p = (EditTextPreference) pref("user_fullname");
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == p)
                list.performItemClick(null, i, i);
        p.getEditText().setText(name);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void accountInfoLoadsAndNameIsUpdated() throws Exception {
        // While the test holds the server's monitor no answer can arrive, so the disabled state is
        // seen before any account data.
        synchronized (server) { // the stand-in answers once this is released
            open("a1b2c3d4e5f60718");
            assertFalse(pref("user_fullname").isEnabled() || pref("user_cell").isEnabled());
        }
        assertEquals("1001", "" + pref("user_id").getSummary());
        assertEquals("3.3.1-golestanapp", "" + pref("app_version").getSummary());
        // The cell summary ends with a space, and so does the name summary below, hence two spaces
        // before the enabled flags.
        waitFor("09121111111 ", "user_cell");
        assertEquals("کاربر نمونه  true true", pref("user_fullname").getSummary() + " " + pref("user_fullname").isEnabled()
                + " " + pref("user_cell").isEnabled());
        editName("علی رضایی");
        waitFor("علی رضایی", "user_fullname");
        assertEquals("علی رضایی", server.user(1001).getString("fullname"));
    }

    @Test
    public void emptyNameIsRefusedAndFailedAnswerToasts() throws Exception {
        open("a1b2c3d4e5f60718");
        waitFor("09121111111 ", "user_cell");
        // An empty name brings a red snackbar and leaves the stored text unchanged, and no update
        // call appears in the server's log.
        editName("");
        ShadowLooper.idleMainLooper();
        TextView bar = (TextView) settings.getActivity().findViewById(R.id.snackbar_text);
        assertEquals("نام و نام خانوادگی نادرست است.", "" + bar.getText());
        assertEquals(Color.RED, bar.getCurrentTextColor());
        assertEquals("کاربر نمونه", ((EditTextPreference) pref("user_fullname")).getText());
        assertFalse(server.requests().contains("AppV/updateUserInfo"));

        // The server rejects this rand, and the answer comes on a background call, so the test
        // polls for the toast.
        open("bad-rand");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("ورود به گلستان:\nخطا در دریافت اطلاعات حساب", ShadowToast.getTextOfLatestToast());
        assertFalse(pref("user_fullname").isEnabled());
    }
}
