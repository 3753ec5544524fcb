/*
 * Covers what MainActivity does at launch. Without a stored user, it starts LoginActivity and
 * finishes itself, and the login screen shows its SMS box and fetches its help-button settings.
 * With a user, it shows HomeFragment, starts NotificationService and fills the account info from
 * stored values and the status request. Several checks poll with waitFor because fragment views
 * and server calls complete after setup returns.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ir.selnerio.golestanapp.login.LoginActivity;
import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.NotificationService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void withoutUserMainOpensSmsLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The next started activity is the SMS login, and main finishes itself so it is not left
        // behind it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.kabootar_send_sms_box).getVisibility());
        assertNotNull(login.findViewById(R.id.input_login_cell));
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        // the settings the login screen draws its help buttons from come before any login
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Configs.sql.loadSetting("prelogin_help_buttons_json") != null;
            }
        });
    }

    @Test
    public void withUserMainShowsHomeWithCellAndVersion() throws Exception {
        // The stored cell number is shown on the home screen once the fragment's view has been
        // inflated.
        storeUser("1001", "r1001", "09120000001");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout) instanceof HomeFragment);
        // NotificationService is started as a service, not as an activity.
        assertEquals(NotificationService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.home_account_info_cell) != null;
            }
        });
        assertEquals("09120000001", ((TextView) main.findViewById(R.id.home_account_info_cell)).getText().toString());
        // The version label shows the full version string with its -golestanapp suffix.
        assertEquals("3.3.1-golestanapp", ((TextView) main.findViewById(R.id.home_account_info_version)).getText().toString());
    }

    @Test
    public void startUpStoresStatusAndHomeShowsCharge() throws Exception {
        // Giving user 1001 thirty days of credit makes the status request report PREMIUM with 30
        // remaining days.
        server.giveCredit(1001, 30);
        storeUser("1001", "a1b2c3d4e5f60718", "09121111111");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView charge = (TextView) main.findViewById(R.id.home_account_info_charge);
                // Waiting for both the config value and a matching label means the home view has
                // been refreshed after the status arrived, not just the config set.
                return Configs.last_charge_string != null && charge != null
                        && charge.getText().toString().equals(Configs.last_charge_string);
            }
        });
        assertEquals(server.user(1001).getString("charge"), Configs.last_charge_string);
        assertEquals(Integer.valueOf(30), Configs.remaining_days);
        assertEquals("PREMIUM", Configs.charge_type);
        assertNotNull(Configs.sql.loadSetting("notes"));
        // The same status call stores notes and a force_update flag of "false" in settings.
        assertEquals("false", Configs.sql.loadSetting("force_update"));
        assertTrue(server.requests().contains("AppV/getAppStatus"));
    }
}
