/*
 * Tests the support screen, a RecyclerView whose row 0 is the new-ticket form and whose later rows
 * list tickets, newest first. fill sets the form's category, title and text, and send taps send,
 * confirms if asked, and waits until the expected snackbar appears exactly once and the send
 * button is enabled again. The tests cover listing and paging, the order of validation messages, a
 * rejected session, a successful send and clearing the form.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import ir.selnerio.golestanapp.utils.Configs;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SupportTest extends MenuScreens {

    private View row(int position) {
        return row(R.id.my_recycler_view, position);
    }

    /**
     * Polls the adapter's item count, which includes the form at row 0.
     */
    private void waitForRows(final int rows) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((RecyclerView) screen().findViewById(R.id.my_recycler_view)).getAdapter().getItemCount() == rows;
            }
        });
    }

    /**
     * cat is a spinner position; position 0 is the unselected state that the clear button returns
     * to.
     */
    private void fill(int cat, String title, String text) {
        ((Spinner) row(0).findViewById(R.id.ticket_cats)).setSelection(cat);
        ((EditText) row(0).findViewById(R.id.inf_layout_input_title)).setText(title);
        ((EditText) row(0).findViewById(R.id.inf_layout_input_text)).setText(text);
    }

    /** Taps send (and the dialog's yes); waits for the snackbar, shown once, and the button back. */
    private void send(boolean confirm, final String snackbar) throws Exception {
        final View send = row(0).findViewById(R.id.inf_layout_btn_send);
        send.performClick();
        if (confirm)
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Counting the snackbar text under the decor view checks that the message was
                // shown once, not stacked, and the enabled button marks the end of the send.
                return count(main.getWindow().getDecorView(), R.id.snackbar_text, snackbar) == 1 && send.isEnabled();
            }
        });
    }

    @Test
    public void ticketsListedAndLoadMoreRevealsTheRest() throws Exception {
        JSONArray tickets = new JSONArray();
        for (int i = 1; i <= 11; i++) // listed newest first; 11 has the reply "null", 10 none
            tickets.put(new JSONObject().put("id", i).put("date", "d").put("title", "ticket " + i).put("text", "text")
                    .put("reply", i == 11 ? "null" : i == 10 ? "" : "a\\nb").put("reply_time", "t"));
        setUser1001("tickets", tickets);
        openFromMenu(R.id.menu_support);
        waitForRows(6);

        Spinner cats = (Spinner) row(0).findViewById(R.id.ticket_cats);
        // The category spinner holds five entries, and the first named category is at position 1.
        assertEquals(5, cats.getCount());
        assertEquals("مشکل در ورود به گلستان", ((SupportFragment.TicketCat) cats.getItemAtPosition(1)).name);
        assertEquals(1, ((ViewGroup) row(0).findViewById(R.id.support_notes_holder)).getChildCount());
        assertEquals("ticket 11", text(row(1), R.id.inf_layout_title));
        // A reply of "null" and an empty reply both hide the incoming bubble, while a\nb is shown
        // with a real line break.
        assertEquals(View.GONE, row(1).findViewById(R.id.inf_layout_incomming_bubble).getVisibility());
        assertEquals(View.GONE, row(2).findViewById(R.id.inf_layout_incomming_bubble).getVisibility());
        assertEquals("a\nb", text(row(3), R.id.inf_layout_reply));

        // Tapping the text of the last row reveals more tickets: 6 rows grow to 11, then tapping
        // row 10 gives 12 rows, with ticket 1 last after the form and the ten newer tickets.
        row(5).findViewById(R.id.inf_layout_text).performClick();
        waitForRows(11);
        assertEquals("ticket 3", text(row(9), R.id.inf_layout_title));
        row(10).findViewById(R.id.inf_layout_text).performClick();
        waitForRows(12);
        assertEquals("ticket 1", text(row(11), R.id.inf_layout_title));
    }

    @Test
    public void eachValidationMessageOnceServerErrorThenTicketSent() throws Exception {
        openFromMenu(R.id.menu_support);
        waitForRows(2);
        // With nothing filled in, the category message comes first. "  abcd  " then fails as a
        // title even though it has eight characters, so it is checked after trimming, and the text
        // gets the same check. None of these steps asks for confirmation.
        send(false, "موضوع درخواست را انتخاب کنید");
        fill(2, "  abcd  ", "long enough text");
        send(false, "فیلد عنوان خیلی کوتاه است");
        fill(2, "Login problem", "  abcd  ");
        send(false, "فیلد متن خیلی کوتاه است");

        fill(2, "Login problem", "The page stays white");
        Configs.user_rand = "wrong";
        // A wrong user_rand gets the session error after confirmation; restoring it lets the
        // ticket go through and adds a row.
        send(true, "نشست شما معتبر نیست. لطفا دوباره وارد شوید.");
        Configs.user_rand = "a1b2c3d4e5f60718";
        send(true, "درخواست پشتیبانی ارسال شد.");
        waitForRows(3);
        assertEquals("Login problem: The page stays white", text(row(1), R.id.inf_layout_title) + ": " + text(row(1), R.id.inf_layout_text));
        // The server stores the new ticket at index 1 with cat_id 2, the position chosen in fill.
        assertEquals(2, server.user(1001).getJSONArray("tickets").getJSONObject(1).getInt("cat_id"));

        fill(3, "some title", "some text");
        // Clear resets the spinner to position 0 and empties both fields.
        row(0).findViewById(R.id.inf_layout_btn_clear).performClick();
        assertEquals(0, ((Spinner) row(0).findViewById(R.id.ticket_cats)).getSelectedItemPosition());
        assertEquals("", text(row(0), R.id.inf_layout_input_title) + text(row(0), R.id.inf_layout_input_text));
    }

    @Test
    public void cancelledConfirmationGivesTheSendButtonBack() throws Exception {
        openFromMenu(R.id.menu_support);
        waitForRows(2);
        fill(2, "Login problem", "The page stays white");
        View send = row(0).findViewById(R.id.inf_layout_btn_send);
        send.performClick();
        // Cancelling the confirmation dialog instead of pressing a button must still enable send
        // again.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(send.isEnabled());
    }
}
