/*
 * Sends form-encoded POST requests to one service URL, with module and request as query
 * parameters, and returns the response body as a string. It returns "" when there is no network or
 * when anything fails. While a call runs, progress is shown on the caller's UI thread: a shared
 * ProgressDialog for login and settings screens or forced cases, or otherwise MainActivity's
 * spinner view. Successful bodies are saved through Configs.sql.saveCache, and a cache-mode call
 * returns the stored value with no network access or progress UI. The HTTP client and the dialog
 * are static, so all callers share them.
 */
package ir.selnerio.golestanapp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ir.selnerio.golestanapp.MainActivity;
import ir.selnerio.golestanapp.R;
import ir.selnerio.golestanapp.SettingsActivity;
import ir.selnerio.golestanapp.login.LoginActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WebService {
    /**
     * Built on the first sendRequest call and reused afterwards, so connections are pooled across
     * requests.
     */
    private static OkHttpClient client;
    /**
     * Holds at most one dialog. showProgress dismisses any existing one before creating a new one,
     * and hideProgress clears the field.
     */
    private static ProgressDialog mProgressDialog;

    public WebService() {
    }

    /**
     * Defaults to a live network request.
     */
    public static String sendRequest(final Context context, final String module, final String request, JSONObject data) {
        return sendRequest(context, module, request, data, false);
    }

    private static void showProgress(Context context) {
        showProgress(context, false);
    }

    private static void showProgress(Context context, boolean force_progress_dialog) {
        showProgress(context, force_progress_dialog, false);
    }

    /**
     * Work is posted to the UI thread because sendRequest blocks and runs off it. Contexts that
     * are not an AppCompatActivity get no indicator at all.
     */
    private static void showProgress(final Context act, final boolean force_progress_dialog, final boolean very_force_progress_dialog) {
        if(act instanceof AppCompatActivity)
            ((AppCompatActivity) act).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Login and settings screens, or either force flag, get the dialog, and
                        // MainActivity otherwise gets its spinner.
                        if (act instanceof LoginActivity || act instanceof SettingsActivity || force_progress_dialog || very_force_progress_dialog) {
                            if (mProgressDialog != null)
                                mProgressDialog.dismiss();
                            mProgressDialog = new ProgressDialog(act);
                            mProgressDialog.setTitle("در حال بارگذاری");
                            mProgressDialog.setMessage("لطفا منتظر بمانید...");
                            // The strongest force stops the user from dismissing the dialog with
                            // back.
                            if (very_force_progress_dialog)
                                mProgressDialog.setCancelable(false);
                            mProgressDialog.show();
                        } else if (act instanceof MainActivity) {
                            MainActivity main_act = (MainActivity)act;
                            // Any exception here, such as the spinner view not being found, is
                            // swallowed so the indicator never fails a request.
                            View progress_spinner = main_act.findViewById(R.id.progress_spinner);
                            progress_spinner.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {}
                }
            });
    }

    private static void hideProgress(Context context) {
        hideProgress(context, false);
    }

    /**
     * The flag must match the one used in showProgress, or a forced dialog would stay open, or the
     * spinner would be hidden instead.
     */
    private static void hideProgress(final Context act, final boolean force_progress_dialog) {
        if(act instanceof AppCompatActivity)
            ((AppCompatActivity) act).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (act instanceof LoginActivity || act instanceof SettingsActivity || force_progress_dialog) {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                // Clearing the field keeps the next showProgress from dismissing a
                                // dialog that is already gone.
                                mProgressDialog = null;
                            }
                        } else if (act instanceof MainActivity) {
                            MainActivity main_act = (MainActivity)act;
                            View progress_spinner = main_act.findViewById(R.id.progress_spinner);
                            progress_spinner.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception ex) { }
                }
            });
    }

    /**
     * The call is synchronous through execute(), so it blocks until the whole body has been read.
     */
    public static String sendRequest(final Context context, final String module, final String request, JSONObject data, boolean use_cache) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                .build();
        }
        String cache;
        InputStream is = null;

        // Cache mode returns the stored body, or "" if loading throws, and never contacts the
        // server.
        if (use_cache) {
            try {
                cache = Configs.sql.loadCache(module, request, data);
            } catch (Exception ex) {
                cache = "";
            }
            return cache;
        }
        // For example, module "Kabootar" with any request gives a forced, non-cancelable dialog,
        // and request "changePassword" gives a forced but cancelable one.
        showProgress(context, request.equals("changePassword") || request.equals("getBestServer"), module.equals("Kabootar"));
        ConnectivityManager cm = null;
        // A null context skips the connectivity check.
        if (context != null) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // With no active connection, the progress is hidden, the no-internet error is
                // shown, and "" is returned without sending anything.
                if (networkInfo == null || !networkInfo.isConnected()) {
                    hideProgress(context, request.equals("changePassword") || request.equals("getBestServer") || module.equals("Kabootar"));
                    Utils.displayNoInternetError(context);
                    return "";
                }
            }
        }
        try {
            String temp = "";

            // Module and request are appended to the query string as given, without encoding.
            String url = Configs.service_url + "?module=" + module + "&request=" + request;

            Request.Builder req_builder = new Request.Builder();

            FormBody.Builder formBuilder = new FormBody.Builder();
            // The data must be non-null. getString turns numbers and booleans into text, and keys
            // that cannot be read are skipped.
            Iterator<String> keys = data.keys();
            String fixedUrl = "";
            while (keys.hasNext()) {
                String currentKey = keys.next();
                String currentValue = null;
                try {
                    currentValue = data.getString(currentKey);
                    if (fixedUrl.length() != 0) {
                        fixedUrl += "&";
                    }

                    fixedUrl += URLEncoder.encode(currentKey) + "=" + URLEncoder.encode(currentValue);
                    formBuilder.add(currentKey, currentValue);
                } catch (JSONException e) {
                    continue;
                }
            }


            req_builder.url(url).post(formBuilder.build());
            Request req = req_builder.build();

            Response response = client.newCall(req).execute();

            is = response.body().byteStream();
            // A non-2xx status throws, which leads to the shared failure path below.
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code());

            Reader reader = null;
            reader = new InputStreamReader(is, "UTF-8");
            char[] buffer = new char[500];
            int temp_charlen;
            // Decodes the body as UTF-8 in 500-character chunks.
            while ((temp_charlen = reader.read(buffer, 0, buffer.length)) > 0) {
                temp += new String(buffer, 0, temp_charlen);
            }
            response.close();
            // The cache is written only after the whole body has been read, keyed by module,
            // request and data.
            Configs.sql.saveCache(module, request, data, temp);
            Utils.dismissAllInternetErrors(context);

            hideProgress(context, request.equals("changePassword") || request.equals("getBestServer") || module.equals("Kabootar"));
            return temp;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The body stream is closed on both the success return and the failure path.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // Uses the same flag logic as showProgress, so forced dialogs are closed.
        hideProgress(context, request.equals("changePassword") || request.equals("getBestServer") || module.equals("Kabootar"));
        Utils.displayNoInternetError(context);
        return "";
    }
}
