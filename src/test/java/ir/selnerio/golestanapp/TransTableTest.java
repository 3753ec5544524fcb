/*
 * Checks how the translation table is fetched when MainActivity starts. startMainUntilLogged
 * launches the activity for user 1001 and waits until the PageTrans log tag holds the given number
 * of entries and a stored table exists. The count adds up over the launches in one test. The tests
 * expect the table to be stored encrypted, decrypted into Configs and left alone when unchanged,
 * and no table when the server signs with another secret.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ir.selnerio.golestanapp.utils.Configs;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

public class TransTableTest extends AppTestBase {

    private void startMainUntilLogged(final int logs) throws Exception {
        storeUser("1001", "a1b2c3d4e5f60718", "09121111111");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowLog.getLogsForTag("PageTrans").size() == logs && Configs.sql.loadSetting("translation_table") != null;
            }
        });
    }

    @Test
    public void tableIsStoredEncryptedAndDecryptedThenLeftAloneWhenUnchanged() throws Exception {
        startMainUntilLogged(1);
        JSONObject table = new JSONObject(Configs.translationTable);
        assertEquals("chrome", table.getJSONObject("CONSTANTS").getString("BROWSER"));
        assertTrue(table.getJSONObject("PAGES").has("LoginPage\\.htm"));
        String stored = Configs.sql.loadSetting("translation_table");
        // The stored value contains "::" and not the plain PAGES key, so it is not the JSON
        // itself.
        assertTrue(stored.contains("::") && !stored.contains("PAGES"));

        Configs.translationTable = null;
        startMainUntilLogged(2);
        // The second start logs "Already up-to-date", does not decrypt into Configs and does not
        // rewrite the stored value.
        assertEquals("Already up-to-date", ShadowLog.getLogsForTag("PageTrans").get(1).msg);
        assertNull(Configs.translationTable);
        assertEquals(stored, Configs.sql.loadSetting("translation_table"));
    }

    @Test
    public void tableSignedWithAnotherSecretGivesNoTable() throws Exception {
        server.stop();
        // The server restarts with a secret derived from another signature, and its table then
        // leaves Configs.translationTable null.
        server = StubServer.start(StubServer.secretFor("another signature"));
        Configs.service_url = server.serviceUrl();
        startMainUntilLogged(1);
        assertNull(Configs.translationTable);
    }
}
