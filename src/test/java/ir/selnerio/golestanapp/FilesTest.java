/*
 * Drives the files screen, opened from the main menu, over the app's files folder. Each file gets
 * a row with its Persian-calendar modification time and an icon chosen by extension. Tapping a row
 * hands a content URI to a chooser, and deleting after confirmation removes both the file and its
 * row. It also checks the single info row for an empty folder and the permission warning shown
 * when the folder can't be read.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.icu.util.TimeZone;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;

import ir.selnerio.golestanapp.utils.Utils;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class FilesTest extends MenuScreens {
    /**
     * Captured when the test instance is made, before any test changes the default, and put back
     * after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private ListView list() {
        return (ListView) screen().findViewById(R.id.lst_files);
    }

    /**
     * Has no stop condition, so the name must be on a visible row.
     */
    private View row(String name) {
        for (int i = 0; ; i++)
            if (text(list().getChildAt(i), R.id.file_name).equals(name))
                return list().getChildAt(i);
    }

    /**
     * Reads the drawable resource id that Robolectric recorded for the row's icon.
     */
    private int icon(String name) {
        return shadowOf(((ImageView) row(name).findViewById(R.id.file_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void filesListedWithPersianDateOpenedAndDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // UTC keeps the shown time equal to the stored UTC modification time, whatever the host
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        File dir = Utils.getFilesDir();
        File pdf = new File(dir, "Report.PDF");
        // The names cover an upper-case extension, a double extension and no extension, for the
        // icon checks below.
        assertTrue(pdf.createNewFile() && new File(dir, "a.tar.zip").createNewFile() && new File(dir, "notes").createNewFile());
        assertTrue(pdf.setLastModified(1727000430000L)); // 2024-09-22 10:20:30 UTC
        openFromMenu(R.id.menu_files);

        assertEquals(3, list().getChildCount());
        assertEquals(1, ((ViewGroup) screen().findViewById(R.id.files_notes_holder)).getChildCount());
        assertEquals("1403/07/01-10:20:30", text(row("Report.PDF"), R.id.file_date));
        assertEquals(R.drawable.ic_pdf, icon("Report.PDF"));
        // The last extension decides, and matching ignores case, as the PDF row shows.
        assertEquals(R.drawable.ic_zip, icon("a.tar.zip"));
        assertEquals(R.drawable.ic_other, icon("notes"));

        ((SwipeLayout) row("Report.PDF")).getSurfaceView().performClick();
        // The started activity is a chooser, and the view intent sits in its EXTRA_INTENT.
        Intent open = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://ir.selnerio.golestanapp.provider/golestan_files/Report.PDF", open.getData().toString());
        // The flags equal exactly the read grant, so no write grant is given.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, open.getFlags());

        // Delete asks for confirmation first; only the positive button removes the file and its
        // row.
        row("notes").findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(dir, "notes").exists());
        assertEquals(2, list().getChildCount());
    }

    @Test
    public void emptyFolderAndNoPermissionStates() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openFromMenu(R.id.menu_files);
        // An empty folder still yields one list row, which holds the info message.
        assertEquals(1, list().getCount());
        assertEquals("فایلی یافت نشد...", text(list().getChildAt(0), R.id.inf_layout_text));

        File dir = Utils.getFilesDir();
        assertTrue(dir.delete() && dir.createNewFile()); // a file where the folder was: unreadable
        shadowOf(main).clickMenuItem(R.id.menu_files);
        idle();
        assertEquals(View.GONE, list().getVisibility());
        View warning = screen().findViewById(R.id.no_permission_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // The warning is clickable and asks for write access to external storage with request code
        // 2.
        warning.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
    }
}
