/*
 * Builds and sends POST requests to one panel endpoint. Each method starts from the device-info
 * map, adds an "action" field naming the operation plus its own fields, and hands the map and the
 * caller's listener to HttpRequestWrapper.POSTRequest. initialize must run before any request.
 * Reading and handling the response is left to each listener.
 */
package top.dramerel.app.api;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import top.dramerel.app.network.HTTPRequestListener;
import top.dramerel.app.network.HttpRequestWrapper;
import top.dramerel.app.utils.DeviceUtils;

public final class ApiMethods {
    /**
     * Null until initialize runs. Any method here called earlier throws NullPointerException on
     * copy. Each request copies it, so one request's fields never reach another.
     */
    private static Map<String, String> DeviceInfo;

    /**
     * Calling this again replaces the map used by all later requests.
     */
    public static void initialize(Activity activity) {
        DeviceInfo = new DeviceUtils(activity).getDeviceInfo();
    }

    public static void getAppData(Activity activity, HTTPRequestListener requestListener) {
        // The action is put after copying, so it overrides any "action" key the device map might
        // contain.
        Map<String, String> mp = new HashMap<>(DeviceInfo);
        mp.put("action", "app_data");
        // Logs every parameter, including device info, at error level.
        Log.e("p", mp.toString());
        HttpRequestWrapper.POSTRequest(activity, "https://panel.example/d-panel-api/interfaces/appv2/", mp, requestListener);
    }

    /**
     * This differs from getAppData only in the action value and in skipping the log.
     */
    public static void getFreeServers(Activity activity, HTTPRequestListener requestListener) {
        Map<String, String> mp = new HashMap<>(DeviceInfo);
        mp.put("action", "free_servers");
        HttpRequestWrapper.POSTRequest(activity, "https://panel.example/d-panel-api/interfaces/appv2/", mp, requestListener);
    }

    public static void getSpecialServers(Activity activity, HTTPRequestListener requestListener) {
        Map<String, String> mp = new HashMap<>(DeviceInfo);
        mp.put("action", "special_servers");
        HttpRequestWrapper.POSTRequest(activity, "https://panel.example/d-panel-api/interfaces/appv2/", mp, requestListener);
    }

    /**
     * The event name and description travel as plain fields next to the device info.
     */
    public static void setEvent(Activity activity, String event_name, String event_description, HTTPRequestListener requestListener) {
        Map<String, String> mp = new HashMap<>(DeviceInfo);
        mp.put("action", "events");
        mp.put("event_name", event_name);
        mp.put("event_description", event_description);
        HttpRequestWrapper.POSTRequest(activity, "https://panel.example/d-panel-api/interfaces/appv2/", mp, requestListener);
    }

    /**
     * The connection fields join the copied device info. is_success is sent as "true" or "false".
     */
    public static void setConnectionState(Activity activity, String connection_state, String server_ip, String server_name, String connection_duration, String reason, boolean is_success, HTTPRequestListener requestListener) {
        Map<String, String> mp = new HashMap<>(DeviceInfo);
        mp.put("action", "connections");
        mp.put("connection_state", connection_state);
        mp.put("server_name", server_name);
        mp.put("server_ip", server_ip);
        mp.put("connection_duration", connection_duration);
        mp.put("reason", reason);
        mp.put("is_success", String.valueOf(is_success));
        // The network provider is looked up when the request is sent, not taken from the cached
        // map, so it reflects the current connection.
        mp.put("internet_info", DeviceUtils.getNetworkProvider(activity));
        HttpRequestWrapper.POSTRequest(activity, "https://panel.example/d-panel-api/interfaces/appv2/", mp, requestListener);
    }

    /**
     * Unlike is_success above, the issue flags pass through DeviceUtils.getValueOfBoolean instead
     * of String.valueOf, so their text form is whatever that helper returns.
     */
    public static void setUserContact(Activity activity, boolean speed_issue, boolean connection_issue, boolean ads_issue, boolean servers_issue, boolean application_issue, String description, String app_email, HTTPRequestListener requestListener) {
        Map<String, String> mp = new HashMap<>(DeviceInfo);
        mp.put("action", "contact");
        mp.put("speed_issue", DeviceUtils.getValueOfBoolean(speed_issue));
        mp.put("connection_issue", DeviceUtils.getValueOfBoolean(connection_issue));
        mp.put("ads_issue", DeviceUtils.getValueOfBoolean(ads_issue));
        mp.put("servers_issue", DeviceUtils.getValueOfBoolean(servers_issue));
        mp.put("application_issue", DeviceUtils.getValueOfBoolean(application_issue));
        mp.put("description", description);
        mp.put("email", app_email);
        HttpRequestWrapper.POSTRequest(activity, "https://panel.example/d-panel-api/interfaces/appv2/", mp, requestListener);
    }
}
