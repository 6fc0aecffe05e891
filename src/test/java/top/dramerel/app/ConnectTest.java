/*
 * Drives the home screen's connect button end to end against the local servers. It covers
 * connecting over OpenVPN and over V2Ray, the VPN permission prompt, the connect timeout with and
 * without moving to another server, and disconnecting both when connected and while still
 * connecting. Each test edits the panel data before the app starts, reads the status text, and
 * checks the panel's connection records; these arrive asynchronously, so they are awaited with
 * waitUntil.
 */
package top.dramerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import de.blinkt.openvpn.core.OpenVPNService;
import top.dramerel.app.utils.ServersUtils;
import top.dramerel.lib.v2ray.V2rayController;

/**
 * Connect over OpenVPN and V2Ray, the connect timeout, disconnect.
 */
public class ConnectTest extends AppTestBase {

    private String status() {
        return ((TextView) view("HomeFragment", R.id.tv_connection_toggle)).getText().toString();
    }

    private void tapConnect() {
        view("HomeFragment", R.id.fh_iv_connection).performClick();
    }

    private TextView duration() {
        return view("HomeFragment", R.id.fh_tv_connection_duration);
    }

    /** Makes V2Ray the protocol, the first server's config pointing at that port of this machine. */
    private void useV2Ray(int port) throws Exception {
        result().getJSONObject("server_setting_details").put("default_protocol", "v2ray");
        String config = "{\"outbounds\":[{\"protocol\":\"vmess\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":"
                + port + ",\"users\":[{\"id\":\"user-1\"}]}]}}]}";
        // Only the first server in the list receives the V2Ray config; writeData then makes the
        // panel serve it.
        result().getJSONArray("free_servers").getJSONObject(0).put("vpn_server_config", Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8)));
        writeData();
    }

    /** Puts the server that nothing answers first in the list. */
    private void noAnswerServerFirst() throws Exception {
        JSONArray servers = result().getJSONArray("free_servers");
        // Index 2 is the server that nothing answers; the new array puts it first and keeps the
        // other two after it in their old order. Only data is changed here, so callers must write
        // it out, either directly or through useV2Ray.
        JSONObject noAnswer = servers.getJSONObject(2);
        servers.remove(2);
        result().put("free_servers", new JSONArray().put(noAnswer).put(servers.get(0)).put(servers.get(1)));
    }

    @Test
    public void connectsOverOpenVpnAndReportsIt() throws Exception {
        startToHome();
        tapConnect();
        // The status text changes as soon as the button is tapped, before any server has answered.
        assertEquals("Waiting Server...", status());
        assertEquals(View.VISIBLE, view("HomeFragment", R.id.fh_iv_connecting_ring).getVisibility());

        waitUntil(() -> status().equals("Connected"));
        // The panel logs a connection only after the app reports it, so the record is awaited
        // rather than asserted at once.
        waitUntil(() -> recorded("connections", "connection_state", "connect"));
        assertTrue(recorded("connections", "server_name", "Local One"));
        // The received-bytes text leaves "0 B" only once traffic is flowing through the tunnel.
        waitUntil(() -> !((TextView) view("HomeFragment", R.id.recive)).getText().toString().equals("0 B"));
        waitUntil(() -> !duration().getText().toString().equals("00:00:00"));
        assertEquals(View.VISIBLE, duration().getVisibility());
        waitUntil(() -> view("HomeFragment", R.id.mainview).getVisibility() == View.VISIBLE);
    }

    @Test
    public void connectsOverV2RayAndReportsTheSessionsSecondsOnDisconnect() throws Exception {
        useV2Ray(serverEnds[0].getPort());
        startToHome();
        tapConnect();

        waitUntil(() -> status().equals("Connected"));
        assertEquals(3813, V2rayController.getV2rayState());
        waitUntil(() -> recorded("connections", "connection_state", "connect"));
        waitUntil(() -> ((TextView) view("HomeFragment", R.id.recive)).getText().toString().contains(" | "));
        // The HH:MM:SS text sorts correctly as a string, so "00:00:03" or later means at least 3 s
        // of session, matching the connection_duration of at least 3 checked after disconnecting.
        waitUntil(() -> duration().getText().toString().compareTo("00:00:03") >= 0);
        assertEquals(View.VISIBLE, duration().getVisibility());

        tapConnect();
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().findViewById(R.id.dyn_btn_yes).performClick();
        // The status reads "Not Connected" straight after Yes, without the looper being idled.
        assertEquals("Not Connected", status());
        waitUntil(() -> recorded("connections", "connection_state", "disconnect"));
        assertTrue(records("connections").stream().anyMatch(r -> r.optString("connection_state").equals("disconnect") && r.optInt("connection_duration") >= 3));
    }

    @Test
    public void onceTheVpnPermissionIsGrantedTheNextTapConnects() throws Exception {
        // A non-null prepare result makes the app ask for VPN permission with this intent instead
        // of connecting.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        startToHome();
        tapConnect();
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        // Answering the prompt with RESULT_OK only grants the permission; the status stays "Not
        // Connected" until the next tap.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        assertEquals("Not Connected", status());

        tapConnect();
        waitUntil(() -> status().equals("Connected"));
    }

    @Test
    public void onTimeoutAnotherServerIsTried() throws Exception {
        noAnswerServerFirst();
        writeData();
        startToHome();
        tapConnect();

        waitUntil(() -> status().equals("Connected"));
        // With the unanswering server first, the timeout is logged against it and the app goes on
        // to connect to the next server.
        waitUntil(() -> recorded("connections", "reason", "SERVER_TIMEOUT"));
        assertTrue(recorded("connections", "server_name", "No Answer"));
        assertEquals("Local One", ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
        assertEquals("Local One", ((TextView) view("HomeFragment", R.id.fh_tv_server_name)).getText().toString());
    }

    @Test
    public void onV2RayTimeoutWithoutAutoSelectTheAttemptStops() throws Exception {
        noAnswerServerFirst();
        // Stored as the string "false"; the app reads it with JSONObject.getBoolean, which accepts
        // that string as false.
        result().getJSONObject("server_setting_details").put("auto_select_server_on_timeout", "false");
        // After the reorder, index 0 is the unanswering server, so useV2Ray gives it a V2Ray
        // config on port 11949 and writes the data.
        useV2Ray(11949);
        startToHome();
        tapConnect();
        idle(5000);
        assertEquals("Waiting Server...", status());

        waitUntil(() -> recorded("connections", "reason", "SERVER_TIMEOUT"));
        assertEquals("Can`t Connect To This Server. Please use another server.", ShadowToast.getTextOfLatestToast());
        assertEquals("Not Connected", status());
        // Without auto select, the failed server stays selected instead of moving to the next one.
        assertEquals("No Answer", ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
    }

    @Test
    public void disconnectsAfterTheAdAndTheDialog() throws Exception {
        startToHome();
        tapConnect();
        waitUntil(() -> status().equals("Connected"));
        waitUntil(() -> view("HomeFragment", R.id.mainview).getVisibility() == View.VISIBLE);

        tapConnect();
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals("Are you sure to disconnect?", ((TextView) latestDialog().findViewById(R.id.dyn_tv_description)).getText().toString());
        latestDialog().findViewById(R.id.dyn_btn_yes).performClick();

        assertEquals("Not Connected", status());
        // The OpenVPN service's own status must also leave CONNECTED, not only the text on the
        // screen.
        assertNotEquals("CONNECTED", OpenVPNService.getStatus());
        waitUntil(() -> recorded("connections", "connection_state", "disconnect"));
    }

    @Test
    public void disconnectsWhileConnecting() throws Exception {
        noAnswerServerFirst();
        writeData();
        startToHome();
        tapConnect();
        // Half a second in, the attempt is still under way, so the next tap opens the disconnect
        // dialog.
        idle(500);
        assertNotEquals("Not Connected", status());

        tapConnect();
        latestDialog().findViewById(R.id.dyn_btn_yes).performClick();
        assertEquals("Not Connected", status());
        // 12 s of looper time passes with no SERVER_TIMEOUT record, which shows that cancelling
        // the attempt also cancelled its pending timeout.
        idle(12000);
        assertTrue(records("connections").stream().noneMatch(r -> r.optString("reason").equals("SERVER_TIMEOUT")));
    }

    @Test
    public void withNoAdConfiguredEveryStepStillCompletes() throws Exception {
        // An empty ad_services_details leaves every ad place unconfigured, so connecting, the
        // servers screen and disconnecting must each go on without an ad.
        result().put("ad_services_details", new JSONObject());
        writeData();
        startToHome();
        tapConnect();
        waitUntil(() -> status().equals("Connected"));

        view("HomeFragment", R.id.fh_ll_servers_list).performClick();
        idle(100);
        assertTrue(fragment("ServersFragment").isVisible());
        view("ServersFragment", R.id.servers_iv_back).performClick();

        tapConnect();
        latestDialog().findViewById(R.id.dyn_btn_yes).performClick();
        assertEquals("Not Connected", status());
    }
}
