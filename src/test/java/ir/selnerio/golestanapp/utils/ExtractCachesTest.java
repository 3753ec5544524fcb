/*
 * Checks that Utils.extractCaches unpacks every file of cache.dat into files/static_cache, even
 * when a directory entry comes after a file that lies in it.
 */
package ir.selnerio.golestanapp.utils;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtractCachesTest {

    @Test
    public void folderListedAfterAFileInItStopsNothing() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(ctx.getCacheDir(), "cache.dat")));
        // The folder entry follows a file already written into it, and b.js comes after both, so
        // finding b.js shows that extraction went on.
        for (String name : new String[]{"css/a.css", "css/", "b.js"}) {
            zip.putNextEntry(new ZipEntry(name));
            zip.closeEntry();
        }
        zip.close();
        Utils.extractCaches(ctx);
        assertTrue(new File(ctx.getFilesDir(), "static_cache/css/a.css").isFile());
        assertTrue(new File(ctx.getFilesDir(), "static_cache/b.js").isFile());
    }
}
