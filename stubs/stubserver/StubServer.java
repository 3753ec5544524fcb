// Stand-in for the app's web service (service.php: module/request, form fields in, JSON out) and
// for the university's Golestan portal: neither can be reached from this machine. One HTTP server
// on 127.0.0.1 (any free port), started in-process by tests and by the example. Its data comes
// from stubs/stubserver/data.json (or the file named by the system property "stubserver.data");
// its state (users made by the SMS login, codes sent, tickets, e-mails, tokens, portal sessions)
// lives in memory. Answers are computed from each request and that state. It gives no account
// credit by itself (remaining_days 0); only a test's own giveCredit call does.
//
//   /service/service.php?module=M&request=R   the web service (WebService.sendRequest)
//   /service/verify_email?u=ID&t=TOKEN        the link of the e-mails "sent" (see mailbox())
//   /portal/<univ id>/LoginPage.htm, Home.aspx, Logout.aspx   the Golestan portal
//   /social/<name>.png, /help/<name>, /update.apk             icons, help pages, update file
//
// Texts "sent" by SMS are kept in outbox(), in the form Utils.readVerifySMS reads.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StubServer {
    public static final String PACKAGE_NAME = "ir.selnerio.golestanapp";
    public static final String SMS_PREFIX = "کد تایید گلستان اپ:\n";

    private static final String MSG_BAD_USER = "کاربر یافت نشد. لطفا دوباره وارد شوید.";
    private static final String MSG_BAD_RAND = "نشست شما معتبر نیست. لطفا دوباره وارد شوید.";
    private static final String MSG_BAD_SIGN = "امضای درخواست معتبر نیست.";

    private final HttpServer http;
    private final ExecutorService pool;
    private final String secret, base;
    private final JSONObject data;
    private final long startedAt = System.currentTimeMillis() / 1000 * 1000;
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
    private final Map<String, long[]> codes = new HashMap<String, long[]>(); // cell -> {code, sentAt, tries}
    private final Map<String, Long> lastSent = new HashMap<String, Long>();
    private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>(); // portal
    private final Map<String, String[]> pendingEmails = new HashMap<String, String[]>(); // token -> {id, email}
    private final List<String> outbox = new ArrayList<String>(), mailbox = new ArrayList<String>(),
            requests = new ArrayList<String>();
    private int nextUserId = 1001, nextTicketId = 1;

    /** secret = Utils.SHA1(packageName + Utils.getAppSignature(ctx)), as the app's Security uses. */
    public static StubServer start(String appSecret) throws IOException {
        return start(appSecret, System.getProperty("stubserver.data", "stubs/stubserver/data.json"));
    }

    public static StubServer start(String appSecret, String dataPath) throws IOException {
        return new StubServer(appSecret, dataPath);
    }

    /** The secret the app computes from its package name and its signature string. */
    public static String secretFor(String appSignature) {
        return sha1(PACKAGE_NAME + appSignature);
    }

    private StubServer(String appSecret, String dataPath) throws IOException {
        if (System.getProperty("java.awt.headless") == null)
            System.setProperty("java.awt.headless", "true");
        secret = appSecret;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String host = "127.0.0.1:" + http.getAddress().getPort();
        base = "http://" + host;
        String text = new String(Files.readAllBytes(Paths.get(dataPath)), "UTF-8");
        try {
            data = new JSONObject(text.replace("{BASE}", base).replace("{HOST}", host));
            JSONArray list = data.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject u = new JSONObject(list.getJSONObject(i).toString());
                users.put(u.getInt("id"), u);
                nextUserId = Math.max(nextUserId, u.getInt("id") + 1);
                JSONArray t = u.getJSONArray("tickets");
                for (int j = 0; j < t.length(); j++)
                    nextTicketId = Math.max(nextTicketId, t.getJSONObject(j).getInt("id") + 1);
            }
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataPath + ": " + e.getMessage());
        }
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(ex, 500, "text/plain; charset=utf-8", ("error: " + e).getBytes("UTF-8"));
                } finally {
                    ex.close();
                }
            }
        });
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
    }

    public String baseUrl() { return base; }

    public String serviceUrl() { return base + "/service/service.php"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** SMS texts "sent", newest last, each "کد تایید گلستان اپ:\n<code>". */
    public synchronized List<String> outbox() { return new ArrayList<String>(outbox); }

    /** E-mails "sent" by sendEmailVerification, newest last; each holds its verify link. */
    public synchronized List<String> mailbox() { return new ArrayList<String>(mailbox); }

    /** "Module/request" of every web service call received, oldest first. */
    public synchronized List<String> requests() { return new ArrayList<String>(requests); }

    /** A copy of a user's state (id, rand, cell, fullname, email, token, remaining_days,
     *  charge_type, charge, univ_id, tickets, gifts...), or null. */
    public synchronized JSONObject user(int id) {
        JSONObject u = users.get(id);
        try {
            if (u == null) return null;
            JSONObject copy = new JSONObject(u.toString());
            copy.put("charge", chargeText(u));
            return copy;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Gives a user days of credit. The stand-in gives none by itself: only a test's own call does. */
    public synchronized void giveCredit(int id, int days) throws JSONException {
        users.get(id).put("remaining_days", days);
    }

    public synchronized JSONObject userByCell(String cell) {
        JSONObject u = findByCell(cell);
        return u == null ? null : user(u.optInt("id"));
    }

    // ---------------------------------------------------------------- routing

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), "UTF-8"));
        if (path.equals("/service/service.php")) {
            Map<String, String> f = new HashMap<String, String>(q);
            f.putAll(form);
            f.remove("module");
            f.remove("request");
            String name = q.get("module") + "/" + q.get("request");
            JSONObject res;
            synchronized (this) {
                requests.add(name);
                res = service(name, f);
            }
            send(ex, 200, "application/json; charset=utf-8", res.toString().getBytes("UTF-8"));
        } else if (path.equals("/service/verify_email")) {
            String msg = verifyEmail(q.get("u"), q.get("t"));
            sendHtml(ex, 200, "<html><head><meta charset=\"utf-8\"></head><body dir=\"rtl\"><p>" + msg + "</p></body></html>");
        } else if (path.startsWith("/portal/")) {
            portal(ex, path, form);
        } else if (path.startsWith("/social/") && data.getJSONObject("social_icons").has(path.substring(8))) {
            long since = ex.getRequestHeaders().getFirst("If-Modified-Since") == null ? 0
                    : parseHttpDate(ex.getRequestHeaders().getFirst("If-Modified-Since"));
            ex.getResponseHeaders().set("Last-Modified", httpDate(startedAt));
            if (since >= startedAt)
                send(ex, 304, null, null);
            else
                send(ex, 200, "image/png", image(data.getJSONObject("social_icons").getString(path.substring(8)), 96, 96, "png", true));
        } else if (path.startsWith("/help/") && data.getJSONObject("help_pages").has(path.substring(6))) {
            sendHtml(ex, 200, data.getJSONObject("help_pages").getString(path.substring(6)));
        } else if (path.equals("/update.apk")) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=GolestanApp.apk");
            send(ex, 200, "application/vnd.android.package-archive", updateApk());
        } else {
            send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes("UTF-8"));
        }
    }

    private JSONObject service(String name, Map<String, String> f) throws Exception {
        switch (name) {
            case "Kabootar/doAuth": return doAuth(f);
            case "Kabootar/checkAuth": return checkAuth(f);
            case "Kabootar/phase2Auth": return phase2Auth(f);
            case "Kabootar/updateEmailAuth": return updateEmailAuth(f);
            case "Kabootar/sendEmailVerification": return sendEmailVerification(f);
            case "AppV/getAppStatus": return getAppStatus(f);
            case "AppV/newVersionCheck": return newVersionCheck(f);
            case "AppV/getServersList3": return getServersList(f);
            case "AppV/getBestServer": return getBestServer(f);
            case "AppV/getAppTickets": return getAppTickets(f);
            case "AppV/addAppTicket": return addAppTicket(f);
            case "AppV/getGiftsList": return getGiftsList(f);
            case "AppV/requestSlider": return requestSlider();
            case "AppV/requestSliderImage": return requestSliderImage(f);
            case "AppV/getUserInfo": return getUserInfo(f);
            case "AppV/updateUserInfo": return updateUserInfo(f);
            case "AppV/loadBackgroundAjaxData": return loadBackgroundAjaxData(f);
            case "Blog/getEventsTitles": return getEventsTitles(f);
            case "Blog/getEventDetails": return getEventDetails(f);
            case "Blog/getUnivBlogPost": return getUnivBlogPost(f);
            case "Blog/getUnivBlogPostTitles": return getUnivBlogPostTitles(f);
            case "Firebase/updateToken": return updateToken(f);
            case "PageTrans/getTransTableEncryptedSigned": return getTransTable(f);
            default: return err("درخواست ناشناخته: " + name);
        }
    }

    // ---------------------------------------------------------------- Kabootar (SMS login)

    private JSONObject doAuth(Map<String, String> f) throws JSONException {
        String miss = missing(f, "cell");
        if (miss != null) return err(miss);
        String cell = unsign(f.get("cell"));
        if (cell == null) return err(MSG_BAD_SIGN);
        cell = normalizeCell(cell);
        if (!cell.matches("09[0-9]{9}")) return err("شماره تلفن همراه وارد شده صحیح نیست.");
        JSONObject sms = data.getJSONObject("sms");
        int wait = sms.getInt("resend_seconds");
        long now = System.currentTimeMillis();
        Long last = lastSent.get(cell);
        if (last != null && now - last < wait * 1000L) {
            int left = (int) ((wait * 1000L - (now - last) + 999) / 1000);
            return status("penalty").put("penalty", -left)
                    .put("message", String.format(Locale.US, "برای درخواست دوباره کد، %d ثانیه صبر کنید.", left));
        }
        long code = 0;
        for (int i = 0; i < sms.getInt("code_digits"); i++)
            code = code * 10 + (i == 0 ? 1 + random.nextInt(9) : random.nextInt(10));
        codes.put(cell, new long[]{code, now, 0});
        lastSent.put(cell, now);
        outbox.add(SMS_PREFIX + code);
        return ok().put("penalty", -wait).put("message", "کد تایید به شماره " + cell + " ارسال شد.");
    }

    private JSONObject checkAuth(Map<String, String> f) throws JSONException {
        String miss = missing(f, "cell", "value");
        if (miss != null) return err(miss);
        String cell = unsign(f.get("cell")), value = unsign(f.get("value"));
        if (cell == null || value == null) return err(MSG_BAD_SIGN);
        cell = normalizeCell(cell);
        value = normalizeCell(value);
        JSONObject sms = data.getJSONObject("sms");
        long[] code = codes.get(cell);
        if (code == null) return err("ابتدا کد تایید را درخواست کنید.");
        if (System.currentTimeMillis() - code[1] > sms.getInt("code_ttl_seconds") * 1000L) {
            codes.remove(cell);
            return err("کد تایید منقضی شده است. لطفا کد جدید درخواست کنید.");
        }
        if (!value.equals(Long.toString(code[0]))) {
            if (++code[2] >= sms.getInt("max_tries")) {
                codes.remove(cell);
                return err("کد تایید چند بار اشتباه وارد شد. لطفا کد جدید درخواست کنید.");
            }
            return err("کد تایید اشتباه است.");
        }
        boolean forced = "true".equals(f.get("forced"));
        // the install already logged in (createAlert's verify sends its id and rand)
        JSONObject current = null;
        if (f.get("app_id") != null && authError(f.get("app_id"), f.get("rand")) == null)
            current = users.get(toInt(f.get("app_id")));
        JSONObject owner = findByCell(cell), u;
        if (owner == null) {
            u = current != null ? current : newUser(cell);
            u.put("cell", cell);
        } else if (owner == current) {
            u = owner;
        } else if (owner.optString("rand").length() > 0 && !forced) {
            return status("confirm").put("message",
                    "این شماره روی دستگاه دیگری فعال است. با ادامه، ورود آن دستگاه باطل می‌شود. ادامه می‌دهید؟");
        } else {
            u = owner;
            u.put("rand", newRand());
        }
        codes.remove(cell);
        if (u.optString("rand").length() == 0) u.put("rand", newRand());
        u.put("app_version", f.get("app_version")).put("app_vname", f.get("app_vname")).put("android", f.get("android"));
        return ok().put("k_stat", u.optString("fullname").trim().length() == 0 ? "NOK" : "OK")
                .put("app_id", u.getInt("id")).put("rand", u.getString("rand"));
    }

    private JSONObject phase2Auth(Map<String, String> f) throws JSONException {
        String miss = missing(f, "id", "rand", "fullname");
        if (miss != null) return err(miss);
        String e = authError(f.get("id"), f.get("rand"));
        if (e != null) return err(e);
        String name = f.get("fullname").trim();
        if (name.length() < 3) return err("نام و نام خانوادگی را کامل وارد کنید.");
        users.get(toInt(f.get("id"))).put("fullname", name);
        return ok().put("message", "اطلاعات شما ثبت شد.");
    }

    private JSONObject updateEmailAuth(Map<String, String> f) throws JSONException {
        String miss = missing(f, "id", "rand", "oauth_type", "oauth_email");
        if (miss != null) return err(miss);
        String e = authError(f.get("id"), f.get("rand"));
        if (e != null) return err(e);
        JSONObject u = users.get(toInt(f.get("id")));
        if (f.get("cell") != null && !normalizeCell(f.get("cell")).equals(u.optString("cell")))
            return err("شماره همراه با حساب کاربری شما یکی نیست.");
        if (!isEmail(f.get("oauth_email"))) return err("آدرس ایمیل معتبر نیست.");
        u.put("email", f.get("oauth_email").trim()).put("oauth_type", f.get("oauth_type"))
                .put("oauth_id", f.get("oauth_id")).put("oauth_name", f.get("oauth_name"));
        return ok().put("message", "ایمیل شما ثبت شد.");
    }

    private JSONObject sendEmailVerification(Map<String, String> f) throws JSONException {
        String miss = missing(f, "email", "app_id", "app_rand");
        if (miss != null) return err(miss);
        String e = authError(f.get("app_id"), f.get("app_rand"));
        if (e != null) return err(e);
        String email = f.get("email").trim();
        if (!isEmail(email)) return err("آدرس ایمیل معتبر نیست.");
        String token = newRand();
        pendingEmails.put(token, new String[]{f.get("app_id").trim(), email});
        mailbox.add("To: " + email + "\nبرای تایید ایمیل خود این پیوند را باز کنید:\n"
                + base + "/service/verify_email?u=" + f.get("app_id").trim() + "&t=" + token);
        return ok().put("message", "ایمیل تایید ارسال شد.");
    }

    private synchronized String verifyEmail(String id, String token) throws JSONException {
        String[] p = token == null ? null : pendingEmails.get(token);
        if (p == null || !p[0].equals(id) || users.get(toInt(id)) == null)
            return "پیوند تایید معتبر نیست.";
        pendingEmails.remove(token);
        users.get(toInt(id)).put("email", p[1]);
        return "ایمیل شما تایید شد.";
    }

    private JSONObject newUser(String cell) throws JSONException {
        JSONObject nu = data.getJSONObject("new_user");
        JSONObject u = new JSONObject().put("id", nextUserId++).put("rand", newRand()).put("cell", cell)
                .put("fullname", "").put("email", "").put("token", "")
                .put("remaining_days", nu.getInt("remaining_days")).put("charge_type", nu.getString("charge_type"))
                .put("extra_message", "").put("univ_id", 0).put("tickets", new JSONArray()).put("gifts", new JSONArray());
        users.put(u.getInt("id"), u);
        return u;
    }

    // ---------------------------------------------------------------- AppV

    private JSONObject getAppStatus(Map<String, String> f) throws JSONException {
        JSONObject settings = new JSONObject(), s = data.getJSONObject("settings");
        for (java.util.Iterator<String> it = s.keys(); it.hasNext(); ) {
            String k = it.next();
            settings.put(k, s.get(k).toString());
        }
        // an install not logged in yet (no app_id) gets the settings alone
        if (f.get("app_id") == null) return ok().put("settings", settings);
        String e = authError(f.get("app_id"), f.get("rand"));
        if (e != null) return err(e);
        JSONObject u = users.get(toInt(f.get("app_id")));
        int lastNews = toInt(f.get("last_news_id")), lastUniv = toInt(f.get("last_univ_news_id"));
        int unread = 0, unreadUniv = 0;
        JSONArray news = data.getJSONArray("news"), posts = data.getJSONArray("univ_posts");
        for (int i = 0; i < news.length(); i++)
            if (news.getJSONObject(i).getInt("id") > lastNews) unread++;
        int univ = u.optInt("news_univ_id", u.optInt("univ_id"));
        for (int i = 0; i < posts.length(); i++)
            if (posts.getJSONObject(i).getInt("univ_id") == univ && posts.getJSONObject(i).getInt("id") > lastUniv)
                unreadUniv++;
        String extra = u.optString("extra_message");
        return ok().put("settings", settings).put("remaining_days", u.getInt("remaining_days"))
                .put("charge", chargeText(u)).put("extra_message", extra.length() > 0 ? extra : data.optString("extra_message"))
                .put("charge_type", u.getString("charge_type"))
                .put("unread_blogs", unread).put("unread_univ_blogs", unreadUniv);
    }

    private JSONObject newVersionCheck(Map<String, String> f) throws JSONException {
        String miss = missing(f, "code");
        if (miss != null) return err(miss);
        JSONObject latest = data.getJSONObject("latest_version");
        int code = toInt(f.get("code"));
        if (code <= 0) return err("کد نسخه معتبر نیست.");
        if (code >= latest.getInt("code"))
            return status("no_update").put("message", "نسخه شما به‌روز است.");
        return ok().put("version_code", latest.getInt("code")).put("version_name", latest.getString("name"))
                .put("link", base + "/update.apk");
    }

    private JSONObject getServersList(Map<String, String> f) throws JSONException {
        String e = authError(f.get("app_id"), f.get("rand"));
        if (e != null) return err(e);
        JSONObject u = users.get(toInt(f.get("app_id")));
        JSONArray list = new JSONArray(), servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject s = servers.getJSONObject(i);
            list.put(new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name"))
                    .put("url", serverUrl(s)).put("avail", s.getInt("avail")).put("unavail_note", s.optString("unavail_note")));
        }
        boolean premium = "PREMIUM".equals(u.optString("charge_type")) && u.getInt("remaining_days") > 0;
        return ok().put("premium", premium).put("result", list);
    }

    private JSONObject getBestServer(Map<String, String> f) throws JSONException {
        String e = authError(f.get("app_id"), f.get("rand"));
        if (e != null) return err(e);
        String miss = missing(f, "server_id");
        if (miss != null) return err(miss);
        String sid = unsign(f.get("server_id"));
        if (sid == null) return err(MSG_BAD_SIGN);
        JSONObject s = findServer(toInt(sid)), u = users.get(toInt(f.get("app_id")));
        if (s == null) return err("دانشگاه یافت نشد.");
        if (s.getInt("avail") != 1) return err(s.optString("unavail_note"));
        if (u.getInt("remaining_days") <= 0) return err("اعتبار شما کافی نیست.");
        u.put("univ_id", s.getInt("id"));
        String brk = data.getJSONObject("settings").optString("maintenance_break", "false");
        return ok().put("url", serverUrl(s)).put("break", "true".equals(brk) ? "true" : "false")
                .put("vpn", s.optBoolean("vpn") ? "true" : "false");
    }

    private JSONObject getAppTickets(Map<String, String> f) throws JSONException {
        String e = authError(f.get("app_id"), f.get("rand"));
        if (e != null) return err(e);
        JSONArray tickets = users.get(toInt(f.get("app_id"))).getJSONArray("tickets"), list = new JSONArray();
        for (int i = tickets.length() - 1; i >= 0; i--) {
            JSONObject t = tickets.getJSONObject(i);
            list.put(new JSONObject().put("date", t.getString("date")).put("title", t.getString("title"))
                    .put("text", t.getString("text")).put("reply", t.optString("reply"))
                    .put("reply_time", t.optString("reply_time")));
            if (t.optString("reply").length() > 0) t.put("reply_seen", true);
        }
        return ok().put("result", list).put("cats", data.getJSONArray("ticket_cats"));
    }

    private JSONObject addAppTicket(Map<String, String> f) throws JSONException {
        String e = authError(f.get("app_id"), f.get("rand"));
        if (e != null) return err(e);
        String miss = missing(f, "title", "text", "cat_id");
        if (miss != null) return err(miss);
        boolean cat = false;
        JSONArray cats = data.getJSONArray("ticket_cats");
        for (int i = 0; i < cats.length(); i++)
            cat |= cats.getJSONObject(i).getInt("id") == toInt(f.get("cat_id"));
        if (!cat) return err("موضوع درخواست را انتخاب کنید.");
        if (f.get("title").trim().length() < 5) return err("عنوان درخواست خیلی کوتاه است.");
        if (f.get("text").trim().length() < 5) return err("متن درخواست خیلی کوتاه است.");
        String reply = data.optString("ticket_auto_reply");
        users.get(toInt(f.get("app_id"))).getJSONArray("tickets").put(new JSONObject().put("id", nextTicketId++)
                .put("date", now()).put("title", f.get("title").trim()).put("text", f.get("text").trim())
                .put("cat_id", toInt(f.get("cat_id"))).put("reply", reply)
                .put("reply_time", reply.length() > 0 ? now() : "").put("reply_seen", false));
        return ok().put("message", "درخواست پشتیبانی ثبت شد.");
    }

    private JSONObject getGiftsList(Map<String, String> f) throws JSONException {
        String e = authError(f.get("app_id"), f.get("rand"));
        if (e != null) return err(e);
        return ok().put("result", users.get(toInt(f.get("app_id"))).getJSONArray("gifts"));
    }

    private JSONObject requestSlider() throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        JSONArray slider = data.getJSONArray("slider");
        for (int i = 0; i < slider.length(); i++) {
            JSONObject s = slider.getJSONObject(i);
            JSONObject item = new JSONObject().put("id", s.getInt("id")).put("action", s.getString("action"))
                    .put("order", s.getInt("order"));
            int at = 0;
            while (at < items.size() && items.get(at).getInt("order") <= item.getInt("order")) at++;
            items.add(at, item);
        }
        return ok().put("result", new JSONArray(items));
    }

    private JSONObject requestSliderImage(Map<String, String> f) throws Exception {
        String miss = missing(f, "id");
        if (miss != null) return err(miss);
        JSONArray slider = data.getJSONArray("slider");
        for (int i = 0; i < slider.length(); i++)
            if (slider.getJSONObject(i).getInt("id") == toInt(f.get("id")))
                return ok().put("result", Base64.getEncoder().encodeToString(
                        image(slider.getJSONObject(i).getString("color"), 720, 300, "jpg", false)));
        return err("تصویر یافت نشد.");
    }

    private JSONObject getUserInfo(Map<String, String> f) throws JSONException {
        String e = authError(f.get("app_id"), f.get("rand"));
        if (e != null) return err(e);
        JSONObject u = users.get(toInt(f.get("app_id")));
        return ok().put("fullname", u.optString("fullname")).put("cell", u.optString("cell")).put("email", u.optString("email"));
    }

    private JSONObject updateUserInfo(Map<String, String> f) throws JSONException {
        String e = authError(f.get("app_id"), f.get("rand"));
        if (e != null) return err(e);
        String miss = missing(f, "type");
        if (miss != null) return err(miss);
        if (!f.get("type").equals("fullname")) return err("این مورد قابل تغییر نیست: " + f.get("type"));
        String name = f.get("fullname") == null ? "" : f.get("fullname").trim();
        if (name.length() < 3) return err("نام و نام خانوادگی را کامل وارد کنید.");
        users.get(toInt(f.get("app_id"))).put("fullname", name);
        return ok().put("message", "اطلاعات شما بروز شد.");
    }

    private JSONObject loadBackgroundAjaxData(Map<String, String> f) throws JSONException {
        JSONArray news = data.getJSONArray("news"), fresh = new JSONArray();
        int last = toInt(f.get("last_id"));
        for (int i = 0; i < news.length(); i++)
            if (news.getJSONObject(i).getInt("id") > last) fresh.put(newsTitle(news.getJSONObject(i)));
        JSONObject ticket;
        JSONObject u = f.get("app_id") == null ? null : users.get(toInt(f.get("app_id")));
        if (u == null) {
            ticket = err(MSG_BAD_USER).put("count", 0);
        } else {
            int count = 0;
            JSONArray t = u.getJSONArray("tickets");
            for (int i = 0; i < t.length(); i++)
                if (t.getJSONObject(i).optString("reply").length() > 0 && !t.getJSONObject(i).optBoolean("reply_seen"))
                    count++;
            ticket = ok().put("count", count);
        }
        return ok().put("blog", ok().put("result", fresh)).put("ticket", ticket);
    }

    // ---------------------------------------------------------------- Blog, Firebase, PageTrans

    private JSONObject getEventsTitles(Map<String, String> f) throws JSONException {
        String e = authError(f.get("app_id"), f.get("app_rand"));
        if (e != null) return err(e);
        JSONArray news = data.getJSONArray("news"), list = new JSONArray();
        for (int i = news.length() - 1; i >= 0; i--)
            list.put(newsTitle(news.getJSONObject(i)));
        return ok().put("result", list);
    }

    private JSONObject getEventDetails(Map<String, String> f) throws JSONException {
        String e = authError(f.get("app_id"), f.get("app_rand"));
        if (e != null) return err(e);
        String miss = missing(f, "id");
        if (miss != null) return err(miss);
        JSONArray news = data.getJSONArray("news");
        for (int i = 0; i < news.length(); i++)
            if (news.getJSONObject(i).getInt("id") == toInt(f.get("id")))
                return ok().put("result", new JSONObject().put("title", news.getJSONObject(i).getString("title"))
                        .put("text", news.getJSONObject(i).getString("text")));
        return err("خبر یافت نشد.");
    }

    private JSONObject getUnivBlogPost(Map<String, String> f) throws JSONException {
        String e = authError(f.get("app_id"), f.get("app_rand"));
        if (e != null) return err(e);
        String miss = missing(f, "id", "univ_id");
        if (miss != null) return err(miss);
        JSONArray posts = data.getJSONArray("univ_posts");
        for (int i = 0; i < posts.length(); i++) {
            JSONObject p = posts.getJSONObject(i);
            if (p.getInt("id") == toInt(f.get("id")) && p.getInt("univ_id") == toInt(f.get("univ_id")))
                return ok().put("result", new JSONObject().put("title", p.getString("title")).put("text", p.getString("text")));
        }
        return err("خبر یافت نشد.");
    }

    private JSONObject getUnivBlogPostTitles(Map<String, String> f) throws JSONException {
        String miss = missing(f, "univ_id");
        if (miss != null) return err(miss);
        int univ = toInt(f.get("univ_id"));
        if (findServer(univ) == null) return err("دانشگاه یافت نشد.");
        JSONObject u = f.get("app_id") == null ? null : users.get(toInt(f.get("app_id")));
        if (u != null) u.put("news_univ_id", univ);
        JSONArray posts = data.getJSONArray("univ_posts"), list = new JSONArray();
        for (int i = posts.length() - 1; i >= 0; i--) {
            JSONObject p = posts.getJSONObject(i);
            if (p.getInt("univ_id") == univ)
                list.put(new JSONObject().put("id", p.getInt("id")).put("title", p.getString("title"))
                        .put("datetime", p.getString("datetime")));
        }
        return ok().put("result", list);
    }

    private JSONObject updateToken(Map<String, String> f) throws JSONException {
        String e = authError(f.get("app_id"), f.get("rand"));
        if (e != null) return err(e);
        String miss = missing(f, "token");
        if (miss != null) return err(miss);
        users.get(toInt(f.get("app_id"))).put("token", f.get("token"));
        return ok();
    }

    private JSONObject getTransTable(Map<String, String> f) throws Exception {
        String mode = "true".equals(f.get("compat")) ? "compat" : "chrome";
        String plain = data.getJSONObject("translation_table").toString().replace("{BROWSER}", mode);
        byte[] text = plain.getBytes("UTF-8");
        // The IV comes from the table, so one table always gives the same string (and hash)
        byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(text), 16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(secret.getBytes("UTF-8"), 16), "AES"),
                new IvParameterSpec(iv));
        byte[] ct = c.doFinal(text);
        byte[] all = Arrays.copyOf(iv, 16 + ct.length);
        System.arraycopy(ct, 0, all, 16, ct.length);
        String enc = Base64.getEncoder().encodeToString(all);
        String res = enc + "::" + sha1(enc + secret);
        if (sha1(res).equals(f.get("hash")))
            return status("not_modified").put("message", "جدول ترجمه به‌روز است.");
        return ok().put("res", res);
    }

    // ---------------------------------------------------------------- the Golestan portal

    private void portal(HttpExchange ex, String path, Map<String, String> form) throws Exception {
        String[] parts = path.split("/"); // "", "portal", univ id, page
        JSONObject univ = parts.length == 4 ? findServer(toInt(parts[2])) : null;
        if (univ == null) {
            sendHtml(ex, 404, "<html><body>404</body></html>");
            return;
        }
        String dir = base + "/portal/" + univ.getInt("id") + "/";
        String page = parts[3], sid = cookie(ex, "ASP.NET_SessionId");
        JSONObject session;
        synchronized (this) {
            session = sid == null ? null : sessions.get(sid);
        }
        if (session != null && session.getInt("univ_id") != univ.getInt("id")) session = null;
        JSONObject portal = data.getJSONObject("portal");
        if (page.equalsIgnoreCase("LoginPage.htm")) {
            if (!ex.getRequestMethod().equals("POST")) {
                sendHtml(ex, 200, loginPage(univ, ""));
                return;
            }
            String user = form.get("F80351"), pass = form.get("F80401");
            if (user == null || pass == null || user.trim().length() == 0 || pass.length() == 0) {
                sendHtml(ex, 200, loginPage(univ, "شناسه کاربری و گذرواژه را وارد کنید."));
                return;
            }
            JSONArray accounts = portal.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject a = accounts.getJSONObject(i);
                if (a.getInt("univ_id") == univ.getInt("id") && a.getString("username").equals(user.trim())
                        && a.getString("password").equals(pass)) {
                    String newSid = newRand() + newRand();
                    synchronized (this) {
                        sessions.put(newSid, a);
                    }
                    ex.getResponseHeaders().add("Set-Cookie",
                            "ASP.NET_SessionId=" + newSid + "; Path=/portal/" + univ.getInt("id") + "/; HttpOnly");
                    redirect(ex, dir + "Home.aspx");
                    return;
                }
            }
            sendHtml(ex, 200, loginPage(univ, "شناسه کاربری یا گذرواژه اشتباه است."));
        } else if (page.equalsIgnoreCase("Home.aspx")) {
            if (session == null) {
                redirect(ex, dir + "LoginPage.htm");
                return;
            }
            sendHtml(ex, 200, portal.getString("home_page").replace("{UNIV}", esc(univ.getString("name")))
                    .replace("{NAME}", esc(session.getString("fullname"))).replace("{USERNAME}", esc(session.getString("username"))));
        } else if (page.equalsIgnoreCase("Logout.aspx")) {
            synchronized (this) {
                if (sid != null) sessions.remove(sid);
            }
            ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=; Path=/portal/" + univ.getInt("id") + "/; Max-Age=0");
            redirect(ex, dir + "LoginPage.htm");
        } else {
            sendHtml(ex, 404, "<html><body>404</body></html>");
        }
    }

    private String loginPage(JSONObject univ, String error) throws JSONException {
        return data.getJSONObject("portal").getString("login_page").replace("{UNIV}", esc(univ.getString("name")))
                .replace("{ERROR}", error.length() == 0 ? "" : "<div class=\"login-error\">" + esc(error) + "</div>\n");
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject ok() throws JSONException { return status("success"); }

    private JSONObject status(String s) throws JSONException { return new JSONObject().put("status", s); }

    private JSONObject err(String message) throws JSONException { return status("error").put("message", message); }

    private static String missing(Map<String, String> f, String... keys) {
        String miss = "";
        for (String k : keys)
            if (f.get(k) == null || f.get(k).trim().length() == 0) miss += (miss.length() > 0 ? ", " : "") + k;
        return miss.length() == 0 ? null : "اطلاعات ناقص است: " + miss;
    }

    /** null when id and rand name a user whose current install this is; else the error text. */
    private String authError(String id, String rand) {
        JSONObject u = id == null ? null : users.get(toInt(id));
        if (u == null) return MSG_BAD_USER;
        if (rand == null || u.optString("rand").length() == 0 || !u.optString("rand").equals(rand)) return MSG_BAD_RAND;
        return null;
    }

    /** The value of value + "::" + SHA1(value + secret), or null when it is not signed so. */
    private String unsign(String signed) {
        int at = signed.lastIndexOf("::");
        if (at < 0) return null;
        String value = signed.substring(0, at);
        return sha1(value + secret).equals(signed.substring(at + 2)) ? value : null;
    }

    private static String normalizeCell(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.trim().toCharArray()) {
            if (ch >= '۰' && ch <= '۹') ch = (char) ('0' + ch - '۰');
            else if (ch >= '٠' && ch <= '٩') ch = (char) ('0' + ch - '٠');
            if (ch != ' ' && ch != '-') b.append(ch);
        }
        String c = b.toString();
        if (c.startsWith("+98")) c = "0" + c.substring(3);
        else if (c.startsWith("0098")) c = "0" + c.substring(4);
        return c;
    }

    private static boolean isEmail(String s) {
        return s != null && s.trim().matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    }

    private JSONObject findByCell(String cell) {
        for (JSONObject u : users.values())
            if (u.optString("cell").equals(normalizeCell(cell))) return u;
        return null;
    }

    private JSONObject findServer(int id) {
        try {
            JSONArray servers = data.getJSONArray("servers");
            for (int i = 0; i < servers.length(); i++)
                if (servers.getJSONObject(i).getInt("id") == id) return servers.getJSONObject(i);
        } catch (JSONException ignored) {
        }
        return null;
    }

    private String serverUrl(JSONObject s) throws JSONException {
        return s.has("url") ? s.getString("url") : base + "/portal/" + s.getInt("id") + "/LoginPage.htm";
    }

    private String chargeText(JSONObject u) throws JSONException {
        int days = u.getInt("remaining_days");
        return days > 0 ? String.format(Locale.US, data.getString("charge_text"), days) : data.getString("charge_text_expired");
    }

    private static JSONObject newsTitle(JSONObject n) throws JSONException {
        return new JSONObject().put("id", n.getInt("id")).put("title", n.getString("title"))
                .put("datetime", n.getString("datetime")).put("imp", n.getInt("imp"));
    }

    private String newRand() {
        return String.format("%016x", random.nextLong());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date());
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Utils.SHA1: SHA-1 of the Latin-1 bytes, lowercase hex. */
    private static String sha1(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes("ISO-8859-1")))
                b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (s == null || s.length() == 0) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null)
            for (String h : headers)
                for (String c : h.split(";"))
                    if (c.trim().startsWith(name + "=")) return c.trim().substring(name.length() + 1);
        return null;
    }

    private static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    private static long parseHttpDate(String s) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        try {
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, null, null);
    }

    private static void sendHtml(HttpExchange ex, int code, String html) throws IOException {
        send(ex, code, "text/html; charset=utf-8", html.getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** A generated picture in the given colour: a round icon, or a banner for the slider. */
    private static byte[] image(String color, int w, int h, String format, boolean round) throws IOException {
        Color c = new Color(Integer.parseInt(color.substring(1), 16));
        BufferedImage img = new BufferedImage(w, h, round ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (round) {
            g.setColor(c);
            g.fillOval(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.fillOval(w / 4, h / 4, w / 2, h / 2);
        } else {
            g.setPaint(new GradientPaint(0, 0, c, w, h, c.darker().darker()));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(255, 255, 255, 60));
            for (int i = 0; i < 4; i++)
                g.fillOval(w - (i + 1) * h / 2, h / 3 - i * 10, h / 2 + i * 20, h / 2 + i * 20);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** A small zip served as the update APK (what UpdateDownloader saves and opens). */
    private byte[] updateApk() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        JSONObject latest = data.getJSONObject("latest_version");
        // An Android APK carries its manifest as compiled binary XML and must be signed, so the
        // package installer cannot install this plain-text, unsigned zip, unlike a real update
        // file.
        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        zip.write(("<manifest package=\"" + PACKAGE_NAME + "\" android:versionCode=\"" + latest.getInt("code")
                + "\" android:versionName=\"" + latest.getString("name") + "\"/>\n").getBytes("UTF-8"));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("README.txt"));
        zip.write("Update package made by the stand-in server (not a real APK).\n".getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }
}
