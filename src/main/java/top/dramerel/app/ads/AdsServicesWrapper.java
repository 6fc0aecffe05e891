package top.dramerel.app.ads;

import android.app.Activity;

import org.json.JSONObject;

import top.dramerel.app.ads.admob.AdmobWrapper;

/**
 * Keeps ad_services_details from the app data: one entry per ad place, each with its
 * ad_token_value (the unit id) and ad_timeout (ms).
 */
public class AdsServicesWrapper {

    private static JSONObject AD_SERVICES_DETAILS = new JSONObject();

    public AdsServicesWrapper(Activity activity, JSONObject ad_services_details) {
        AD_SERVICES_DETAILS = ad_services_details;
    }

    /**
     * The place's entry, or null when it is not configured, or when onlyWhenAdmobEnabled is set
     * and AdMob did not start.
     */
    public static JSONObject getToken(String name, boolean onlyWhenAdmobEnabled) {
        if (onlyWhenAdmobEnabled && !AdmobWrapper.IS_ADMOB_ENABLED)
            return null;
        return AD_SERVICES_DETAILS.optJSONObject(name);
    }
}
