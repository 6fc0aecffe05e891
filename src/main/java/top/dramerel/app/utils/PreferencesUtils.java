package top.dramerel.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * String settings kept in one preferences file. init runs at the app's start, before any other
 * call.
 */
public final class PreferencesUtils {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("dvpn_settings", Context.MODE_PRIVATE);
    }

    public static String getStringSinglePrefs(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void setStringSinglePref(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void saveServer(JSONObject server) {
        setStringSinglePref("selected_server", server.toString());
    }
}
