/*
 * Loads startup configuration from the server, falls back to a saved copy when needed, and applies
 * it. setConstructors must run first so that preferences and the request device info exist.
 * getAppData checks connectivity and requests data. On failure it uses saved data that is younger
 * than SAVE_DATA_LIFE_TIME, or else shows an error whose retry action calls getAppData again.
 * parse_app_data publishes the result and builds the config-driven helpers. Only after the country
 * check passes does it save the response and start AdMob, whose completion calls OnJobDone.
 * setEvent and setConnectionStatus send reports and ignore the reply.
 */
package top.dramerel.app.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import top.dramerel.app.ads.AdsServicesWrapper;
import top.dramerel.app.ads.admob.AdmobWrapper;
import top.dramerel.app.ads.custom.CustomDialog;
import top.dramerel.app.dialogs.UpdateDialog;
import top.dramerel.app.network.HTTPRequestListener;
import top.dramerel.app.network.HttpResponseWrapper;
import top.dramerel.app.network.NetworkUtils;
import top.dramerel.app.utils.AppConfigs;
import top.dramerel.app.utils.BlockedAppsUtils;
import top.dramerel.app.utils.BlockedCountriesUtils;
import top.dramerel.app.utils.PreferencesUtils;
import top.dramerel.app.utils.ServersUtils;

public final class ApiJobHandler {

    /**
     * This must precede every other call here, because each ApiMethods request copies a
     * device-info map that stays null until initialize runs.
     */
    public static void setConstructors(Activity activity) {
        PreferencesUtils.init(activity);
        ApiMethods.initialize(activity);
    }

    public static void getAppData(Activity activity, Context context, APIJobListener Listener) {
        if (!NetworkUtils.isNetworkConnected(activity)) {
            // The retry action calls this method again, so each tap rechecks the network with no
            // limit on attempts.
            NetworkUtils.showNetworkError(activity, "Network Error", "No internet connetion , please check your connection and retry.", "NETWORK_ERROR", false, () -> {
                ApiJobHandler.getAppData(activity, context, Listener);
            });
        } else {
            ApiMethods.getAppData(activity, new HTTPRequestListener() {
                @Override
                public void httpRequestResponse(HttpResponseWrapper http_response) {
                    // A failed request uses fresh saved data when there is some. Otherwise it
                    // shows an error with a retry action and reports a Network_Exception event.
                    if (!http_response.isAPIResponseSuccess()) {
                        if (isSaveDataOk()) {
                            getAppDataFromSave(activity, context, Listener);
                        } else {
                            NetworkUtils.showNetworkError(activity, "Server Error", "Application can`t connect to server, please retry.", http_response.getHTTPResponse(), false, () -> {
                                ApiJobHandler.getAppData(activity, context, Listener);
                            });
                            ApiJobHandler.setEvent(activity, "Network_Exception", http_response.getHTTPResponse());
                        }
                    } else {
                        // Malformed JSON, a missing key or an unknown status all throw here and
                        // take the same saved-data fallback.
                        try {
                            parse_app_data(activity, context, http_response.getJSONResponse(), Listener);
                        } catch (Exception e) {
                            ApiJobHandler.setEvent(activity, "Network_Exception", e.toString());
                            if (isSaveDataOk()) {
                                getAppDataFromSave(activity, context, Listener);
                            } else {
                                NetworkUtils.showNetworkError(activity, "Invalid Server Response", "Application can`t validate server responses, retry later.", e.toString(), false, () -> {
                                    ApiJobHandler.getAppData(activity, context, Listener);
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    public static void getAppDataFromSave(Activity activity, Context context, APIJobListener Listener) {
        try {
            // With nothing saved, the default "{}" has no "status", so getString throws and the
            // error dialog with retry appears.
            parse_app_data(activity, context, new JSONObject(PreferencesUtils.getStringSinglePrefs("app_data", "{}")), Listener);
        } catch (Exception e) {
            NetworkUtils.showNetworkError(activity, "Invalid Server Response", "Application can`t validate server responses, retry later.", e.toString(), false, () -> {
                ApiJobHandler.getAppData(activity, context, Listener);
            });
        }
    }

    private static void parse_app_data(Activity activity, Context context, JSONObject jsonResObj, APIJobListener Listener) throws Exception {
        JSONObject result;
        // There are three outcomes. "success" applies the data, "device_blocked" stores the
        // response and shows a block message, and any other status throws with the server's
        // message.
        if (jsonResObj.getString("status").equals("success")) {
            result = jsonResObj.getJSONObject("result");
            // This is set before the helpers below are constructed, because CustomDialog reads
            // AppConfigs.APP_DATA instead of taking the result as an argument.
            AppConfigs.APP_DATA = result;
            String tmpFreeServers = result.getJSONArray("free_servers").toString();
            AppConfigs.APPLICATION_LOAD_TIME = result.getLong("app_load_timeout");
            Log.e("appdata", result.getJSONObject("server_setting_details").toString());

            new AdsServicesWrapper(activity, result.getJSONObject("ad_services_details"));
            new UpdateDialog(activity, result);
            new BlockedAppsUtils(activity, result.getJSONArray("blocked_apps_details"));
            new ServersUtils();
            new CustomDialog(activity);
            // Nothing is saved and OnJobDone is not reached from here when blocked is true.
            new BlockedCountriesUtils(activity, result.getJSONObject("blocked_countries_details"), blocked -> {
                if (!blocked) {
                    // The whole response, including its status, is stored so that
                    // getAppDataFromSave can replay it through this same method.
                    PreferencesUtils.setStringSinglePref("app_data", jsonResObj.toString());
                    PreferencesUtils.setStringSinglePref("app_data_save_time", String.valueOf((System.currentTimeMillis() / 1000)));
                    AdmobWrapper.initAdmobWrapper(activity, context, () -> Listener.OnJobDone());
                }
            });
        } else if (jsonResObj.getString("status").equals("device_blocked")) {
            // The block response is saved too, so a later fallback to saved data shows the block
            // again. No retry action is passed.
            PreferencesUtils.setStringSinglePref("app_data", jsonResObj.toString());
            PreferencesUtils.setStringSinglePref("app_data_save_time", String.valueOf((System.currentTimeMillis() / 1000)));
            NetworkUtils.showNetworkError(activity, "your device is blocked", "Your device has been permanently blocked due to suspicious activity. Contact support for more information.", jsonResObj.getString("message"), false, null);
        } else {
            throw new Exception(jsonResObj.getString("message"));
        }
    }

    /**
     * The empty listener discards the server reply.
     */
    public static void setEvent(Activity activity, String event_name, String event_description) {
        ApiMethods.setEvent(activity, event_name, event_description, wrapper -> {
        });
    }

    public static void setConnectionStatus(Activity activity, String connection_state, String server_ip, String server_name, String con_duration, String reason, boolean is_success) {
        ApiMethods.setConnectionState(activity, connection_state, server_ip, server_name, con_duration, reason, is_success, wrapper -> {
        });
    }

    private static boolean isSaveDataOk() {
        try {
            // Times are in epoch seconds. When nothing has been saved, the default 100000 makes
            // the age nearly the whole current epoch-seconds value, far past any lifetime shorter
            // than that, so the check fails.
            long APP_DATA_SAVE_TIME = Long.parseLong(PreferencesUtils.getStringSinglePrefs("app_data_save_time", "100000"));
            long CURRENT_TIME = (System.currentTimeMillis() / 1000);
            if (CURRENT_TIME - APP_DATA_SAVE_TIME < AppConfigs.SAVE_DATA_LIFE_TIME) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
