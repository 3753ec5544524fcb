/*
 * Drives the app under Robolectric with native graphics. A local server is started with a secret
 * derived from the app signature, and Configs.service_url is pointed at it before MainActivity is
 * built. If MainActivity started another activity, for example LoginActivity when no user id is
 * saved, that activity is built from the same intent and becomes the screen inspected. After the
 * main looper has been drained repeatedly, the visible texts of the view tree are printed and the
 * decor view is drawn into a bitmap. The server is stopped in the finally block even if a step
 * throws.
 */
package ir.selnerio.golestanapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start (not a test): starts the server stand-ins, points the app's service URL at them,
 * launches MainActivity under Robolectric, prints the texts of the screen it reaches and saves a
 * PNG of it as target/screen.png. Run with `mvn -B -Pstart test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(StubServer.secretFor(Utils.getAppSignature(RuntimeEnvironment.getApplication())));
        // This is set before any activity is built, because the status request that
        // MainActivity.onCreate starts on its own thread reads the service URL.
        Configs.service_url = server.serviceUrl();
        try {
            Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
            // getNextStartedActivity only records the intent and does not launch it, so the next
            // activity is built by hand from the component class name. Only one such hop is
            // followed.
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null)
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // let the start-up requests answer
            for (int i = 0; i < 50; i++) {
                // The status request runs on a background thread and posts its UI work to the main
                // looper. Fifty rounds of idling plus 20 ms sleeps give it about one second to
                // answer and redraw.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View root = shown.getWindow().getDecorView();
            System.out.println("== " + shown.getClass().getSimpleName() + " (service: " + server.serviceUrl() + ")");
            printTexts(root);
            // The bitmap uses the laid-out size of the decor view. If the width or height is 0,
            // createBitmap throws.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory. The target directory must already
            // exist, or FileOutputStream throws.
            File png = new File("target/screen.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("== screen saved as " + png.getPath() + "; SMS outbox: " + server.outbox());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped along with its whole
     * subtree, so INVISIBLE and GONE branches print nothing. Every TextView subclass, such as a
     * button or an edit field, prints its text, or its hint when the text is empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
