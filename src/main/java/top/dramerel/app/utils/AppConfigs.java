package top.dramerel.app.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide values: the panel's app data and what is read from it, and the user's IP and country.
 */
public final class AppConfigs {

    public static final int OPENVPN_CONNECT = 1194;
    /**
     * The same number as V2rayController's connected state, so comparing that state with this
     * value tells whether the V2Ray tunnel is up.
     */
    public static final int V2RAY_CONNECT = 3813;
    /**
     * Set from server_setting_details.default_protocol by ServersUtils.
     */
    public static int DEFAULT_PROTOCOL = OPENVPN_CONNECT;

    public static JSONObject APP_DATA = new JSONObject();
    /**
     * Milliseconds before the home screen is shown, from app_load_timeout.
     */
    public static long APPLICATION_LOAD_TIME = 0;
    /**
     * Seconds a saved copy of the app data stays usable when the panel can't be reached.
     */
    public static long SAVE_DATA_LIFE_TIME = 3600;
    public static JSONArray FREE_SERVERS_LIST = new JSONArray();

    public static String USER_IP = "";
    public static String USER_COUNTRY = "";
}
