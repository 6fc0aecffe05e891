/*
 * Collects details of the device and app into a new string map for panel requests, and offers
 * static helpers that hide the soft keyboard, turn a boolean into "1" or "0" and name the current
 * network. An instance keeps the Activity it was built with, which getDeviceInfo reads. The static
 * helpers take their Activity on each call and share no state with an instance.
 */
package top.dramerel.app.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import top.dramerel.app.BuildConfig;

/**
 * What the panel is told about this device, and small device helpers.
 */
public class DeviceUtils {

    /**
     * Set from the build's version name when the class loads and read by getDeviceInfo on each
     * call, so a change to this field shows up in later maps.
     */
    public static String AppVersionName = BuildConfig.VERSION_NAME;

    private final Activity activity;

    public DeviceUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * A new map each call; ApiMethods adds each request's fields to it.
     */
    public Map<String, String> getDeviceInfo() {
        Map<String, String> info = new HashMap<>();
        // String.valueOf turns a null ANDROID_ID into the text "null", so the map never holds a
        // null value for device_id.
        info.put("device_id", String.valueOf(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)));
        // Manufacturer and model are joined by one space, e.g. "Acme" and "X1" give "Acme X1".
        info.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
        info.put("android_version", Build.VERSION.RELEASE);
        info.put("app_version", AppVersionName);
        info.put("app_package", activity.getPackageName());
        info.put("language", Locale.getDefault().getLanguage());
        return info;
    }

    /**
     * "1" or "0".
     */
    public static String getValueOfBoolean(boolean value) {
        return value ? "1" : "0";
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, a new View that is attached to no window is used, so its window
        // token is null.
        if (view == null)
            view = new View(activity);
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The operator's name on mobile data, else the network's type, e.g. "WIFI".
     */
    public static String getNetworkProvider(Activity activity) {
        NetworkInfo networkInfo = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network this returns "NO_NETWORK" before any method is called on a null
        // NetworkInfo.
        if (networkInfo == null)
            return "NO_NETWORK";
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            return ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        return networkInfo.getTypeName();
    }
}
