/*
 * Exercises the home screen's server chooser, in both its spinner and its auto-complete forms,
 * from a choice through the confirmation dialog to the session intent. enter launches MainActivity
 * on the first call only, then goes back to home and taps the enter button on every call. shows
 * polls the chooser's adapter for a row count, type filters the auto-complete, click presses the
 * open button and returns the dialog's message, and yes confirms and waits for the outcome. main
 * is shared by all of these helpers.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class ServersListTest extends AppTestBase {
    private MainActivity main;

    /**
     * id picks the chooser: R.id.servers_list_ac stores useAutoComplete as true, and any other id
     * stores it as false. The setting is written only on the first call in a test, after status
     * and table have loaded. count is the number of rows the adapter must reach.
     */
    private void enter(int id, int count) throws Exception {
        if (main == null) {
            storeUser("1001", "a1b2c3d4e5f60718", "09121111111");
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(new Callable<Boolean>() {
                public Boolean call() { return Configs.remaining_days != null && Configs.translationTable != null; }
            });
            Configs.sql.saveSetting("useAutoComplete", Boolean.toString(id == R.id.servers_list_ac));
        }
        // Popping the back stack returns to the home fragment, so the enter button can be tapped
        // again; on the first call there is nothing to pop.
        main.getFragmentManager().popBackStackImmediate();
        main.findViewById(R.id.home_enter_golestan_btn).performClick();
        shows(id, count);
    }

    private void shows(final int id, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Object v = main.findViewById(id);
                // A spinner exposes its adapter through AbsSpinner; any other non-null view is
                // treated as the auto-complete field, and an absent view counts as not ready yet.
                Adapter a = v instanceof AbsSpinner ? ((AbsSpinner) v).getAdapter() : v == null ? null : ((AutoCompleteTextView) v).getAdapter();
                return a != null && a.getCount() == count;
            }
        });
    }

    private void type(String text, int count) throws Exception {
        ((TextView) main.findViewById(R.id.servers_list_ac)).setText(text);
        shows(R.id.servers_list_ac, count);
    }

    private String click() {
        main.findViewById(R.id.btn_open_server_remote).performClick();
        // Idling runs the click's posted work, so the dialog it opens is the latest one when its
        // message is read.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog();
    }

    private static String dialog() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Intent yes() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // The wait ends when an activity has started or when a dialog other than a
                // ProgressDialog is showing. In the second case yes returns null from
                // getNextStartedActivity.
                return shadowOf(main).peekNextStartedActivity() != null || d.isShowing() && !(d instanceof ProgressDialog);
            }
        });
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void filteredChoiceStartsSessionWithBestServerAndIsRestoredFromCache() throws Exception {
        server.giveCredit(1001, 30);
        enter(R.id.servers_list_ac, 3);
        // Filtering with this name leaves one row, which becomes the choice used by the open
        // button.
        type("شریف", 1);
        assertTrue(click().startsWith("آیا از ورود"));
        Intent i = yes();
        assertEquals(server.baseUrl() + "/portal/2/LoginPage.htm", i.getDataString());
        // The auto-complete route passes sid 2 and vpn true along with the portal URL.
        assertEquals(2, i.getIntExtra("sid", -1));
        assertTrue(i.getBooleanExtra("vpn", false));

        // With the service URL pointing at a path the server does not serve, the list still fills
        // to three rows, so it comes from stored data.
        Configs.service_url = server.baseUrl() + "/gone";
        enter(R.id.servers_list_ac, 3);
        assertTrue(click().startsWith("آیا از ورود"));
    }

    @Test
    public void spinnerChoiceStartsSessionWithListUrlAndIsRestored() throws Exception {
        server.giveCredit(1001, 30);
        enter(R.id.servers_list, 4);
        // Clicking before anything is chosen gives the message asking for a choice from the list.
        assertTrue(click().contains("از لیست بالا"));
        ((AbsSpinner) main.findViewById(R.id.servers_list)).setSelection(2);
        // While maintenance_break is true, click shows maintenance_break_text as the whole
        // message.
        Configs.sql.saveSetting("maintenance_break", "true");
        Configs.sql.saveSetting("maintenance_break_text", "break");
        assertEquals("break", click());
        Configs.sql.saveSetting("maintenance_break", "false");
        click();
        Intent i = yes();
        assertEquals(server.baseUrl() + "/portal/2/LoginPage.htm", i.getDataString());
        // The spinner route opens the list's URL and adds no sid extra.
        assertFalse(i.hasExtra("sid"));

        enter(R.id.servers_list, 4);
        // Entering again restores the spinner position chosen before the session started.
        assertEquals(2, ((AbsSpinner) main.findViewById(R.id.servers_list)).getSelectedItemPosition());
    }

    @Test
    public void refusalsComeInTheCodesOrder() throws Exception {
        File data = File.createTempFile("data", ".json");
        // The server data is copied with maintenance_break set to true, and the server is
        // restarted on that copy with the secret derived from the app signature. Each refusal then
        // shows only once the checks before it pass, ending with the maintenance message.
        Files.write(data.toPath(), new String(Files.readAllBytes(Paths.get("stubs/stubserver/data.json")), "UTF-8")
                .replace("\"maintenance_break\": \"false\"", "\"maintenance_break\": \"true\"").getBytes("UTF-8"));
        server.stop();
        server = StubServer.start(StubServer.secretFor(Utils.getAppSignature(RuntimeEnvironment.getApplication())), data.getPath());
        data.delete();
        // service_url is pointed at the restarted server, which listens at its own address.
        Configs.service_url = server.serviceUrl();
        server.giveCredit(1001, 30);
        enter(R.id.servers_list_ac, 3);
        assertTrue(click().contains("از لیست بالا"));
        type("تهران", 1);
        // Clearing the search brings back all three rows and drops the choice, so the first
        // refusal returns.
        main.findViewById(R.id.clear_search_btn).performClick();
        shows(R.id.servers_list_ac, 3);
        assertTrue(click().contains("از لیست بالا"));

        type("تهران", 1);
        // With no table in memory and a stored value present, click gives the table-loading
        // refusal and starts a reload, which the wait lets finish.
        Configs.translationTable = null;
        Configs.sql.saveSetting("translation_table", "old");
        assertTrue(click().contains("بارگذاری"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return Configs.translationTable != null; }
        });
        // Null remaining_days gives the connection refusal; setting it back to 30 lets the later
        // checks run.
        Configs.remaining_days = null;
        assertTrue(click().contains("ارتباط"));
        Configs.remaining_days = 30;
        type("مشهد", 1);
        // This university is refused on its own, ahead of the charge-type check.
        assertTrue(click().contains("این دانشگاه"));
        type("تهران", 1);
        // A GIFT charge type makes click show the non_premium_warning text, and confirming it
        // leads only to the maintenance message seeded in the data file.
        Configs.charge_type = "GIFT";
        assertEquals(Configs.sql.loadSetting("non_premium_warning"), click());
        yes();
        assertEquals(Configs.sql.loadSetting("maintenance_break_text"), dialog());
    }

    @Test
    public void accountWithoutCreditIsRefusedAndOfferedCreditsWithoutAskingTheServer() throws Exception {
        enter(R.id.servers_list_ac, 3);
        type("تهران", 1);
        // Without credit, the refusal offers a charge, and no getBestServer request is made.
        assertTrue(click().contains("شارژ"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout) instanceof CreditsFragment);
        assertFalse(server.requests().contains("AppV/getBestServer"));

        // Two pops go from the credits screen back past the chooser to the home screen.
        main.getFragmentManager().popBackStackImmediate();
        main.getFragmentManager().popBackStackImmediate();
        TextView charge = main.findViewById(R.id.home_account_info_charge);
        assertEquals(server.user(1001).getString("charge"), charge.getText().toString());
        // The charge label is drawn in opaque red, 0xFFFF0000, for this account without credit.
        assertEquals(0xFFFF0000, charge.getCurrentTextColor());
    }
}
