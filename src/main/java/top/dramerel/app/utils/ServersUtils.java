package top.dramerel.app.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server list and the selected server. Built on new app data, it reads the server settings
 * and selects the saved server while it is still listed, else the first one. Built again on the
 * same app data, as on a connect timeout, it selects the next server.
 */
public class ServersUtils {

    public static JSONObject SELECTED_SERVER;
    public static long TRY_TO_CONNECT_TIMEOUT = 30000;
    public static boolean AUTO_SELECT_SERVER_ON_TIMEOUT = false;

    public ServersUtils() throws Exception {
        JSONArray servers = AppConfigs.APP_DATA.getJSONArray("free_servers");
        if (servers == AppConfigs.FREE_SERVERS_LIST && SELECTED_SERVER != null) {
            if (servers.length() < 2)
                throw new Exception("No other server to select.");
            SELECTED_SERVER = servers.getJSONObject((indexOf(servers, SELECTED_SERVER) + 1) % servers.length());
            PreferencesUtils.saveServer(SELECTED_SERVER);
        } else {
            JSONObject settings = AppConfigs.APP_DATA.getJSONObject("server_setting_details");
            TRY_TO_CONNECT_TIMEOUT = settings.getLong("try_to_connect_timeout");
            AUTO_SELECT_SERVER_ON_TIMEOUT = settings.getBoolean("auto_select_server_on_timeout");
            AppConfigs.DEFAULT_PROTOCOL = settings.getString("default_protocol").equals("v2ray") ? AppConfigs.V2RAY_CONNECT : AppConfigs.OPENVPN_CONNECT;
            AppConfigs.FREE_SERVERS_LIST = servers;
            int saved = indexOf(servers, new JSONObject(PreferencesUtils.getStringSinglePrefs("selected_server", "{}")));
            SELECTED_SERVER = servers.optJSONObject(Math.max(saved, 0));
        }
    }

    /**
     * The index of the server with the same vpn_server_id, or -1.
     */
    private static int indexOf(JSONArray servers, JSONObject server) throws JSONException {
        for (int i = 0; i < servers.length(); i++)
            if (servers.getJSONObject(i).getString("vpn_server_id").equals(server.optString("vpn_server_id")))
                return i;
        return -1;
    }
}
