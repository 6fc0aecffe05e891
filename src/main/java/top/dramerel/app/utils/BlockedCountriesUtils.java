package top.dramerel.app.utils;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.dramerel.app.network.NetworkUtils;

/**
 * Checks the user's country against blocked_countries. A blocked country gets the configured
 * message. With no country listed, or when the country can't be found, the user is not blocked.
 */
public class BlockedCountriesUtils {

    public BlockedCountriesUtils(Activity activity, JSONObject blocked_countries_details, BlockedCountriesListener listener) throws JSONException {
        JSONArray countries = blocked_countries_details.getJSONArray("blocked_countries");
        if (countries.length() == 0) {
            listener.onChecked(false);
            return;
        }
        NetworkUtils.setUserCountry(activity, status -> {
            boolean blocked = false;
            for (int i = 0; status && i < countries.length(); i++)
                blocked |= countries.optString(i).equalsIgnoreCase(AppConfigs.USER_COUNTRY);
            if (blocked)
                NetworkUtils.showNetworkError(activity, "Not available in your country", blocked_countries_details.optString("blocked_message"), AppConfigs.USER_COUNTRY, false, null);
            listener.onChecked(blocked);
        });
    }

    public interface BlockedCountriesListener {
        void onChecked(boolean blocked);
    }
}
