package ir.selnerio.golestanapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.SQLiteHandler;
import ir.selnerio.golestanapp.utils.Utils;
import ir.selnerio.golestanapp.utils.WebService;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Starts the server stand-in for each test, points the app at it and clears the app's static
 * state, which outlives a test inside Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(StubServer.secretFor(Utils.getAppSignature(RuntimeEnvironment.getApplication())));
        Configs.service_url = server.serviceUrl();
        Configs.sql = new SQLiteHandler(RuntimeEnvironment.getApplication());
        Configs.user_id = null;
        Configs.user_rand = null;
        Configs.remaining_days = null;
        Configs.last_charge_string = null;
        Configs.last_extra_message_string = null;
        Configs.charge_type = null;
        Configs.translationTable = null;
        Configs.USE_CHROME = true;
    }

    /**
     * Lets the app's web service calls still running end first: one refused by a stopped stand-in
     * shows the no-internet snackbar, which Robolectric would then lay out in the next test.
     */
    @After
    public void stopServer() throws Exception {
        Field f = WebService.class.getDeclaredField("client");
        f.setAccessible(true);
        OkHttpClient client = (OkHttpClient) f.get(null);
        for (int quiet = 0, tries = 0; client != null && quiet < 5 && tries < 150; tries++) {
            quiet = client.dispatcher().runningCallsCount() == 0 ? quiet + 1 : 0;
            Thread.sleep(20);
        }
        server.stop();
    }

    /** Stores a logged-in user as the SMS login does. */
    protected void storeUser(String id, String rand, String cell) {
        Configs.sql.saveSetting("userId", id);
        Configs.sql.saveSetting("userRand", rand);
        Configs.sql.saveSetting("UserCell", cell);
    }

    /** Waits until the stand-in has received the n-th call of name ("module/request"). */
    protected void waitForRequests(final String name, final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Collections.frequency(server.requests(), name) == n;
            }
        });
    }

    /** Runs the main looper until the condition holds; background requests finish meanwhile. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }
}
