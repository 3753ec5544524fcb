/*
 * Base for tests of menu screens. setUser1001 can restart the StubServer with one field of user
 * 1001 changed. openFromMenu starts MainActivity, waits for the app status and then taps a menu
 * item. screen, row, text and count then read views of the shown fragment. openFromMenu sets main,
 * which screen and row depend on, and row drains the main looper after scrolling so the row's
 * holder exists.
 */
package ir.selnerio.golestanapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Helpers for the screens of MainActivity's menu. */
abstract class MenuScreens extends AppTestBase {
    /**
     * Set by openFromMenu; screen and row read the fragment through it.
     */
    protected MainActivity main;

    /** Restarts the stand-in with user 1001's key set to value. */
    protected void setUser1001(String key, Object value) throws Exception {
        // The shared data file is read afresh, and its first users entry (user 1001) gets the key
        // changed before the file is written to a temp copy.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/stubserver/data.json")), "UTF-8"));
        data.getJSONArray("users").getJSONObject(0).put(key, value);
        File f = File.createTempFile("data", ".json");
        Files.write(f.toPath(), data.toString().getBytes("UTF-8"));
        // The old server is stopped before the new one starts on the edited copy, using the secret
        // StubServer.secretFor derives from the app signature.
        server.stop();
        server = StubServer.start(StubServer.secretFor(Utils.getAppSignature(RuntimeEnvironment.getApplication())), f.getPath());
        f.delete();
        // Later app requests go to the new server's URL.
        Configs.service_url = server.serviceUrl();
    }

    /** Starts MainActivity for user 1001, waits for the app status, then taps the menu item. */
    protected void openFromMenu(int itemId) throws Exception {
        storeUser("1001", "a1b2c3d4e5f60718", "09121111111");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Configs.last_charge_string being set marks that the app status has arrived, so
                // the tap comes after the menu is set up.
                return Configs.last_charge_string != null;
            }
        });
        shadowOf(main).clickMenuItem(itemId);
        // The tap's fragment transaction runs only once the looper is drained.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected View screen() {
        return main.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout).getView();
    }

    protected View row(int listId, int position) {
        RecyclerView list = (RecyclerView) screen().findViewById(listId);
        // Scrolling and then draining lays out the row, so findViewHolderForAdapterPosition
        // returns a holder even for a position first off screen.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** How many views under v have that id and text. */
    protected static int count(View v, int id, String text) {
        // v counts itself when its id matches and its text equals; any view with that id must be a
        // TextView or the cast throws. Children of a ViewGroup are then added recursively, so a
        // layout holding two matching labels yields 2.
        int n = v.getId() == id && ((TextView) v).getText().toString().equals(text) ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            n += count(((ViewGroup) v).getChildAt(i), id, text);
        return n;
    }
}
