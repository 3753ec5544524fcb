/*
 * Checks the gifts screen opened from the main menu. The gifts array given for user 1001 shows as
 * numbered cards after a header row and a title row. The header's share button sends the stored
 * gift message plus a share link through a chooser.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.CardView;
import android.view.View;

import ir.selnerio.golestanapp.utils.Configs;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GiftTest extends MenuScreens {

    private View row(int position) {
        return row(R.id.rec_gifts, position);
    }

    @Test
    public void giftsListedAndShareTextHoldsGiftCode() throws Exception {
        setUser1001("gifts", new JSONArray().put(new JSONObject().put("text", "<b>first</b> gift").put("time", "1403/05/01"))
                .put(new JSONObject().put("text", "second").put("time", "1403/06/02")));
        Context app = RuntimeEnvironment.getApplication();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted before the screen opens so that its removal can be awaited below.
        nm.notify(-3, new NotificationCompat.Builder(app).setSmallIcon(R.drawable.logo_small).build());
        openFromMenu(R.id.menu_gifts);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getNotification(-3) == null; // after the live pass
            }
        });
        idle();

        // The header row's text is whatever is stored under "gift_content_text".
        assertEquals(Configs.sql.loadSetting("gift_content_text"), text(row(0), R.id.gift_content_text));
        assertEquals("لیست هدایا", text(row(1), R.id.inf_layout_text));
        // Numbering starts at 1, and the HTML tags in the first gift's text are dropped from the
        // shown description.
        assertEquals("1 first gift 1403/05/01", text(row(2), R.id.txt_trans_index) + " "
                + text(row(2), R.id.txt_gift_description) + " " + text(row(2), R.id.txt_trans_date));
        // Card backgrounds alternate: white for the first gift and light grey for the second.
        assertEquals(0xffffffff, ((CardView) row(2)).getCardBackgroundColor().getDefaultColor());
        assertEquals("2", text(row(3), R.id.txt_trans_index));
        assertEquals(0xffeeeeee, ((CardView) row(3)).getCardBackgroundColor().getDefaultColor());

        row(0).findViewById(R.id.btn_share_app_link).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the stored gift message, a newline, then the fixed share link.
        assertEquals(Configs.sql.loadSetting("gift_message_text") + "\nhttps://share.example/app/bmn", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
