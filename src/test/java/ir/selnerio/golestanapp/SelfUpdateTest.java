/*
 * Checks MainActivity's forced self-update path. startOldVersion empties FileProvider's static
 * cache, lowers the installed versionCode to 170, stores a user and an update link in settings,
 * and launches the activity, which then downloads that link. Each test waits for a toast as the
 * sign that the download has ended, then checks whether an install intent was started.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.FileProvider;

import ir.selnerio.golestanapp.utils.Configs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SelfUpdateTest extends AppTestBase {

    /** MainActivity of an older version (170, the stand-in has 171) with this update link stored. */
    private MainActivity startOldVersion(String user, String link) throws Exception {
        // FileProvider keeps the first test's external cache dir in a static cache; each test has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field of the support FileProvider, so reflection is used to
        // reach and empty it before each launch.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("ir.selnerio.golestanapp").versionCode = 170;
        storeUser(user, "a1b2c3d4e5f60718", "09121111111");
        Configs.sql.saveSetting("force_update_link", link);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Polls until any toast has appeared; both the success and the failure paths show one, so the
     * results can be checked once this returns.
     */
    private static void waitForToast() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
    }

    @Test
    public void newerVersionIsDownloadedAndItsInstallStarted() throws Exception {
        // firstRun holds a version and a timestamp; after the update it must start with 171_
        // followed by a date beginning with 2, so the stored version is moved on.
        Configs.sql.saveSetting("firstRun", "170_2020-01-01 00:00:00");
        MainActivity main = startOldVersion("1001", server.baseUrl() + "/update.apk");
        waitForToast();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer as a content URI under the provider's updates path,
        // while the file itself is written to the external cache dir.
        assertEquals("content://ir.selnerio.golestanapp.provider/updates/GolestanApp.apk", install.getDataString());
        assertTrue(new File(main.getExternalCacheDir(), "GolestanApp.apk").length() > 0);
        assertTrue(Configs.sql.loadSetting("firstRun").startsWith("171_2"));
    }

    @Test
    public void failedDownloadShowsItsErrorToast() throws Exception {
        // unknown user 9999 gets no app status, which would store the stand-in's link
        MainActivity main = startOldVersion("9999", server.baseUrl() + "/missing.apk");
        waitForToast();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("خطا در دریافت نسخه جدید"));
        // A failed download starts no install activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
