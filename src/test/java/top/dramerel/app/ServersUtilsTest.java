/*
 * Tests ServersUtils without an activity. Each test sets AppConfigs.APP_DATA through appData and
 * then constructs ServersUtils, whose constructor picks SELECTED_SERVER and reads the protocol and
 * timeout settings. Preferences keep the saved server between constructions, so the order of
 * constructions within a test matters.
 */
package top.dramerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.dramerel.app.utils.AppConfigs;
import top.dramerel.app.utils.PreferencesUtils;
import top.dramerel.app.utils.ServersUtils;

/**
 * Server selection on new app data and on a connect timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class ServersUtilsTest {

    @Before
    public void setUp() {
        // PreferencesUtils is set up before anything saves a server. SELECTED_SERVER is static, so
        // it is cleared to keep one test's choice out of the next.
        PreferencesUtils.init(RuntimeEnvironment.getApplication());
        ServersUtils.SELECTED_SERVER = null;
    }

    /**
     * Each call builds a new APP_DATA object, even with the same ids, and the first test expects
     * that to count as new data.
     */
    private static void appData(String protocol, String... ids) throws Exception {
        JSONArray servers = new JSONArray();
        for (String id : ids)
            servers.put(new JSONObject().put("vpn_server_id", id));
        AppConfigs.APP_DATA = new JSONObject().put("free_servers", servers).put("server_setting_details",
                new JSONObject().put("default_protocol", protocol).put("try_to_connect_timeout", 7000).put("auto_select_server_on_timeout", "true"));
    }

    private static String selected() throws Exception {
        return ServersUtils.SELECTED_SERVER.getString("vpn_server_id");
    }

    @Test
    public void newAppDataSelectsTheSavedServerWhileItIsListedElseTheFirst() throws Exception {
        appData("v2ray", "a", "b", "c");
        new ServersUtils();
        // Nothing is saved yet, so the first listed id is chosen; v2ray maps to V2RAY_CONNECT and
        // the 7000 timeout is copied over.
        assertEquals("a", selected());
        assertEquals(AppConfigs.V2RAY_CONNECT, AppConfigs.DEFAULT_PROTOCOL);
        assertEquals(7000, ServersUtils.TRY_TO_CONNECT_TIMEOUT);

        PreferencesUtils.saveServer(new JSONObject().put("vpn_server_id", "c"));
        appData("openvpn", "a", "b", "c");
        new ServersUtils();
        // c is saved and still listed, so it wins over the first id.
        assertEquals("c", selected());
        assertEquals(AppConfigs.OPENVPN_CONNECT, AppConfigs.DEFAULT_PROTOCOL);

        appData("openvpn", "a", "b");
        new ServersUtils();
        // The saved c is no longer listed, so selection falls back to a.
        assertEquals("a", selected());
    }

    @Test
    public void onTheSameAppDataTheNextServerIsSelectedAndSaved() throws Exception {
        appData("openvpn", "a", "b");
        new ServersUtils();
        // A second construction on the same APP_DATA object moves to the next server: with two
        // servers it goes a, b, then wraps to a, and the choice is saved as JSON under
        // selected_server.
        new ServersUtils();
        assertEquals("b", selected());
        new ServersUtils();
        assertEquals("a", selected());
        assertEquals("a", new JSONObject(PreferencesUtils.getStringSinglePrefs("selected_server", "{}")).getString("vpn_server_id"));
    }

    @Test
    public void withOneServerThereIsNoOtherToSelect() throws Exception {
        appData("openvpn", "a");
        new ServersUtils();
        // With a single server a second construction throws, and SELECTED_SERVER keeps a.
        assertThrows(Exception.class, ServersUtils::new);
        assertEquals("a", selected());
    }
}
