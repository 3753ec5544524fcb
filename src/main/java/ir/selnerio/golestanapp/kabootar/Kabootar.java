/*
 * Runs a phone-number login over SMS against the "Kabootar" web service. A number goes to
 * "doAuth", the received code goes to "checkAuth", and, for a reply whose k_stat is "NOK", a full
 * name goes to "phase2Auth". Each request runs on a new thread and hands its parsed JSON reply, or
 * a synthetic error reply, to a Callback on the activity's UI thread. Two front ends drive the
 * same requests: createAlert chains two dialogs, and KabootarFragment swaps boxes inside one
 * layout. State is carried between calls on the instance: the number from the last send, the
 * forced flag, and a temporary id and rand kept until the name step succeeds.
 */
package ir.selnerio.golestanapp.kabootar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputEditText;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.selnerio.golestanapp.MainActivity;
import ir.selnerio.golestanapp.R;
import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.Security;
import ir.selnerio.golestanapp.utils.Utils;
import ir.selnerio.golestanapp.utils.WebService;

import java.io.File;

import me.grantland.widget.AutofitLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kabootar{
    /**
     * Context for resources, signing and web requests, and the target for posting replies back to
     * the UI thread. The dialog flow finishes it when the user chooses to close the app.
     */
    Activity act;
    /**
     * Number from the latest requestSMS call. verifyCode sends this field, not a parameter, so a
     * code is checked against the number most recently passed to requestSMS.
     */
    String cell;
    /**
     * Sent as "forced" with every checkAuth request. The fragment sets it true when the user
     * accepts a "confirm" warning and false when they decline, and it keeps that value for later
     * checks on this instance.
     */
    boolean forced=false;
    Integer user_id=null;
    String user_rand=null;
    /**
     * Id and rand from a checkAuth reply whose k_stat is "NOK". completeInfo sends them when
     * Configs has no values of its own, and the fragment stores them as the login once phase2Auth
     * succeeds; -1 and an empty string mean no such reply has come yet.
     */
    int temp_app_id=-1;
    String temp_app_rand="";
    /**
     * Not final: every constructor overwrites it from a string resource, so it stays empty until
     * the first Kabootar is built. The fragment replaces "%s" in it with the number just sent.
     */
    public static String LBL_SMS_SENT="";
    public static final String LBL_RESEND_REQUEST="ارسال مجدد";
    public static final String LBL_KDATA_SAVED="اطلاعات با موفقیت ذخیره شد";
    public static final String LBL_LOGIN_SUCCEEDED="ورود با موفقیت انجام شد";
    /**
     * The "%s" is replaced with a mm:ss value from millisecondsToMS while the fragment's resend
     * countdown runs.
     */
    public static final String LBL_RESEND_REQUEST_TIMER="اگر کد تایید به دست شما نرسید، بعد از %s مجدد درخواست کد تایید کنید.";

    public Kabootar(Activity act) {
        this.act = act;
        LBL_SMS_SENT = act.getResources().getString(R.string.kabootar_confirm_cell_number);
    }

    /**
     * Sends the signed number to doAuth off the UI thread and passes the reply to callback on the
     * UI thread. The number is stored in cell before the thread starts, so a verifyCode issued
     * afterwards uses it even while this request is still pending. Callers branch on "status",
     * reading optional "message" and "penalty" fields.
     */
    private void requestSMS(final String cell,final Callback callback){
        this.cell=cell;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject postData=new JSONObject();
                try {
                    // A JSONException here is swallowed, and the request then goes out without
                    // "cell".
                    postData.put("cell",Security.sign(cell,act));
                } catch (JSONException ignore) {}
                // Blocking network call; running it on this thread keeps it off the main thread.
                String response= WebService.sendRequest(act,"Kabootar","doAuth",postData);
                try {
                    final JSONObject json=new JSONObject(response);
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json != null) {
                                callback.run(json);
                            }
                        }
                    });
                }catch (JSONException e){
                    // A reply that is not valid JSON becomes an object with status "error" and a
                    // fixed message. Callers therefore handle a broken reply in the same branch as
                    // an error reported by the server.
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject err = new JSONObject();
                            try {
                                err.put("status", "error");
                                err.put("message", "خطایی رخ داد. لطفا کمی صبر کرده و مجددا امتحان کنید.");
                            }catch (JSONException ignore){}
                            callback.run(err);
                        }
                    });
                }
            }
        });
        t.start();
    }
    /**
     * Checks a code without sending app_id or rand; the fragment uses this form.
     */
    private void verifyCode(String num,Callback c){
        verifyCode(num,null,null,c);
    }

    /**
     * Sends the code, the stored cell and the forced flag to checkAuth and delivers the reply on
     * the UI thread, handling malformed replies the same way requestSMS does. The user_id and
     * user_rand parameters shadow the fields of the same name.
     */
    private void verifyCode(final String num,final String user_id,final String user_rand,final Callback c){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject postData=new JSONObject();
                try {
                    postData.put("cell",Security.sign(cell,act));
                    postData.put("value",Security.sign(num,act));
                    postData.put("forced",forced);
                    // app_id and rand are sent only as a pair: if either is null, neither is
                    // included.
                    if (!(user_id==null || user_rand==null)){
                        postData.put("app_id",user_id);
                        postData.put("rand",user_rand);
                    }
                    // The client's version number, version name and Android release go with every
                    // check.
                    postData.put("app_version",171);
                    postData.put("app_vname","3.3.1-golestanapp");
                    postData.put("android", Build.VERSION.RELEASE);
                }catch (JSONException ignore) {}
                String response=WebService.sendRequest(act,"Kabootar","checkAuth",postData);
                try {
                    final JSONObject json=new JSONObject(response);
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json != null) {
                                c.run(json);
                            }
                        }
                    });
                }catch (JSONException e){
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject err = new JSONObject();
                            try {
                                err.put("status", "error");
                                err.put("message", "خطایی رخ داد. لطفا کمی صبر کرده و مجددا امتحان کنید.");
                            }catch (JSONException ignore){}
                            c.run(err);
                        }
                    });
                }
            }
        });
        t.start();
    }
    /**
     * Sends the entered full name to phase2Auth together with an id and rand. Reply handling
     * matches the other two requests.
     */
    private void completeInfo(final String data,final Callback c){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject postData=new JSONObject();
                try {
                    // Each of the two values is chosen separately: Configs' value when non-null,
                    // otherwise the temporary one. Before any "NOK" reply this sends -1 and an
                    // empty rand.
                    postData.put("id", Configs.user_id!=null ? Configs.user_id : Integer.valueOf(temp_app_id));
                    postData.put("rand", Configs.user_rand!=null ? Configs.user_rand : temp_app_rand);
                    postData.put("fullname",data);

                }catch (JSONException ignore) {}
                String response=WebService.sendRequest(act,"Kabootar","phase2Auth",postData);
                try {
                    final JSONObject json=new JSONObject(response);
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json != null) {
                                c.run(json);
                            }
                        }
                    });
                }catch (JSONException e){
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject err = new JSONObject();
                            try {
                                err.put("status", "error");
                                err.put("message", "خطایی رخ داد. لطفا کمی صبر کرده و مجددا امتحان کنید.");
                            }catch (JSONException ignore){}
                            c.run(err);
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Formats a duration as minutes and seconds, each zero-padded to two digits, dropping partial
     * seconds. 125000 ms is 125 s, which is 2 min and 5 s, giving "02:05"; 59999 ms gives "00:59".
     * Minutes are not capped, so 6000000 ms gives "100:00".
     */
    public static String millisecondsToMS(long milliseconds) {
        String ms = "";
        long sec = milliseconds / 1000;
        long min = sec / 60;
        sec = sec % 60;
        // Padding tests the string length, so only single-digit values get a leading zero.
        ms += Long.toString(min).length() == 1 ? "0"+Long.toString(min) : Long.toString(min);
        ms += ":";
        ms += Long.toString(sec).length() == 1 ? "0"+Long.toString(sec) : Long.toString(sec);
        return ms;
    }

    /**
     * Shows a two-step login in dialogs: ad takes the number and ad2 takes the code. Neither
     * dialog can be cancelled, so ad is left only by a successful send or by closing the app,
     * which finishes the activity. ad2 is built first so that ad's listeners can show it.
     */
    public void createAlert(){
        final View layout=View.inflate(act,R.layout.kabootar_phase1_layout,null);
        final View layout2=View.inflate(act,R.layout.kabootar_phase2_layout,null);
        // Listener attached to ad2's buttons at build time. Once ad2's onShow puts its own View
        // click handlers on those buttons, this listener no longer receives their clicks.
        DialogInterface.OnClickListener on = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resends to the number in the cell field and ignores the reply.
                if (which==AlertDialog.BUTTON_POSITIVE){
                    requestSMS(cell, new Callback() {
                        @Override
                        public void run(JSONObject res) {
                            // Response is ignored
                        }
                    });
                }
                if (which==AlertDialog.BUTTON_NEGATIVE){
                    act.finish();
                }
            }
        };
        final AlertDialog ad2 = new AlertDialog.Builder(act)
                .setTitle("تایید شماره تماس")
                .setView(layout2)
                .setPositiveButton("تایید", on)
                .setNegativeButton("ارسال مجدد",on)
                .setNeutralButton("تغییر شماره تماس",on)
                .setCancelable(false)
                .create();
        // The buttons get null listeners here and real View handlers in onShow. A handler set
        // directly on a button replaces the dialog's own, which would dismiss it on any click, so
        // ad stays open while a request is pending or after an error.
        final AlertDialog ad = new AlertDialog.Builder(act)
                .setTitle("تایید شماره تماس")
                .setView(layout)
                .setPositiveButton("ارسال", null)
                .setNegativeButton("بستن نرم\u200cافزار", null)
                .setCancelable(false)
                .create();
        // Dialog buttons exist only once the dialog is shown, which is why they are looked up
        // here.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                final AlertDialog d = (AlertDialog) dialog;
                d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        act.finish();
                    }
                });
                d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed number is sent as entered, empty or not, and the server's
                        // reply decides what follows.
                        final TextView tv= layout.findViewById(R.id.input_login_cell);
                        final String cell=tv.getText().toString();
                        requestSMS(cell, new Callback() {
                            @Override
                            public void run(JSONObject res) {
                                try {
                                    // getString throws if "status" is missing; the catch at the
                                    // end of this callback then drops the reply and nothing is
                                    // shown.
                                    if(res.getString("status").equals("success")){
                                        dialog.dismiss();
                                        // Hides an error left from an earlier penalty, so it is
                                        // gone if the user comes back to ad.
                                        layout.findViewById(R.id.kabootar_login_error_message).setVisibility(View.GONE);
                                        // Replaces any listener from an earlier success, so going
                                        // back and resending rebinds all buttons to the latest
                                        // state each time ad2 is shown.
                                        ad2.setOnShowListener(new DialogInterface.OnShowListener() {
                                            @Override
                                            public void onShow(final DialogInterface dialog2) {
                                                // Clears an earlier wrong-code message each time ad2
                                                // is shown.
                                                layout2.findViewById(R.id.kabootar_login_error_message_2).setVisibility(View.GONE);
                                                AlertDialog d2 = (AlertDialog) dialog2;
                                                final Button neut=d2.getButton(DialogInterface.BUTTON_NEUTRAL);
                                                final Button negt=d2.getButton(DialogInterface.BUTTON_NEGATIVE);
                                                final Button posit=d2.getButton(DialogInterface.BUTTON_POSITIVE);
                                                // When the SMS reader delivers a code, it is put in
                                                // the field and confirm is clicked, running the same
                                                // check as a manual tap.
                                                Utils.readVerifySMS(act, new SmsReceiver.VerficicationCallback() {
                                                    @Override
                                                    public void verify(String code) {
                                                        ((TextInputEditText) layout2.findViewById(R.id.input_login_vnum)).setText(code);
                                                        posit.performClick();
                                                    }
                                                });
                                                // Handles the send reply right away and then every
                                                // resend reply. It stores itself in resend_instance
                                                // so the resend button can pass this same object to
                                                // requestSMS. A success restarts the countdown; any
                                                // other status leaves the button as it was.
                                                new Callback() {
                                                    Callback resend_instance=null;
                                                    @Override
                                                    public void run(JSONObject res) {
                                                        resend_instance=this;
                                                        try {
                                                            if(res.getString("status").equals("success")){
                                                                // Resend stays disabled, with the handler of the
                                                                // previous showing or countdown dropped, until
                                                                // this countdown finishes.
                                                                negt.setEnabled(false);
                                                                negt.setOnClickListener(null);
                                                                int penalty=0;
                                                                try {
                                                                    penalty=res.getInt("penalty");
                                                                }catch (JSONException ignore){}
                                                                // The duration is penalty times -1000 ms, so a
                                                                // penalty of -90 runs 90000 ms and starts near
                                                                // 01:30. With 0, or no penalty in the reply, the
                                                                // timer finishes at once and resend is usable
                                                                // immediately.
                                                                new CountDownTimer(penalty * -1000, 1000) {
                                                                    @Override
                                                                    public void onTick(long l) {
                                                                        // The replace applies to " (%s)" before
                                                                        // concatenation, so the text becomes the resend
                                                                        // label, a space, and the remaining time in
                                                                        // brackets, such as "(01:29)".
                                                                        negt.setText(LBL_RESEND_REQUEST + " (%s)".replace("%s", millisecondsToMS(l)));
                                                                    }

                                                                    @Override
                                                                    public void onFinish() {
                                                                        negt.setText(LBL_RESEND_REQUEST);
                                                                        negt.setEnabled(true);
                                                                        negt.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                // cell here is the number read from ad's field.
                                                                                // requestSMS also stores it in the instance field,
                                                                                // which verifyCode reads.
                                                                                requestSMS(cell, resend_instance);
                                                                            }
                                                                        });
                                                                    }
                                                                }.start();
                                                            }
                                                        } catch (JSONException ignore) {}
                                                    }
                                                }.run(res);
                                                // Going back dismisses ad2 and reshows ad with the
                                                // number still in its field. A new successful send
                                                // there sets a fresh onShow listener before ad2
                                                // appears again.
                                                neut.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog2.dismiss();
                                                        ad.show();
                                                    }
                                                });
                                                posit.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        final TextView tv= layout2.findViewById(R.id.input_login_vnum);

                                                        final String num=tv.getText().toString();
                                                        // Passes the stored Configs id and rand, which
                                                        // checkAuth receives only when both are set.
                                                        verifyCode(num, Configs.user_id, Configs.user_rand, new Callback() {
                                                            @Override
                                                            public void run(JSONObject res) {
                                                                try {
                                                                    if(res.getString("status").equals("success")){
                                                                        // On success the number is saved as UserCell. Unlike
                                                                        // the fragment, this path saves no id or rand and
                                                                        // does not change activity.
                                                                        Configs.sql.saveSetting("UserCell", cell);
                                                                        Toast.makeText(act,"ورود به گلستان:\n"+LBL_KDATA_SAVED, Toast.LENGTH_LONG).show();
                                                                        dialog2.dismiss();
                                                                        // An optional server message is shown in its own
                                                                        // dialog after ad2 closes.
                                                                        if(res.has("message")){
                                                                            new AlertDialog.Builder(act)
                                                                                    .setTitle("توجه")
                                                                                    .setMessage(res.getString("message"))
                                                                                    .setPositiveButton("بستن",null)
                                                                                    .show();
                                                                        }
                                                                    }else{
                                                                        // On failure the reason appears under the field and
                                                                        // the field is emptied for another try, while ad2
                                                                        // stays open.
                                                                        String msg= res.has("message")?res.getString("message"):"ERROR";
                                                                        layout2.findViewById(R.id.kabootar_login_error_message_2).setVisibility(View.VISIBLE);
                                                                        ((TextView)layout2.findViewById(R.id.kabootar_login_error_message_2)).setText(msg);
                                                                        ((TextInputEditText) layout2.findViewById(R.id.input_login_vnum)).setText("");
                                                                    }

                                                                } catch (JSONException ignore) {}
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                        ad2.show();
                                    }else if (res.getString("status").equals("penalty")){
                                        // The penalty message is shown and a timer counts down
                                        // minus the penalty in seconds, after which both are
                                        // hidden; ad stays open so the user can send again. A
                                        // missing or non-numeric penalty throws at the timer, so
                                        // the timer is never shown.
                                        String msg= res.has("message")?res.getString("message"):"ERROR";
                                        ((TextView)layout.findViewById(R.id.kabootar_login_error_message)).setText(msg);
                                        layout.findViewById(R.id.kabootar_login_error_message).setVisibility(View.VISIBLE);
                                        final TextView timer= layout.findViewById(R.id.kabootar_login_error_timer);
                                        new CountDownTimer(res.getInt("penalty") * -1000, 1000) {
                                            @Override
                                            public void onTick(long l) {
                                                timer.setText(millisecondsToMS(l));
                                            }

                                            @Override
                                            public void onFinish() {
                                                timer.setVisibility(View.GONE);
                                                layout.findViewById(R.id.kabootar_login_error_message).setVisibility(View.GONE);
                                            }
                                        }.start();
                                        // Shown again here because an earlier countdown's onFinish
                                        // hid it.
                                        layout.findViewById(R.id.kabootar_login_error_timer).setVisibility(View.VISIBLE);
                                    }else if(res.getString("status").equals("error")){
                                        // Errors, including the synthetic one for a malformed
                                        // reply, appear only as a toast. Any other status does
                                        // nothing.
                                        String msg= res.has("message")?res.getString("message"):"خطایی رخ داد. لطفا مجددا امتحان کنید.";
                                        Toast.makeText(act,"ورود به گلستان:\n"+msg, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException ignore) {}
                            }
                        });
                    }
                });
            }
        });
        // From here on, the flow continues only through the listeners set above.
        ad.show();
    }

    /**
     * Fragment form of the same login, using one layout with three boxes: send-SMS, verify and
     * complete-profile. It also builds help and social buttons from saved settings.
     */
    public static class KabootarFragment extends Fragment {
        /**
         * Created on the first click rather than in onCreateView, then reused, so the cell stored
         * by the send request is the one a later verify sends.
         */
        Kabootar kabootar = null;

        /**
         * Does nothing if the instance already exists or the fragment has no activity.
         */
        private void initKabootar(){
            if(kabootar == null && getActivity() != null) kabootar = new Kabootar(getActivity());
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            final View v= inflater.inflate(R.layout.fragment_kabootar_login, container, false);
            // Back returns from the verify box to the send box, enables send again and hides any
            // wrong-code message. It does not stop a running resend countdown.
            v.findViewById(R.id.kabootar_login_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v_local) {
                    v.findViewById(R.id.kabootar_send_sms_box).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.kabootar_verify_box).setVisibility(View.GONE);
                    v.findViewById(R.id.btn_login).setEnabled(true);
                    v.findViewById(R.id.kabootar_login_error_message_2).setVisibility(View.GONE);
                }
            });

            // Sends the number and disables the button until the reply. On success it stays
            // disabled while the verify box is shown; only an error reply, the end of a penalty,
            // or back enables it again.
            v.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v_local) {
                    initKabootar();
                    v_local.setEnabled(false);
                    final TextView tv= v.findViewById(R.id.input_login_cell);
                    final String cell=tv.getText().toString();
                    kabootar.requestSMS(cell, new Callback() {
                        @Override
                        public void run(JSONObject res) {
                            try {
                                if(res.getString("status").equals("success")){
                                    // Puts the number just sent into the resource text in place of
                                    // "%s".
                                    String lbl_sms_sent=LBL_SMS_SENT.replace("%s",cell);
                                    ((TextView) v.findViewById(R.id.lbl_enter_verification_code)).setText(lbl_sms_sent);
                                    v.findViewById(R.id.kabootar_login_error_message).setVisibility(View.GONE);
                                    v.findViewById(R.id.kabootar_login_error_timer).setVisibility(View.GONE);
                                    v.findViewById(R.id.kabootar_send_sms_box).setVisibility(View.GONE);
                                    v.findViewById(R.id.kabootar_verify_box).setVisibility(View.VISIBLE);
                                    // Uses the application context for the SMS reader. A delivered
                                    // code fills the field and clicks verify.
                                    Utils.readVerifySMS(v.getContext().getApplicationContext(), new SmsReceiver.VerficicationCallback() {
                                        @Override
                                        public void verify(String code) {
                                            ((TextInputEditText) v.findViewById(R.id.input_login_vnum)).setText(code);
                                            v.findViewById(R.id.btn_login_verify).performClick();
                                        }
                                    });
                                    final TextView timer=v.findViewById(R.id.resend_timer_text);
                                    // Drops the resend link from an earlier round until this
                                    // countdown ends.
                                    timer.setOnClickListener(null);
                                    // A response without a penalty counts down from 0, so the
                                    // underlined resend link appears at once.
                                    new CountDownTimer(res.optInt("penalty") * -1000, 1000) {
                                        @Override
                                        public void onTick(long l) {
                                            timer.setText(LBL_RESEND_REQUEST_TIMER.replace("%s",millisecondsToMS(l)));
                                        }

                                        @Override
                                        public void onFinish() {
                                            SpannableString content = new SpannableString(LBL_RESEND_REQUEST);
                                            content.setSpan(new UnderlineSpan(),0,LBL_RESEND_REQUEST.length(),0);
                                            timer.setText(content);
                                            v.findViewById(R.id.kabootar_login_error_message).setVisibility(View.GONE);
                                            // The link clicks the send button again, so a resend
                                            // takes the same path: it restarts this countdown and
                                            // rebinds the SMS reader.
                                            timer.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    v_local.performClick();
                                                }
                                            });
                                        }
                                    }.start();
                                }else if (res.getString("status").equals("penalty")){
                                    // On a penalty the message and a countdown are shown, and send
                                    // is enabled only when the countdown ends; a penalty of -30
                                    // keeps it disabled for 30000 ms.
                                    String msg= res.has("message")?res.getString("message"):"ERROR";
                                    ((TextView)v.findViewById(R.id.kabootar_login_error_message)).setText(msg);
                                    v.findViewById(R.id.kabootar_login_error_message).setVisibility(View.VISIBLE);
                                    final TextView timer= v.findViewById(R.id.kabootar_login_error_timer);
                                    new CountDownTimer(res.getInt("penalty") * -1000, 1000) {
                                        @Override
                                        public void onTick(long l) {
                                            timer.setText(millisecondsToMS(l));
                                        }

                                        @Override
                                        public void onFinish() {
                                            timer.setVisibility(View.GONE);
                                            v.findViewById(R.id.kabootar_login_error_message).setVisibility(View.GONE);
                                            v_local.setEnabled(true);
                                        }
                                    }.start();
                                    // Shown again because a previous countdown's onFinish hides
                                    // it.
                                    v.findViewById(R.id.kabootar_login_error_timer).setVisibility(View.VISIBLE);
                                }else {
                                    // Any other status, including the synthetic error, shows the
                                    // message (or "ERROR") and enables send right away.
                                    String msg= res.has("message")?res.getString("message"):"ERROR";
                                    ((TextView)v.findViewById(R.id.kabootar_login_error_message)).setText(msg);
                                    v.findViewById(R.id.kabootar_login_error_message).setVisibility(View.VISIBLE);
                                    v_local.setEnabled(true);
                                }

                            } catch (JSONException ignore) {}
                        }
                    });
                }
            });
            // Checks the code against the number stored by the last send, with the button disabled
            // during the request.
            v.findViewById(R.id.btn_login_verify).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v_local) {
                    initKabootar();
                    v_local.setEnabled(false);
                    final TextView tv= v.findViewById(R.id.input_login_vnum);
                    final String num=tv.getText().toString();
                    kabootar.verifyCode(num, new Callback() {
                        @Override
                        public void run(JSONObject res) {
                            try {
                                if(res.getString("status").equals("success")){
                                    // kabootar.cell is the number from the last send, which
                                    // differs from the field's text if the field was edited after
                                    // sending.
                                    Configs.sql.saveSetting("UserCell",kabootar.cell);
                                    if(getActivity()!=null){
                                        Toast.makeText(getActivity(),"ورود به گلستان:\n"+LBL_LOGIN_SUCCEEDED, Toast.LENGTH_LONG).show();
                                    }
                                    // k_stat "NOK" leads to the complete box, which collects a
                                    // full name; the id and rand are kept only in memory until
                                    // then. Any other k_stat saves them at once. A missing k_stat
                                    // throws, and the catch then drops the reply with the button
                                    // still disabled.
                                    if(res.getString("k_stat").equals("NOK")){
                                        kabootar.temp_app_id=res.getInt("app_id");
                                        kabootar.temp_app_rand=res.getString("rand");
                                        v.findViewById(R.id.kabootar_verify_box).setVisibility(View.GONE);
                                        v.findViewById(R.id.kabootar_complete).setVisibility(View.VISIBLE);
                                    }else{
                                        int uid=res.getInt("app_id");
                                        String urand=res.getString("rand");
                                        // Saved both to settings and to Configs' static fields, so
                                        // completeInfo and the dialog flow see them without
                                        // reloading.
                                        Configs.sql.saveSetting("userId",Integer.toString(uid));
                                        Configs.sql.saveSetting("userRand",urand);
                                        Configs.user_id=Integer.toString(uid);
                                        Configs.user_rand=urand;
                                        // An intent carrying the Firebase instance-id action is
                                        // sent to this app's own package and started as a service.
                                        // The login event is then logged, and MainActivity
                                        // replaces this activity.
                                        Intent intent = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
                                        intent.setPackage("ir.selnerio.golestanapp");
                                        Activity activity = getActivity();
                                        if(activity != null){
                                            activity.startService(intent);
                                            Bundle bundle = new Bundle();
                                            Utils.logFirebaseEvent(v.getContext(), "login", bundle);
                                            activity.startActivity(new Intent(activity,MainActivity.class));
                                            activity.finish();
                                        }

                                    }
                                }else if(res.getString("status").equals("confirm")) {
                                    // On "confirm" the server's warning is shown. Accepting sets
                                    // forced and clicks verify again, so the same code is resent
                                    // with forced true; declining sets forced back to false.
                                    String msg= res.has("message")?res.getString("message"):"ERROR";
                                    DialogInterface.OnClickListener on = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(which==AlertDialog.BUTTON_NEGATIVE){
                                                kabootar.forced=false;
                                            }else{
                                                kabootar.forced=true;
                                                v.findViewById(R.id.btn_login_verify).performClick();
                                            }
                                        }
                                    };
                                    Activity activity = getActivity();
                                    if(activity != null){
                                        new AlertDialog.Builder(activity)
                                                .setTitle("اخطار")
                                                .setMessage(msg)
                                                .setCancelable(false)
                                                .setNegativeButton("انصراف",on)
                                                .setPositiveButton("تایید",on).show();
                                    }
                                    // Re-enabled before the user answers the warning, so the
                                    // button works again whichever choice is made.
                                    v_local.setEnabled(true);
                                }else{
                                    // Other statuses show the message under the field, clear the
                                    // code and enable verify again.
                                    String msg= res.has("message")?res.getString("message"):"ERROR";
                                    v.findViewById(R.id.kabootar_login_error_message_2).setVisibility(View.VISIBLE);
                                    ((TextView)v.findViewById(R.id.kabootar_login_error_message_2)).setText(msg);
                                    ((TextInputEditText) v.findViewById(R.id.input_login_vnum)).setText("");
                                    v_local.setEnabled(true);
                                }

                            } catch (JSONException ignore) {}
                        }
                    });
                }
            });

            // Sends the full name. Success saves the temporary id and rand as the login and opens
            // MainActivity; failure shows a toast and the error label and enables the button
            // again.
            v.findViewById(R.id.btn_login_complete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v_local) {
                    initKabootar();
                    v_local.setEnabled(false);
                    final TextView fullname_tv=v.findViewById(R.id.input_login_fullname);
                    String val=fullname_tv.getText().toString();
                    kabootar.completeInfo(val, new Callback() {
                        @Override
                        public void run(JSONObject res) {
                            try {
                                if(res.getString("status").equals("success")){
                                    // Uses the values held since the "NOK" reply; completeInfo may
                                    // have sent Configs' own values instead if those were already
                                    // set.
                                    int uid=kabootar.temp_app_id;
                                    String urd=kabootar.temp_app_rand;
                                    Configs.sql.saveSetting("userId",Integer.toString(uid));
                                    Configs.sql.saveSetting("userRand",urd);
                                    Configs.user_id=Integer.toString(uid);
                                    Configs.user_rand=urd;
                                    // The fragment may be detached by the time the answer comes.
                                    Activity activity = getActivity();
                                    if(activity != null){
                                        activity.startActivity(new Intent(activity,MainActivity.class));
                                        activity.finish();
                                    }
                                }else{
                                    String msg= res.has("message")?res.getString("message"):"ERROR";
                                    Toast.makeText(v.getContext(),"ورود به گلستان:\n"+msg, Toast.LENGTH_LONG).show();
                                    v.findViewById(R.id.kabootar_login_error_message_3).setVisibility(View.VISIBLE);
                                    v_local.setEnabled(true);
                                }
                            } catch (JSONException ignore) {}
                        }
                    });
                }
            });


            // Optional help buttons come from a saved JSON array of objects with "title" and
            // "url". Each button sits in an AutofitLayout with width 0 and weight 1, so all of
            // them share the holder's width equally: three entries get a third each.
            String jsonList = Configs.sql.loadSetting("prelogin_help_buttons_json");
            if(jsonList != null){
                try {
                    final LinearLayout multiple_buttons = v.findViewById(R.id.multiple_help_buttons_holder);
                    JSONArray jsonArray = new JSONArray(jsonList);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A missing title or a non-object entry throws and ends the loop; buttons
                        // added before it remain.
                        final JSONObject jsonObject = jsonArray.getJSONObject(i);
                        AutofitLayout tl = new AutofitLayout(getActivity());
                        LinearLayout.LayoutParams paramsll = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        tl.setLayoutParams(paramsll);
                        final Button btn = new Button(getActivity());
                        String title = jsonObject.getString("title");
                        btn.setText(title);
                        btn.setTextColor(Color.WHITE);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // The url is read at click time, so an entry without one adds
                                    // a button whose click does nothing.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("url")));
                                    getActivity().startActivity(browserIntent);
                                } catch (JSONException ignore) {}
                            }
                        });
                        tl.addView(btn);
                        multiple_buttons.addView(tl);
                    }
                }catch (JSONException ignore){}
            }
            // Optional social buttons come from a saved JSON array of objects with "icon", "link"
            // and "package".
            final String socialLinks = Configs.sql.loadSetting("social_links");
            if(socialLinks != null){
                try {
                    final LinearLayout social_buttons = v.findViewById(R.id.login_social_button_holder);
                    JSONArray sl = new JSONArray(socialLinks);
                    int cnt = sl.length();
                    for (int i = 0; i < sl.length(); i++) {
                        final JSONObject j_item = sl.getJSONObject(i);
                        ImageButton socialButton = (ImageButton) inflater.inflate(R.layout.login_social_button,social_buttons,false);
                        // The cache file name is guessed from the icon URL, so it must match the
                        // name under which that icon was stored.
                        String filename = URLUtil.guessFileName(j_item.getString("icon"), null, null);
                        String local_address = Utils.getSocialCacheDir(v.getContext())+"/"+filename;
                        File img = new File(local_address);
                        // Only add buttons whose icon is already cached locally
                        if(img.exists()) {
                            socialButton.setImageURI(Uri.parse(local_address));
                            // Link and package are read only for entries whose icon exists; if
                            // either is missing, the exception ends the loop.
                            final String link = j_item.getString("link");
                            final String pkg = j_item.getString("package");
                            socialButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) { // Start activity
                                    try {
                                        // Tries the named app first. If starting it throws, for
                                        // example ActivityNotFoundException when that app is not
                                        // installed, the same link is opened without a package.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                        intent.setPackage(pkg);
                                        getActivity().startActivity(intent);
                                    }catch (Exception e){
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                        getActivity().startActivity(intent);
                                    }
                                }
                            });
                            social_buttons.addView(socialButton);
                        }
                    }
                }catch (JSONException e){
                    // A malformed entry stops the loop and is only logged; buttons added before it
                    // remain.
                    e.printStackTrace();
                }
            }
            return v;
        }
    }

    /**
     * Receives a request's reply on the UI thread, where each caller branches on its "status"
     * field.
     */
    public abstract static class Callback {
        public abstract void run(JSONObject res);
    }
}
