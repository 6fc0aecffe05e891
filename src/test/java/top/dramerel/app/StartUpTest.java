/*
 * Starts MainActivity under different panel answers, network states and saved data, and checks
 * whether it reaches home or stops on an error dialog. Each test prepares the data or device
 * state, calls startApp or startToHome, and then waits on latestDialog or homeShown, because
 * start-up finishes asynchronously. The error dialogs' titles tell the paths apart: Network Error,
 * Server Error, the blocked device, the blocked country and Invalid Server Response.
 */
package top.dramerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import top.dramerel.app.utils.PreferencesUtils;
import top.dramerel.lib.v2ray.V2rayController;

/**
 * Start-up and its paths.
 */
public class StartUpTest extends AppTestBase {

    @Test
    public void startsOnHomeShowingTheSelectedServerAndKeepsTheAppData() throws Exception {
        startToHome();

        assertEquals("Local One", ((TextView) view("HomeFragment", R.id.fh_tv_server_name)).getText().toString());
        // The app data is kept in preferences as text, so it contains the server title seen on
        // home.
        assertTrue(PreferencesUtils.getStringSinglePrefs("app_data", "").contains("Local One"));
    }

    @Test
    public void withoutNetworkShowsTheErrorAndRetryStartsAgain() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored before Retry.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline at start-up.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startApp(new Intent());
        idle(500);
        AlertDialog dialog = latestDialog();
        assertEquals("Network Error", shadowOf(dialog).getTitle().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Retry, the positive button, runs start-up again, now with a network, and reaches home.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(this::homeShown);
    }

    @Test
    public void whenThePanelFailsAFreshSavedCopyIsUsedElseARetryIsOffered() throws Exception {
        startToHome();
        // After a good start the saved copy is fresh, so the restart with the panel broken still
        // reaches home.
        breakPanel();
        startToHome();

        // A save time of 1000 makes the saved copy count as old, so the same broken panel now ends
        // on Server Error and home never shows.
        PreferencesUtils.setStringSinglePref("app_data_save_time", "1000");
        startApp(new Intent());
        waitUntil(() -> latestDialog() != null && shadowOf(latestDialog()).getTitle().equals("Server Error"));
        assertFalse(homeShown());
    }

    @Test
    public void startedFromTheDisconnectButtonOrWithATunnelUpUsesTheSavedCopy() throws Exception {
        startToHome();
        // The data now names the first server Renamed, so seeing Local One on home proves the
        // saved copy was used.
        result().getJSONArray("free_servers").getJSONObject(0).put("vpn_server_en_title", "Renamed");
        writeData();
        startApp(new Intent("FROM_DISCONNECT_BTN"));
        waitUntil(this::homeShown);
        assertEquals("Local One", ((TextView) view("HomeFragment", R.id.fh_tv_server_name)).getText().toString());

        // The tunnel is started directly through V2rayController against the first server end's
        // port, and start-up waits until the controller reports state 3813.
        V2rayController.StartV2ray(activity, "{\"outbounds\":[{\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":" + serverEnds[0].getPort() + "}]}}]}", new ArrayList<>());
        waitUntil(() -> V2rayController.getV2rayState() == 3813);
        startToHome();
        assertEquals("Local One", ((TextView) view("HomeFragment", R.id.fh_tv_server_name)).getText().toString());

        // Once the tunnel is stopped, start-up reads the panel again and shows Renamed.
        V2rayController.StopV2ray(activity);
        startToHome();
        assertEquals("Renamed", ((TextView) view("HomeFragment", R.id.fh_tv_server_name)).getText().toString());
    }

    @Test
    public void aBlockedDeviceGetsTheBlockMessageAndNoRetry() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "blocked-device");
        startApp(new Intent());
        waitUntil(() -> latestDialog() != null);
        assertEquals("your device is blocked", shadowOf(latestDialog()).getTitle().toString());
        assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("This device is blocked by the panel."));
        // A gone positive button means a blocked device is offered no retry.
        assertEquals(View.GONE, latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void aBlockedCountryStopsStartUp() throws Exception {
        result().getJSONObject("blocked_countries_details").put("blocked_countries", new org.json.JSONArray().put("US"));
        writeData();
        startApp(new Intent());
        waitUntil(() -> latestDialog() != null);
        assertEquals("Not available in your country", shadowOf(latestDialog()).getTitle().toString());
        // Three more idle seconds still do not reach home, so the block does not just delay
        // start-up.
        idle(3000);
        assertFalse(homeShown());
    }

    @Test
    public void aCountryThatCannotBeFoundIsNotBlocked() throws Exception {
        result().getJSONObject("blocked_countries_details").put("blocked_countries", new org.json.JSONArray().put("US"));
        writeData();
        // An empty countryFile leaves the country unknown, and start-up is expected to reach home
        // even with US blocked.
        java.nio.file.Files.write(countryFile, new byte[0]);
        startToHome();
    }

    @Test
    public void aClosedHomeScreenLeavesNoRepeatingWorkBehind() throws Exception {
        startToHome();
        // pause, stop and destroy run in that order, as on a real close.
        controller.pause().stop().destroy();
        idle(2000);
        // Duration.ZERO from getNextScheduledTaskTime means the main looper has nothing queued, so
        // any repeating task home posted was removed on close.
        assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
    }

    @Test
    public void anAnswerTheAppCannotReadIsAnInvalidResponse() throws Exception {
        // An empty object replaces the answer's result; the app cannot read it, shows Invalid
        // Server Response and records a Network_Exception event.
        data.put("result", new JSONObject());
        writeData();
        startApp(new Intent());
        waitUntil(() -> latestDialog() != null);
        assertEquals("Invalid Server Response", shadowOf(latestDialog()).getTitle().toString());
        waitUntil(() -> recorded("events", "event_name", "Network_Exception"));
    }
}
