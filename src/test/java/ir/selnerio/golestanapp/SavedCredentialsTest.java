/*
 * Drives the settings screen opened with the "save" type. It seeds the default shared preferences
 * and a stored notes setting, builds SettingsActivity, checks the preference summaries, then edits
 * and clears the credentials through their dialogs. tapAndConfirm is the shared step, and it reads
 * its view and preferences from the field f, so f must be set before it is called.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.ListView;

import ir.selnerio.golestanapp.utils.Configs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SavedCredentialsTest extends AppTestBase {
    private PreferenceFragment f;

    /** Taps the preference's row, then the dialog's positive button. */
    private void tapAndConfirm(String key) {
        // The row is found by comparing each list item with the Preference object for the key by
        // identity, and the click is performed at that position.
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == f.findPreference(key))
                list.performItemClick(null, i, i);
        // Idling the main looper runs the work the click posted, so the preference's dialog exists
        // before ShadowDialog is asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        if (f.findPreference(key) instanceof EditTextPreference)
            ((EditTextPreference) f.findPreference(key)).getEditText().setText("97111222");
        // The latest dialog may be a framework AlertDialog or a support one, so both casts are
        // handled to reach button -1, the positive button in both APIs.
        Object d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(-1)
                : ((android.support.v7.app.AlertDialog) d).getButton(-1)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedCredentialsAreShownEditedAndCleared() throws Exception {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // save_pass starts false so that the later assertion shows that confirming a new username
        // turns it on.
        sp.edit().putString("saved_username", "96123456").putString("saved_password", "golestan-1")
                .putBoolean("save_pass", false).commit();
        // The Java escapes leave the JSON text one\\ntwo, which parses to "one", a literal
        // backslash-n and "two"; the summary check below shows the screen turns that two-character
        // sequence into a real line break.
        Configs.sql.saveSetting("notes", "{\"SAVE\":[{\"text\":\"one\\\\ntwo\",\"imp\":1}]}");
        SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("type", "save")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        f = (PreferenceFragment) act.getFragmentManager().findFragmentById(R.id.settings_container);
        assertEquals("96123456", f.findPreference("saved_username").getSummary());
        // The password "golestan-1" has ten characters but is shown as eight asterisks, so the
        // mask does not reveal its length.
        assertEquals("********", f.findPreference("saved_password").getSummary());
        assertEquals("one\ntwo", ((PreferenceGroup) f.findPreference("Golestan")).getPreference(0).getSummary());

        // Typing 97111222 into the username dialog and confirming both stores the new value and
        // sets save_pass to true.
        tapAndConfirm("saved_username");
        assertEquals("97111222", sp.getString("saved_username", null));
        assertTrue(sp.getBoolean("save_pass", false));

        // Confirming the clear row removes both keys rather than blanking them, and the password
        // summary falls back to "---".
        tapAndConfirm("clear_credentials");
        assertFalse(sp.contains("saved_username") || sp.contains("saved_password"));
        assertEquals("---", f.findPreference("saved_password").getSummary());
    }
}
