/*
 * Checks MainActivity's home screen and two note fragments. Slides fetched from the stub server
 * are saved as files and drawn, and a changed slide list replaces the drawn one. A forced update
 * blocks the enter button, and the stored charge and notes are shown with their colours. startMain
 * and shown idle the main looper, so fragment changes have run before each check.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import ir.selnerio.golestanapp.utils.Configs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTestBase {
    private MainActivity main;

    /** Starts MainActivity; 1001 waits until home shows the app status, unknown 9999 gets none. */
    private void startMain(final String id) throws Exception {
        storeUser(id, "a1b2c3d4e5f60718", "09121111111");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // For 1001 the wait lasts until the charge text equals Configs.last_charge_string, that
        // is, until the status answer has been applied; 9999 returns at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return id.equals("9999") || text(R.id.home_account_info_charge).getText().toString().equals(Configs.last_charge_string);
            }
        });
        shown();
    }

    private Object shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
    }

    /**
     * Counts real slides rather than the looping adapter's inflated count, and gives 0 while the
     * slider holder is hidden.
     */
    private int slides() {
        ViewPagerEx pager = (ViewPagerEx) main.findViewById(R.id.daimajia_slider_viewpager);
        return main.findViewById(R.id.slider_holder).getVisibility() != View.VISIBLE ? 0
                : ((InfinitePagerAdapter) pager.getAdapter()).getRealCount();
    }

    @Test
    public void slidesAreFetchedStoredDrawnAndTheirAppActionOpensItsScreen() throws Exception {
        startMain("1001");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return slides() == 3;
            }
        });
        // Each slide id from 1 to 3 must exist as a non-empty jpg under the sliders folder.
        for (int id = 1; id <= 3; id++)
            assertTrue(new File(main.getFilesDir(), "sliders/" + id + ".jpg").length() > 0);
        SliderLayout slider = (SliderLayout) main.findViewById(R.id.slider_holder);
        slider.setCurrentPosition(1, false); // the stand-in's order: alert, app://golestan, link
        slider.getCurrentSlider().getView().performClick();
        // Clicking that slide switches the frame to the servers list.
        assertTrue(shown() instanceof ServersListFragment);
    }

    @Test
    public void changedSlideListIsRedrawnNotAppended() throws Exception {
        File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "sliders");
        dir.mkdirs();
        // Slide 7 exists both as a file and in the stored list before start. After the fetch
        // exactly 3 slides show, where appending would give 4.
        new FileOutputStream(new File(dir, "7.jpg")).close(); // a stored slide the stand-in no longer lists
        Configs.sql.saveSetting("slider", "[{\"id\":7,\"action\":\"app://help\",\"order\":1}]");
        startMain("9999");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return slides() > 1;
            }
        });
        assertEquals(3, slides());
    }

    @Test
    public void forcedUpdateDialogBlocksTheEnterButton() throws Exception {
        startMain("1001");
        // Read at click time: while true the click leaves home in place and shows a dialog, and
        // once false it opens the servers list.
        Configs.sql.saveSetting("force_update", "true");
        main.findViewById(R.id.home_enter_golestan_btn).performClick();
        assertTrue(shown() instanceof HomeFragment);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Configs.sql.saveSetting("force_update", "false");
        main.findViewById(R.id.home_enter_golestan_btn).performClick();
        assertTrue(shown() instanceof ServersListFragment);
    }

    private TextView text(int id) {
        return (TextView) main.findViewById(id);
    }

    private void open(Fragment fragment) {
        main.getFragmentManager().beginTransaction().replace(R.id.main_activity_frame_layout, fragment).commit();
        shown();
    }

    @Test
    public void homeCreditsAndHelpShowTheStoredChargeAndNotes() throws Exception {
        // Zero remaining days should colour the charge text red, and an empty extra message hides
        // its view on home and credits alike.
        Configs.remaining_days = 0;
        Configs.last_charge_string = "charge";
        Configs.last_extra_message_string = "";
        // The note JSON uses single quotes. CREDITS holds one note with imp 1, which is drawn red,
        // and HELP holds one with imp 0.
        Configs.sql.saveSetting("notes", "{'CREDITS':[{'text':'c','imp':1}],'HELP':[{'text':'a\\\\nb','imp':0}]}");
        startMain("9999");
        assertEquals("charge", text(R.id.home_account_info_charge).getText().toString());
        assertEquals(0xFFFF0000, text(R.id.home_account_info_charge).getCurrentTextColor());
        assertEquals(View.GONE, text(R.id.home_account_info_extra_message).getVisibility());
        open(CreditsFragment.newInstance("", ""));
        assertEquals("charge", text(R.id.credits_charge_text).getText().toString());
        assertEquals(View.GONE, text(R.id.credits_extra_message_text).getVisibility());
        assertEquals(0xFFFF0000, text(R.id.note_text).getCurrentTextColor());
        open(HelpFragment.newInstance("", ""));
        // The Java literal gives two backslashes before n, JSON reads that as one backslash and n,
        // and the help screen shows a real line break.
        assertEquals("a\nb", text(R.id.note_text).getText().toString());
    }
}
