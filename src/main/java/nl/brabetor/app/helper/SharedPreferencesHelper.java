package nl.brabetor.app.helper;

import android.content.Context;
import android.content.SharedPreferences;

/** Plain string values of the older screens and services, kept in their own preferences file. */
public final class SharedPreferencesHelper {
    public static final String FILE = "legacy_values";

    private SharedPreferencesHelper() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Returns "" for a missing key. */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void removeData(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
