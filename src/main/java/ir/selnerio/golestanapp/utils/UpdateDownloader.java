/*
 * Downloads an APK with an HTTP POST on a background thread into the app's external cache
 * directory, reports percentage progress to an optional progress dialog, and then opens the
 * package installer on the saved file. doInBackground returns either the saved file path or a
 * string starting with "Error: ", and onPostExecute tells the two apart by that prefix. If the
 * task is cancelled, doInBackground returns null, and AsyncTask then calls onCancelled instead of
 * onPostExecute. That callback resets and dismisses the dialog. The context supplies the cache
 * directory, toasts and the installer launch, and toasts only appear when it is an
 * AppCompatActivity.
 */
package ir.selnerio.golestanapp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDownloader extends AsyncTask<String, Integer, String> {
    /**
     * Read on the background thread to find the cache directory, and on the UI thread for toasts
     * and the installer intent.
     */
    private Context context;
    ProgressDialog mProgressDialog;

    /**
     * The dialog may be null, and every callback checks it before use.
     */
    public UpdateDownloader(final Context context, ProgressDialog progressDialog) {
        this.context = context;
        this.mProgressDialog = progressDialog;
    }

    @Override
    protected String doInBackground(String... params) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // params[0] is the URL, and an optional params[1] is a form-encoded body sent as the
            // POST payload.
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Language", "en-US");
            // With only one parameter, the POST is sent with no body.
            if (params.length > 1) {
                connection.setRequestProperty("Content-Length", Integer.toString(params[1].getBytes().length));
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(params[1]);
                wr.flush();
                wr.close();
            }

            connection.connect();

            // Any status other than 200, even another 2xx, becomes an error string before the
            // response stream is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Error: Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }

            // This is -1 when the server sends no length, and then no progress is published.
            int fileLength = connection.getContentLength();
            input = connection.getInputStream();
            // The file name is fixed, so each download overwrites the previous APK.
            String outputPath = context.getExternalCacheDir() + "/GolestanApp.apk";
            output = new FileOutputStream(outputPath);

            byte[] data = new byte[4096];
            long total = 0;
            int count;
            // Reads chunks of up to 4096 bytes until end of stream.
            while ((count = input.read(data)) != -1) {
                // Cancellation is checked once per chunk, so a cancel takes effect after at most
                // one more read.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // For example, 1,048,576 of 2,097,152 bytes gives 104,857,600 / 2,097,152 = 50.
                // The total is a long, so total * 100 cannot overflow int for large files.
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
            return outputPath;
        } catch (Exception e) {
            // Any failure, such as a malformed URL or an I/O error, is turned into an "Error: "
            // string that onPostExecute shows.
            return "Error: " + e.toString();
        } finally {
            // Closes both streams on every exit path, and close failures are ignored.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        //show dialog
        if (mProgressDialog != null)
            mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // if we get here, length is known, now set indeterminate to false
        if (mProgressDialog != null) {
            // The first update switches the dialog out of indeterminate mode on a 0..100 scale.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(final String result) {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        // The prefix is what separates an error message from a file path.
        if (result != null && result.startsWith("Error: ")) {
            if (context instanceof AppCompatActivity) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "ورود به گلستان:\n" + "خطا در دریافت نسخه جدید نرم\u200cافزار. لطفا مجددا امتحان کنید.\n" + result, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else {
            try {
                if (context instanceof AppCompatActivity) {
                    ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "ورود به گلستان:\n" + "نسخه جدیدی از نرم\u200cافزار آماده است. بروزرسانی کنید.", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(new File(result));
                uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this.context, "ir.selnerio.golestanapp.provider", new File(result)) : uri;
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } catch (Exception e) {
                // Catches failures such as the provider rejecting the path or no activity handling
                // the intent.
                Toast.makeText(context, "ورود به گلستان:\n" + "خطا در دریافت نسخه جدید نرم\u200cافزار. لطفا مجددا امتحان کنید.\n" + e, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (mProgressDialog != null) {
            // Resets the dialog to indeterminate at zero before dismissing it, so a reused dialog
            // does not start from stale progress.
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(0);
            mProgressDialog.dismiss();
        }
    }
}
