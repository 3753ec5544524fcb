/*
 * Lets the user attach an email address to their account from an activity sized like a dialog.
 * Google sign-in starts in signInWithGoogle and its result comes back in onActivityResult. There
 * the account details, together with the stored user id, rand and cell, are posted on a worker
 * thread; on success the email is saved and the activity closes. A second button takes a typed
 * address and asks the server to send a verification mail, and a third opens a tutorial page.
 * Every network call runs off the main thread, and its reply is handled back on the main thread
 * through runOnUiThread.
 */
package ir.selnerio.golestanapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import ir.selnerio.golestanapp.utils.Configs;
import ir.selnerio.golestanapp.utils.WebService;

public class EmailAuthActivity extends AppCompatActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built on the first Google button tap and reused on later taps, so only one auto-managed
     * client is ever registered with this activity.
     */
    GoogleApiClient googleApiClient;
    /**
     * Tags the sign-in launch so onActivityResult can pick out its reply from any other activity
     * result.
     */
    final int signInRequestCode = 1001;



    /**
     * Registered as the failure listener through enableAutoManage in signInWithGoogle.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
    }

    /**
     * Must run before setContentView, because Android only accepts requestWindowFeature before
     * content is added. The window dims what lies behind it at half strength.
     */
    public void configureDialogWindow() {
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1.0f;
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Portrait 1080x1920 gives a 972x1344 window; landscape 1920x1080 gives 1344x864. A square
        // screen takes the landscape branch.
        if(height>width)
            getWindow().setLayout((int) (width * 0.9), (int) (height * 0.7));
        else
            getWindow().setLayout((int) (width * 0.7), (int) (height * 0.8));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed sign-in is ignored without any message, and the activity stays
        // open.
        if (requestCode == signInRequestCode) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if(result.isSuccess()) {
                final GoogleSignInAccount account = result.getSignInAccount();
                final String email = account.getEmail();
               final String id = account.getId();
                final String name = account.getDisplayName();
                // An account without a photo sends an empty string instead of null.
                final String img = account.getPhotoUrl()!=null?account.getPhotoUrl().toString():"";
                // The request goes to a worker thread, and its JSON body is built there from the
                // account fields captured as finals above.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("oauth_type", "GOOGLE");
                            jsonObject.put("oauth_id", id);
                            jsonObject.put("oauth_email", email);
                            jsonObject.put("oauth_name", name);
                            jsonObject.put("oauth_image", img);
                            jsonObject.put("id", Configs.user_id);
                            jsonObject.put("rand", Configs.user_rand);
                            // The cell number comes from local settings, not from the Google
                            // account.
                            jsonObject.put("cell", Configs.sql.loadSetting("UserCell"));
                        } catch (JSONException e) {}
                        final String response = WebService.sendRequest(EmailAuthActivity.this, "Kabootar", "updateEmailAuth", jsonObject);
                        try {
                            final JSONObject jo = new JSONObject(response);
                            // A reply that is not JSON throws, and the outer catch swallows it. One
                            // without a status is shown as an error.
                            if(jo.optString("status").equals("success")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(EmailAuthActivity.this, "ایمیل شما با موفقیت بروزرسانی شد", Toast.LENGTH_LONG).show();
                                        // The email is stored locally only after the server
                                        // confirms the update. finish() then closes this
                                        // dialog-style activity.
                                        Configs.sql.saveSetting("UserEmail", email);
                                        finish();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This default text stays when the reply has no "message"
                                        // field, because getString throws and the empty catch
                                        // keeps the default.
                                        String message = "در هنگام ثبت آدرس ایمیل شما خطایی رخ داد. لطفا مجددا امتحان کنید.";
                                        try {
                                            message = jo.getString("message");
                                        } catch (JSONException e) {
                                        }
                                        new AlertDialog.Builder(EmailAuthActivity.this)
                                                .setTitle("خطا")
                                                .setMessage(message)
                                                .setPositiveButton("بستن", null).show();
                                    }
                                });
                            }
                        } catch (JSONException e) {}
                    }
                }).start();
                // These logs run at once on the main thread, before the request finishes.
                // String.valueOf writes "null" when the account has no display name.
                Log.e("NAME", String.valueOf(name));
                Log.e("IMAGE", img);
                Log.e("EMAIL", email);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the Google button uses this listener; taps on any other id do nothing.
        switch (v.getId()) {
            case R.id.sign_in_button :
                signInWithGoogle();
                break;
        }
    }

    private void signInWithGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();
        if(googleApiClient==null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
        // The sign-in screen reports back through onActivityResult with signInRequestCode.
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), signInRequestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureDialogWindow();
        setContentView(R.layout.activity_email_auth);
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        // Manual path: the user types an address, and the server is asked to send a verification
        // mail to it.
        findViewById(R.id.yahoo_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View emailView = getLayoutInflater().inflate(R.layout.email_entry, null);
                new AlertDialog.Builder(EmailAuthActivity.this)
                        .setTitle("ثبت ایمیل")
                        .setView(emailView)
                        .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The text is read when the confirm button is pressed and sent as
                                // typed, with no local check, so an empty field is sent too.
                                final String email = ((EditText)emailView.findViewById(R.id.email_address_input)).getText().toString();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONObject jo = new JSONObject();
                                        try {
                                            jo.put("email", email);
                                            jo.put("app_id", Configs.user_id);
                                            jo.put("app_rand", Configs.user_rand);
                                        } catch (JSONException e) {}
                                        // Unlike the Google path, this neither saves the email nor
                                        // closes the activity; it only reports whether the send
                                        // worked.
                                        final String response = WebService.sendRequest(EmailAuthActivity.this, "Kabootar", "sendEmailVerification", jo);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Parsing happens on the main thread. A reply that
                                                    // is not JSON shows no toast, because the catch
                                                    // below swallows it.
                                                    JSONObject jo = new JSONObject(response);
                                                    if(jo.optString("status").equals("success")) {
                                                        Toast.makeText(EmailAuthActivity.this,
                                                                "یک ایمیل برای شما ارسال شد. لطفا ایمیل خود را چک کرده و روی لینک آن کلیک کنید.", Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(EmailAuthActivity.this,
                                                                "در ارسال ایمیل خطایی رخ داد. لطفا آدرس ایمیل خود را کنترل کنید و مجدد اقدام کنید.", Toast.LENGTH_LONG).show();
                                                    }
                                                } catch (JSONException e) {}
                                            }
                                        });
                                    }
                                }).start();
                            }
                        })
                        .setNegativeButton("انصراف", null)
                        .show();
            }
        });
        findViewById(R.id.create_email_tutorial_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A link stored in settings takes precedence; the built-in address is used only
                // when that setting returns null.
                String url = Configs.sql.loadSetting("create_email_tutorial_link");
                if(url==null) url = "https://app.example/?page=create_email_tutorial";
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
    }
}
