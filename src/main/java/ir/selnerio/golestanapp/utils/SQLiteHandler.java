/*
 * Keeps two tables in one SQLite database. The settings table holds one value per key. The cache
 * table holds one result per module, request and request data, where the data is stored as the
 * JSONObject's string form. Every save replaces an existing row with the same key, so the later
 * save wins. All public methods synchronize on the handler, so a single shared instance such as
 * Configs.sql can be used from both background threads and the UI thread.
 */
package ir.selnerio.golestanapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

/**
 * Keeps the app's settings (key, value) and the last answer to each web service request.
 */
public class SQLiteHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "golestanapp.db";
    /**
     * Raising this number makes onUpgrade drop both tables, which loses all saved settings and
     * cached answers.
     */
    private static final int DATABASE_VERSION = 1;

    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE cache (module TEXT, request TEXT, data TEXT, result TEXT, PRIMARY KEY (module, request, data))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS cache");
        onCreate(db);
    }

    public synchronized String loadSetting(String key) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key = ?", new String[]{key});
        try {
            if (cursor.moveToFirst())
                return cursor.getString(0);
            // Returns null both when the key was never saved and when it was saved with a null
            // value.
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A stored null counts as missing, so def is returned in that case too.
     */
    public synchronized String loadSetting(String key, String def) {
        String value = loadSetting(key);
        if (value == null)
            return def;
        return value;
    }

    public synchronized void saveSetting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns an empty string, never null, when there is no row or when the stored result is null.
     */
    public synchronized String loadCache(String module, String request, JSONObject data) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT result FROM cache WHERE module = ? AND request = ? AND data = ?",
                new String[]{module, request, data.toString()});
        try {
            if (cursor.moveToFirst() && cursor.getString(0) != null)
                return cursor.getString(0);
            return "";
        } finally {
            cursor.close();
        }
    }

    /**
     * A second save for the same module, request and data replaces the first result.
     */
    public synchronized void saveCache(String module, String request, JSONObject data, String result) {
        ContentValues values = new ContentValues();
        values.put("module", module);
        values.put("request", request);
        values.put("data", data.toString());
        values.put("result", result);
        getWritableDatabase().insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
