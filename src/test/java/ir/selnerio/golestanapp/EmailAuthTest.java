/*
 * Covers the email screen's two ways of giving an address against the stub server: Google sign-in
 * and a typed address. A sign-in result with an email is sent to the server and stored under
 * "UserEmail" before the screen closes, and an empty result sends nothing. A typed address leads
 * to a verification mail only when well formed. The tutorial link opens a default page unless a
 * stored setting names another.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import ir.selnerio.golestanapp.utils.Configs;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EmailAuthTest extends AppTestBase {
    private EmailAuthActivity a;

    /**
     * Sets both the stored login and the Configs fields before building the activity, so the
     * screen has a user without going through MainActivity.
     */
    private void open(String cell) {
        storeUser("1001", "a1b2c3d4e5f60718", cell);
        Configs.user_id = "1001";
        Configs.user_rand = "a1b2c3d4e5f60718";
        a = Robolectric.buildActivity(EmailAuthActivity.class).setup().get();
    }

    /** The sign-in stand-in answers with an account when email is given. */
    private void signIn(String email) {
        a.findViewById(R.id.sign_in_button).performClick();
        // The click must start the Google sign-in action for a result, and the test answers that
        // same intent.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.getAction());
        Intent account = new Intent();
        // Extras are added only for an email, so null stands for a result with no account data;
        // the -1 below is Activity.RESULT_OK.
        if (email != null)
            account.putExtra("email", email).putExtra("id", "g-77").putExtra("name", "Ali");
        shadowOf(a).receiveResult(started, -1, account);
    }

    @Test
    public void googleAccountStoresEmailAndCloses() throws Exception {
        open("09121111111");
        signIn("ali@example.com");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        });
        assertEquals("ali@example.com", Configs.sql.loadSetting("UserEmail"));
        assertEquals("ایمیل شما با موفقیت بروزرسانی شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noAccountSendsNothingAndErrorAnswerShowsMessage() throws Exception {
        // The server answers a sign-in for this number with an error, which the screen shows in a
        // dialog.
        open("09129999999");
        signIn(null);
        signIn("ali@example.com");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && "شماره همراه با حساب کاربری شما یکی نیست.".equals(shadowOf((AlertDialog) d).getMessage());
            }
        });
        // A single request in total proves that the empty result sent nothing before the second
        // sign-in.
        assertEquals(1, server.requests().size());
        assertNull(Configs.sql.loadSetting("UserEmail"));
    }

    @Test
    public void typedAddressIsVerifiedOrRefusedAndTutorialOpens() throws Exception {
        open("09121111111");
        for (String[] c : new String[][]{{"ali@example.com", "یک ایمیل"}, {"ali@", "در ارسال ایمیل خطایی"}}) {
            // Cleared so the wait below sees this round's toast, not the previous one.
            ShadowToast.reset();
            a.findViewById(R.id.yahoo_sign_in).performClick();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.email_address_input)).setText(c[0]);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowToast.getLatestToast() != null;
                }
            });
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(c[1]));
        }
        // Only the well-formed address produced a mail, and it went to that address.
        assertEquals(1, server.mailbox().size());
        assertTrue(server.mailbox().get(0).startsWith("To: ali@example.com"));

        a.findViewById(R.id.create_email_tutorial_link).performClick();
        assertEquals("https://app.example/?page=create_email_tutorial", shadowOf(a).getNextStartedActivity().getDataString());
        // A stored link replaces the default and is read at click time.
        Configs.sql.saveSetting("create_email_tutorial_link", "https://help.example/email");
        a.findViewById(R.id.create_email_tutorial_link).performClick();
        assertEquals("https://help.example/email", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
