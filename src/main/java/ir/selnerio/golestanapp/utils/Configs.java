package ir.selnerio.golestanapp.utils;

/**
 * Values shared by the whole app: the settings store, the logged-in user's id and random token,
 * and what the last app status answer said.
 */
public class Configs {
    public static SQLiteHandler sql;

    public static String user_id, user_rand;

    // Null until the server has answered.
    public static Integer remaining_days;
    public static String last_charge_string, last_extra_message_string, charge_type, translationTable;

    public static boolean USE_CHROME = true;

    public enum Flavors {cafebazaar, myket, googleplay}

    // WebService sends every request here; runs point it at a local server.
    public static String service_url = "https://service-host.example/service/service.php";
}
