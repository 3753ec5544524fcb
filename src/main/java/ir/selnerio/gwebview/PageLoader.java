/*
 * Loads pages through one static OkHttpClient. Its cookie jar keeps cookies in a static list, so
 * every call shares one session for the life of the process. inlineFeed sends either a GET or a
 * form POST, lets the client follow redirects, and takes the type and charset from the response.
 * With a handler, it decodes the body, runs the text through the handler's two steps and encodes
 * it again. WebResult carries the bytes, type, encoding and final URL to the web view as a
 * WebResourceResponse.
 */
package ir.selnerio.gwebview;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches the portal's pages for CustomWebViewClient, so that their text can be changed before
 * the web view sees it. The portal's cookies (its session) are kept in memory for all calls.
 */
public class PageLoader {

    /**
     * Every read and write of this list happens inside synchronized (cookies), so concurrent calls
     * cannot interleave their changes.
     */
    private static final List<Cookie> cookies = new ArrayList<Cookie>();

    private static final CookieJar cookieJar = new CookieJar() {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
            synchronized (cookies) {
                for (Cookie cookie : newCookies) {
                    // A stored cookie with the same name, domain, path and host-only flag is the
                    // same cookie, so it is removed before the new one is added. Other cookies
                    // with the same name stay.
                    for (Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
                        Cookie old = it.next();
                        if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                                && old.path().equals(cookie.path()) && old.hostOnly() == cookie.hostOnly())
                            it.remove();
                    }
                    // An expired cookie only deletes the one it replaces
                    if (cookie.expiresAt() > System.currentTimeMillis())
                        cookies.add(cookie);
                }
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<Cookie>();
            long now = System.currentTimeMillis();
            synchronized (cookies) {
                for (Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
                    Cookie cookie = it.next();
                    // Expired cookies are also dropped here, not only on save, because a cookie
                    // can expire while it is stored.
                    if (cookie.expiresAt() <= now)
                        it.remove();
                    else if (cookie.matches(url))
                        result.add(cookie);
                }
            }
            return result;
        }
    };

    /**
     * The client waits 30 s to connect and 120 s for each read or write. These are limits on
     * waiting between data, not on the whole call.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build();

    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");

    public static class WebResult {
        public byte[] xres;
        public String mime;
        public String encoding;
        // The URL the page finally came from (after redirects)
        public String url;

        public WebResult(byte[] xres, String mime, String encoding, String url) {
            this.xres = xres;
            this.mime = mime;
            this.encoding = encoding;
            this.url = url;
        }

        /**
         * A null body becomes an empty stream. The encoding may be null, since inlineFeed leaves
         * it null for pages without a handler and without a declared charset.
         */
        public WebResourceResponse getWebResponse() {
            return new WebResourceResponse(mime, encoding,
                    new ByteArrayInputStream(xres == null ? new byte[0] : xres));
        }
    }

    // Loads url (a POST of postData, already form-encoded, when postData is not null). With a
    // handler the page text goes through handler.overallChanges and then handler.inlineFeed(text,
    // final url). Null when the page could not be loaded.
    public static WebResult inlineFeed(String url, String postData, PageDataHandler handler) {
        Response response = null;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            // postData is sent as UTF-8 bytes with the form type and is not encoded again, so the
            // caller must have form-encoded it already.
            if (postData != null)
                builder.post(RequestBody.create(FORM, postData.getBytes("UTF-8")));
            else
                builder.get();
            response = client.newCall(builder.build()).execute();
            ResponseBody body = response.body();
            if (body == null)
                return null;
            // The whole body is read into memory before the finally block closes the response.
            byte[] bytes = body.bytes();
            // After redirects, response.request() is the last request, so this is the address that
            // actually answered rather than the one asked for.
            String finalUrl = response.request().url().toString();

            String mime = "text/html";
            String encoding = null;
            MediaType type = body.contentType();
            if (type != null) {
                // Parameters are dropped from the type. For "text/html; charset=windows-1256",
                // mime becomes "text/html" and encoding becomes "windows-1256". With no
                // Content-Type header, mime stays "text/html".
                mime = type.type() + "/" + type.subtype();
                Charset charset = type.charset();
                if (charset != null)
                    encoding = charset.name();
            }

            if (handler != null) {
                // Without a declared charset, handled text is decoded and re-encoded as UTF-8, and
                // that encoding is also what the web view is told.
                if (encoding == null)
                    encoding = "UTF-8";
                String text = new String(bytes, encoding);
                text = handler.overallChanges(text);
                text = handler.inlineFeed(text, finalUrl);
                // A null from the handler becomes an empty page rather than a failure.
                bytes = (text == null ? "" : text).getBytes(encoding);
            }
            return new WebResult(bytes, mime, encoding, finalUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (response != null)
                response.close();
        }
    }
}
