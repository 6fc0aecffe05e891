package top.dramerel.app.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import top.dramerel.app.utils.AppConfigs;

/**
 * Network state, error messages and the user's IP and country.
 */
public final class NetworkUtils {

    private static final String IP_LOOKUP_URL = "http://ip-api.com/json/";

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows the error with its detail. The Retry button runs retry; with a null retry the dialog
     * has no button.
     */
    public static void showNetworkError(Activity activity, String title, String message, String detail, boolean cancelable, Runnable retry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message + "\n\n" + detail)
                .setCancelable(cancelable);
        if (retry != null)
            builder.setPositiveButton("Retry", (dialog, which) -> retry.run());
        builder.show();
    }

    public static void showToastError(Activity activity, String message, String detail) {
        Log.e("NetworkUtils", detail);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the IP lookup service for this device's address and country code, fills
     * AppConfigs.USER_IP and AppConfigs.USER_COUNTRY, and tells the listener whether it worked.
     */
    public static void setUserCountry(Activity activity, UserCountryListener listener) {
        HttpRequestWrapper.request(activity, IP_LOOKUP_URL, null, response -> {
            try {
                JSONObject answer = response.getJSONResponse();
                if (response.isAPIResponseSuccess() && answer.getString("status").equals("success")) {
                    AppConfigs.USER_IP = answer.getString("query");
                    AppConfigs.USER_COUNTRY = answer.getString("countryCode");
                    listener.onUserCountry(true);
                    return;
                }
            } catch (Exception e) {
                Log.e("NetworkUtils", e.toString());
            }
            listener.onUserCountry(false);
        });
    }

    public interface UserCountryListener {
        void onUserCountry(boolean status);
    }
}
