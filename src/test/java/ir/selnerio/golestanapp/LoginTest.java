/*
 * Drives login by SMS code through LoginActivity and through the Kabootar dialog against the stub
 * server. It covers sending a cell number, the two-minute resend countdown, wrong and right codes,
 * name completion, penalties and invalid numbers, login by an SMS broadcast, token refresh, and
 * help and social buttons built from stored settings. The helpers share act, the activity under
 * test, and wait by idling the main looper, so that background answers and posted countdown ticks
 * both run. A successful login ends with MainActivity started and the id, rand and cell saved.
 */
package ir.selnerio.golestanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.firebase.iid.FirebaseInstanceId;

import ir.selnerio.golestanapp.fcm.MyFirebaseInstanceIDService;
import ir.selnerio.golestanapp.kabootar.Kabootar;
import ir.selnerio.golestanapp.login.LoginActivity;
import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Utils;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class LoginTest extends AppTestBase {
    private Activity act;
    /**
     * Kept so a test can pause, stop and destroy the screen while an answer is still pending.
     */
    private ActivityController<LoginActivity> login;

    private TextView view(int id) {
        return (TextView) act.findViewById(id);
    }

    /**
     * isShown is true only when the view and all its ancestors are visible, so this waits for the
     * whole box of that step to appear.
     */
    private static void shown(final View v) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return v.isShown();
            }
        });
    }

    private void click(int id, int shownId) throws Exception {
        view(id).performClick();
        shown(act.findViewById(shownId));
    }

    /**
     * Waits for exactly n doAuth calls in the server log; a higher count would never match, and
     * the wait would time out.
     */
    private void doAuths(int n) throws Exception {
        waitForRequests("Kabootar/doAuth", n);
    }

    /**
     * Skips the dialog given as after, hidden dialogs and progress spinners, so it returns the
     * next real prompt; pass null to take the first one.
     */
    private static AlertDialog dialogAfter(final Dialog after) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d != after && d.isShowing() && !(d instanceof ProgressDialog);
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Finishing the login screen is the cue, and the next started activity must then be
     * MainActivity.
     */
    private void mainStarted() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return act.isFinishing();
            }
        });
        assertEquals(MainActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The code is the second line of the newest SMS in the server's outbox.
     */
    private String code() {
        return server.outbox().get(server.outbox().size() - 1).split("\n")[1];
    }

    private void sendCell(String cell) throws Exception {
        act = (login = Robolectric.buildActivity(LoginActivity.class).setup()).get();
        view(R.id.input_login_cell).setText(cell);
        // Sending waits until the verification box is shown.
        click(R.id.btn_login, R.id.kabootar_verify_box);
    }

    /**
     * Advances the looper clock, so countdown ticks posted with delays run without real waiting.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void newNumberSendsVerifiesCompletesAndOpensMain() throws Exception {
        sendCell("09124445566");
        assertEquals(act.getString(R.string.kabootar_confirm_cell_number).replace("%s", "09124445566"),
                view(R.id.lbl_enter_verification_code).getText().toString());
        // Either value passes because one tick may already have run.
        assertTrue(view(R.id.resend_timer_text).getText().toString().matches(".* (02:00|01:59) .*"));
        idle(120);
        CharSequence link = view(R.id.resend_timer_text).getText();
        // After the full two minutes the timer text turns into one underlined link, and clicking
        // it resends, which makes a second doAuth call.
        assertEquals(1, ((Spanned) link).getSpans(0, link.length(), UnderlineSpan.class).length);
        view(R.id.resend_timer_text).performClick();
        doAuths(2);

        view(R.id.input_login_vnum).setText("00000");
        click(R.id.btn_login_verify, R.id.kabootar_login_error_message_2);
        assertEquals("کد تایید اشتباه است.", view(R.id.kabootar_login_error_message_2).getText().toString());
        // A wrong code shows the error and clears the field.
        assertEquals("", view(R.id.input_login_vnum).getText().toString());
        view(R.id.input_login_vnum).setText(code());
        click(R.id.btn_login_verify, R.id.kabootar_complete);

        view(R.id.input_login_fullname).setText("ab");
        // A two-letter name is refused with a toast and an error box, and the longer name then
        // completes the login.
        click(R.id.btn_login_complete, R.id.kabootar_login_error_message_3);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("نام و نام خانوادگی را کامل وارد کنید."));
        view(R.id.input_login_fullname).setText("کاربر تازه");
        view(R.id.btn_login_complete).performClick();
        mainStarted();
        JSONObject u = server.userByCell("09124445566");
        assertEquals("کاربر تازه", u.getString("fullname"));
        // The stored id, rand and cell must match the record the server created for this number.
        assertEquals(Integer.toString(u.getInt("id")), Configs.sql.loadSetting("userId"));
        assertEquals(u.getString("rand"), Configs.sql.loadSetting("userRand"));
        assertEquals("09124445566", Configs.sql.loadSetting("UserCell"));
    }

    @Test
    public void smsSentAfterTheScreenClosedStillStartsTheCountdown() throws Exception {
        act = (login = Robolectric.buildActivity(LoginActivity.class).setup()).get();
        view(R.id.input_login_cell).setText("09124449900");
        final TextView timer = view(R.id.resend_timer_text);
        view(R.id.btn_login).performClick();
        // The screen is destroyed before the answer arrives, and the countdown must still start on
        // the detached timer view.
        login.pause().stop().destroy();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return timer.getText().toString().matches(".* (02:00|01:59) .*");
            }
        });
    }

    @Test
    public void nameAcceptedAfterTheScreenClosedStillLogsIn() throws Exception {
        sendCell("09124447788");
        view(R.id.input_login_vnum).setText(code());
        click(R.id.btn_login_verify, R.id.kabootar_complete);
        view(R.id.input_login_fullname).setText("کاربر تازه");
        view(R.id.btn_login_complete).performClick();
        // The same holds for the completion step: the login is saved and Configs.user_rand is set
        // after the screen is gone.
        login.pause().stop().destroy();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Configs.sql.loadSetting("userId") != null;
            }
        });
        assertEquals(server.userByCell("09124447788").getString("rand"), Configs.user_rand);
    }

    @Test
    public void smsBroadcastLogsExistingNumberInAndRefreshesToken() throws Exception {
        sendCell("09123333333");
        // Delivers the first SMS the server sent as an SMS Retriever broadcast; the app fills the
        // code field and logs in without a click.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, server.outbox().get(0)));
        mainStarted();
        assertEquals(code(), view(R.id.input_login_vnum).getText().toString());
        // This number already belongs to user 990, so the login goes straight to MainActivity.
        assertEquals("990", Configs.sql.loadSetting("userId"));
        assertEquals(server.user(990).getString("rand"), Configs.user_rand);

        // The login also starts a service that resolves to MyFirebaseInstanceIDService, and
        // running it must send the current token to user 990's record on the server.
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyFirebaseInstanceIDService.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FirebaseInstanceId.getInstance().getToken().equals(server.user(990).optString("token"));
            }
        });
    }

    @Test
    public void numberActiveElsewhereLogsInThroughConfirm() throws Exception {
        sendCell("09121111111");
        view(R.id.input_login_vnum).setText(code());
        view(R.id.btn_login_verify).performClick();
        // The number already belongs to user 1001, so verifying brings a warning dialog while the
        // verify button stays enabled; confirming logs in as 1001.
        AlertDialog warning = dialogAfter(null);
        assertTrue(view(R.id.btn_login_verify).isEnabled());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mainStarted();
        assertEquals("1001", Configs.user_id);
        assertEquals(server.user(1001).getString("rand"), Configs.sql.loadSetting("userRand"));
    }

    @Test
    public void penaltyAndErrorAnswersShowTheirMessages() throws Exception {
        sendCell("09125556677");
        // Going back and sending the same number again within the wait gets a penalty: a wait
        // message, an mm:ss timer under three minutes and a disabled send button.
        view(R.id.kabootar_login_back).performClick();
        click(R.id.btn_login, R.id.kabootar_login_error_timer);
        assertTrue(view(R.id.kabootar_login_error_message).getText().toString().contains("ثانیه صبر کنید"));
        assertTrue(view(R.id.kabootar_login_error_timer).getText().toString().matches("0[0-2]:[0-5][0-9]"));
        assertFalse(view(R.id.btn_login).isEnabled());
        // After 121 s the message and timer are hidden and the send button is enabled again.
        idle(121);
        assertFalse(view(R.id.kabootar_login_error_message).isShown());
        assertFalse(view(R.id.kabootar_login_error_timer).isShown());
        assertTrue(view(R.id.btn_login).isEnabled());

        // A four-digit number is refused with an error message while the button stays enabled.
        view(R.id.input_login_cell).setText("0912");
        click(R.id.btn_login, R.id.kabootar_login_error_message);
        assertEquals("شماره تلفن همراه وارد شده صحیح نیست.", view(R.id.kabootar_login_error_message).getText().toString());
        assertTrue(view(R.id.btn_login).isEnabled());
    }

    @Test
    public void helpAndSocialButtonsComeFromStoredSettings() throws Exception {
        String base = server.baseUrl();
        // The stored JSON uses unquoted keys and single quotes, which org.json accepts, and B in
        // the social entries is replaced by the server's base URL.
        Configs.sql.saveSetting("prelogin_help_buttons_json", "[{title:'راهنما',url:'" + base + "/help/login.html'}]");
        Configs.sql.saveSetting("social_links", ("[{icon:'B/social/telegram.png',link:'B/help/social.html',package:'org.t'},"
                + "{icon:'B/social/none.png',link:'x',package:'y'}]").replace("B", base));
        // Icons are fetched into the social cache before the screen starts, and the wait ends when
        // the first one has content.
        Utils.downloadSocialIcons(RuntimeEnvironment.getApplication());
        final File icon = new File(Utils.getSocialCacheDir(RuntimeEnvironment.getApplication()), "telegram.png");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return icon.length() > 0;
            }
        });
        act = Robolectric.buildActivity(LoginActivity.class).setup().get();

        ViewGroup help = (ViewGroup) ((ViewGroup) act.findViewById(R.id.multiple_help_buttons_holder)).getChildAt(0);
        assertEquals("راهنما", ((TextView) help.getChildAt(0)).getText().toString());
        help.getChildAt(0).performClick();
        assertEquals(base + "/help/login.html", shadowOf(act).getNextStartedActivity().getDataString());

        ViewGroup social = (ViewGroup) act.findViewById(R.id.login_social_button_holder);
        // Of the two social entries, only the first becomes a button.
        assertEquals(1, social.getChildCount());
        social.getChildAt(0).performClick();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(base + "/help/social.html", open.getDataString());
        // The social button opens the entry's link, limited to the entry's package.
        assertEquals("org.t", open.getPackage());
    }

    @Test
    public void dialogFormSendsResendsVerifiesAndShowsPenalty() throws Exception {
        storeUser("1001", "a1b2c3d4e5f60718", "09121111111");
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog form needs a host activity, so MainActivity with a stored login is built
        // first.
        new Kabootar(act).createAlert();
        AlertDialog ad = dialogAfter(null);
        ((TextView) ad.findViewById(R.id.input_login_cell)).setText("09121111111");
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sending the number replaces the cell dialog with a code dialog whose negative button is
        // the resend button.
        final AlertDialog ad2 = dialogAfter(ad);
        assertFalse(ad.isShowing());
        Button resend = ad2.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(resend.isEnabled());
        // The resend label carries the countdown in parentheses and becomes LBL_RESEND_REQUEST
        // once 120 s have passed.
        assertTrue(resend.getText().toString().matches(".*\\((02:00|01:59)\\)"));
        idle(120);
        assertEquals(Kabootar.LBL_RESEND_REQUEST, resend.getText().toString());
        // the stand-in counts its wait in real time: a fresh one takes the resend as made 120 s later
        server.stop();
        server = StubServer.start(StubServer.secretFor(Utils.getAppSignature(act)));
        Configs.service_url = server.serviceUrl();
        // The resend makes one doAuth call on the new server and starts a new countdown that
        // disables the button again.
        resend.performClick();
        doAuths(1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !resend.isEnabled(); // the resend's countdown, as the first one
            }
        });
        // The test expects no OnClickListener set on the resend button's own view.
        assertNull(shadowOf(resend).getOnClickListener());

        TextView code = (TextView) ad2.findViewById(R.id.input_login_vnum);
        code.setText("00000");
        // A wrong code clears the field; the right one closes the dialog, shows the saved toast
        // and stores the cell.
        ad2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(ad2.findViewById(R.id.kabootar_login_error_message_2));
        assertEquals("", code.getText().toString());
        code.setText(code());
        ad2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ad2.isShowing();
            }
        });
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(Kabootar.LBL_KDATA_SAVED));
        assertEquals("09121111111", Configs.sql.loadSetting("UserCell"));

        // A second dialog for the same number straight away hits the penalty; after 121 s the
        // timer hides and the dialog is still showing.
        new Kabootar(act).createAlert();
        ad = dialogAfter(ad2);
        ((TextView) ad.findViewById(R.id.input_login_cell)).setText("09121111111");
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(ad.findViewById(R.id.kabootar_login_error_timer));
        assertTrue(((TextView) ad.findViewById(R.id.kabootar_login_error_message)).getText().toString().contains("ثانیه صبر کنید"));
        idle(121);
        assertFalse(ad.findViewById(R.id.kabootar_login_error_timer).isShown());
        assertTrue(ad.isShowing());
    }
}
