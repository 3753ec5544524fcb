/*
 * Logs a user in by SMS code in up to three server calls: doAuth sends a code to the typed cell
 * number, checkAuth checks that code, and phase2Auth sets a full name when checkAuth reports an
 * incomplete profile ("k_stat" of "NOK"). Each button disables itself and runs its request method
 * on a new thread. That method gets the response from WebService.sendRequest directly, then posts
 * its view changes through runOnUiThread, and re-enables the button on failure. Between checkAuth
 * and phase2Auth the returned id and rand are kept in the temp fields. On final success they are
 * saved as settings and in Configs, MainActivity starts, and the host activity finishes.
 */
package ir.selnerio.golestanapp.login;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import ir.selnerio.golestanapp.MainActivity;
import ir.selnerio.golestanapp.R;
import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.WebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass for logging in by SMS verification.
 * Use the {@link KabootarLoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class KabootarLoginFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Written only in the UI-thread callback of kabootarVerify, and read on a worker thread by
     * kabootarComplete.
     */
    int temp_app_id = -1;
    String temp_app_rand = "";

    public KabootarLoginFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment KabootarLoginFragment.
     */
    public static KabootarLoginFragment newInstance(String param1, String param2) {
        // Values put in the arguments bundle survive the fragment being re-created by the system,
        // and onCreate reads them back.
        KabootarLoginFragment fragment = new KabootarLoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Sends the cell number to doAuth and, on the UI thread, branches on "status": success,
     * penalty, or anything else. It must run off the UI thread, as the button and resend listeners
     * do.
     */
    public void kabootarLogin(final View root) {
        final View btnLogin = root.findViewById(R.id.btn_login);

        TextInputEditText tietCell = root.findViewById(R.id.input_login_cell);
        final String cell = tietCell.getText().toString();
        JSONObject request = new JSONObject();
        try {
            request.put("cell", cell);
        }
        catch (JSONException ignored) {}
        final String kabootar_res = WebService.sendRequest(getActivity(), "Kabootar", "doAuth", request);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject kabootar_response = new JSONObject(kabootar_res);
                    // On success btn_login stays disabled; only the back button re-enables it.
                    if (kabootar_response.getString("status").equals("success")) {
                        String txt = "کد تایید برای شماره " +
                                cell +
                                " ارسال شد. کد دریافتی را در فیلد زیر وارد کنید:";
                        ((TextView) root.findViewById(R.id.lbl_enter_verification_code)).setText(txt);
                        root.findViewById(R.id.kabootar_login_error_message).setVisibility(View.GONE);
                        root.findViewById(R.id.kabootar_login_error_timer).setVisibility(View.GONE);
                        root.findViewById(R.id.kabootar_send_sms_box).setVisibility(View.GONE);
                        root.findViewById(R.id.kabootar_verify_box).setVisibility(View.VISIBLE);
                        final TextView timerField = root.findViewById(R.id.resend_timer_text);
                        // Clearing the listener stops the resend label from starting a second
                        // doAuth while the countdown runs. It only gets a listener again in
                        // onFinish.
                        timerField.setOnClickListener(null);
                        // The duration is the server's "penalty" in seconds, negated and turned
                        // into milliseconds. For example, penalty -90 gives 90000 ms, ticking once
                        // per second.
                        new CountDownTimer(kabootar_response.getInt("penalty") * -1000, 1000) {
                            @Override
                            public void onTick(long l) {
                                // Example: 125000 ms left gives 125 s, which is 2 min and 5 s,
                                // shown as "02:05". Only single digits are padded, so 100 or more
                                // minutes show three digits.
                                long seconds = l/1000;
                                long minutes = seconds / 60;
                                seconds = seconds % 60;
                                String minutesStr = Long.toString(minutes);
                                if(minutesStr.length() == 1) minutesStr = "0" + minutesStr;
                                String secondsStr = Long.toString(seconds);
                                if(secondsStr.length() == 1) secondsStr = "0" + secondsStr;
                                String txt = "در صورتی که پیامک تاییدیه بعد از %s به دست شما نرسید، " +
                                        "می\u200cتوانید مجدد درخواست کد تاییدیه کنید.";
                                // The placeholder is swapped by plain String.replace, so the text
                                // is never treated as a format string.
                                txt = txt.replace("%s", minutesStr + ":" + secondsStr);
                                timerField.setText(txt);
                            }

                            @Override
                            public void onFinish() {
                                SpannableString content = new SpannableString("ارسال مجدد کد تایید");
                                // 19 is the length of this label, so the underline spans all of
                                // it. The number must change if the text changes.
                                content.setSpan(new UnderlineSpan(), 0, 19, 0);
                                timerField.setText(content);
                                root.findViewById(R.id.kabootar_login_error_message).setVisibility(View.GONE);
                                timerField.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        (new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A resend runs the same path as the login button.
                                                // Its success branch clears this listener again and
                                                // restarts the countdown.
                                                kabootarLogin(root);
                                            }
                                        })).start();
                                    }
                                });
                            }
                        }.start();
                    }
                    else if (kabootar_response.getString("status").equals("penalty")) {
                        // With status "penalty", the message and a countdown appear in the error
                        // area. btnLogin is re-enabled only when the countdown finishes.
                        String err_message = kabootar_response.has("message") ? kabootar_response.getString("message") : "ERROR";
                        ((TextView) root.findViewById(R.id.kabootar_login_error_message)).setText(err_message);
                        root.findViewById(R.id.kabootar_login_error_message).setVisibility(View.VISIBLE);
                        final TextView timerField = (TextView) root.findViewById(R.id.kabootar_login_error_timer);
                        new CountDownTimer(kabootar_response.getInt("penalty") * -1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                long seconds = millisUntilFinished/1000;
                                long minutes = seconds/60;
                                seconds %= 60;
                                String minutesStr = Long.toString(minutes);
                                if(minutesStr.length() == 1) minutesStr = "0" + minutesStr;
                                String secondsStr = Long.toString(seconds);
                                if(secondsStr.length() == 1) secondsStr = "0" + secondsStr;
                                timerField.setText(minutesStr + ":" + secondsStr);
                            }

                            @Override
                            public void onFinish() {
                                timerField.setVisibility(View.GONE);
                                root.findViewById(R.id.kabootar_login_error_message).setVisibility(View.GONE);
                                btnLogin.setEnabled(true);
                            }
                        }.start();
                        root.findViewById(R.id.kabootar_login_error_timer).setVisibility(View.VISIBLE);
                    }
                    else {
                        // Any other status shows the server message, or "ERROR" if none is given,
                        // and allows a retry at once.
                        String err_message = kabootar_response.has("message") ? kabootar_response.getString("message") : "ERROR";
                        ((TextView) root.findViewById(R.id.kabootar_login_error_message)).setText(err_message);
                        root.findViewById(R.id.kabootar_login_error_message).setVisibility(View.VISIBLE);
                        btnLogin.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A response that is not JSON, or that lacks "status" or "penalty", only
                    // re-enables the button; no message is shown.
                    btnLogin.setEnabled(true);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must follow the "NOK" path of kabootarVerify. Otherwise the defaults temp_app_id -1 and
     * temp_app_rand "" are what gets sent and saved. It runs off the UI thread like kabootarLogin.
     */
    public void kabootarComplete(final View root) {
        final View btnComplete = root.findViewById(R.id.btn_login_complete);

        TextInputEditText tietName = root.findViewById(R.id.input_login_fullname);
        final String fullname = tietName.getText().toString();
        JSONObject request = new JSONObject();
        try {
            request.put("id", temp_app_id);
            request.put("rand", temp_app_rand);
            request.put("fullname", fullname);
        }
        catch (JSONException ignored) {}
        // Sends the temp id and rand kept from checkAuth together with the typed full name.
        final String kabootar_res = WebService.sendRequest(getActivity(), "Kabootar", "phase2Auth", request);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject kabootar_response = new JSONObject(kabootar_res);
                    if(kabootar_response.getString("status").equals("success")) {
                        // On success the temp values become the saved identity: the userId and
                        // userRand settings plus the Configs statics. MyFirebaseInstanceIDService
                        // checks those statics before sending a refreshed token.
                        int app_id = temp_app_id;
                        String app_rand = temp_app_rand;
                        Configs.sql.saveSetting("userId", Integer.toString(app_id));
                        Configs.sql.saveSetting("userRand", app_rand);
                        Configs.user_id = Integer.toString(app_id);
                        Configs.user_rand = app_rand;
                        // Finishing the host activity after starting MainActivity means Back does
                        // not return to the login screen.
                        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                        getActivity().finish();
                    }
                    else {
                        String err_message = kabootar_response.has("message") ?
                                kabootar_response.getString("message") : "ERROR";
                        // On failure the user gets a toast with the server message and the third
                        // error label becomes visible.
                        Toast.makeText(getActivity(), "ورود به گلستان:\n" + err_message, Toast.LENGTH_LONG).show();
                        root.findViewById(R.id.kabootar_login_error_message_3).setVisibility(View.VISIBLE);
                        btnComplete.setEnabled(true);
                    }
                } catch (JSONException e) {
                    btnComplete.setEnabled(true);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the cell number and typed code to checkAuth, along with the fixed app version number
     * and name and the Android release string. It runs off the UI thread like kabootarLogin.
     */
    public void kabootarVerify(final View root) {
        final View btnVerify = root.findViewById(R.id.btn_login_verify);

        TextInputEditText tietCell = root.findViewById(R.id.input_login_cell);
        final String cell = tietCell.getText().toString();
        TextInputEditText tietVNum = root.findViewById(R.id.input_login_vnum);
        final String verify_num = tietVNum.getText().toString();
        JSONObject request = new JSONObject();
        try {
            request.put("cell", cell);
            request.put("value", verify_num);
            request.put("app_version", 171);
            request.put("app_vname", "3.3.1-golestanapp");
            request.put("android", Build.VERSION.RELEASE);
        }
        catch (JSONException ignored) {}
        final String kabootar_res = WebService.sendRequest(getActivity(), "Kabootar", "checkAuth", request);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject kabootar_response = new JSONObject(kabootar_res);
                    if(kabootar_response.getString("status").equals("success")) {
                        // The toast shows for every success status before "k_stat" is read,
                        // including the incomplete-profile case. If "k_stat" is missing, getString
                        // throws after the toast and the catch re-enables the button.
                        Toast.makeText(getActivity(), "ورود به گلستان:\nورود با موفقیت انجام شد", Toast.LENGTH_LONG).show();
                        // For "NOK" nothing is saved yet. The credentials stay in the temp fields
                        // and the name box replaces the verify box.
                        if(kabootar_response.getString("k_stat").equals("NOK")) {
                            // set temporary values of app_id & app_rand until the profile is completed
                            temp_app_id = kabootar_response.getInt("app_id");
                            temp_app_rand = kabootar_response.getString("rand");

                            root.findViewById(R.id.kabootar_verify_box).setVisibility(View.GONE);
                            root.findViewById(R.id.kabootar_complete).setVisibility(View.VISIBLE);
                        }
                        else {
                            // Any other "k_stat" saves the credentials at once, with the same
                            // steps as a successful kabootarComplete.
                            int app_id = kabootar_response.getInt("app_id");
                            String app_rand = kabootar_response.getString("rand");
                            Configs.sql.saveSetting("userId", Integer.toString(app_id));
                            Configs.sql.saveSetting("userRand", app_rand);
                            Configs.user_id = Integer.toString(app_id);
                            Configs.user_rand = app_rand;
                            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                            getActivity().finish();
                        }
                    }
                    else {
                        String err_message = kabootar_response.has("message") ?
                                kabootar_response.getString("message") : "ERROR";
                        root.findViewById(R.id.kabootar_login_error_message_2).setVisibility(View.VISIBLE);
                        ((TextView) root.findViewById(R.id.kabootar_login_error_message_2)).setText(err_message);
                        ((TextInputEditText) root.findViewById(R.id.input_login_vnum)).setText("");
                        btnVerify.setEnabled(true);
                    }
                } catch (JSONException e) {
                    btnVerify.setEnabled(true);
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Each action button is disabled before its thread starts, so repeated taps can't send
     * overlapping requests. The request method's failure paths turn it back on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_kabootar_login, container, false);

        // Back switches boxes and gives back the send button, which stays disabled after a successful
        // request. A running resend countdown keeps going and still updates its text.
        root.findViewById(R.id.kabootar_login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                root.findViewById(R.id.kabootar_send_sms_box).setVisibility(View.VISIBLE);
                root.findViewById(R.id.kabootar_verify_box).setVisibility(View.GONE);
                root.findViewById(R.id.btn_login).setEnabled(true);
            }
        });

        root.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        kabootarLogin(root);
                    }
                })).start();
            }
        });

        root.findViewById(R.id.btn_login_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        kabootarVerify(root);
                    }
                })).start();
            }
        });

        root.findViewById(R.id.btn_login_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        kabootarComplete(root);
                    }
                })).start();
            }
        });

        return root;
    }

    /**
     * The event is forwarded only when the host implements the listener; otherwise nothing
     * happens.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null, and the fragment
        // still works.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the fragment from holding a detached activity.
        mListener = null;
    }

    /**
     * Optional callback for activities containing this fragment to receive
     * interaction events from it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
