/*
 * Base for end-to-end app tests. It starts a local panel, an IP lookup server and two server ends
 * only while panel is still null, so later tests reuse them. Before each test it resets the
 * panel's data, records and country file, rewrites the server configs to the ends' ports and
 * clears the app's static state. Tests edit data and call writeData, start MainActivity through
 * startApp or startToHome, and read back what the panel logged through records and recorded.
 * waitUntil and idle move the main looper's clock on in 50 ms steps with short real sleeps between
 * them, so that posted tasks and background threads both make progress; stopTunnels ends any
 * tunnel after each test.
 */
package top.dramerel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import stubserver.IpLookupServer;
import stubserver.PanelServer;
import stubserver.VpnServerEnd;
import top.dramerel.app.ads.admob.AdmobWrapper;
import top.dramerel.app.dialogs.DisconnectDialog;
import top.dramerel.app.fragments.ExcludeAppsFragment;
import top.dramerel.app.fragments.HomeFragment;
import top.dramerel.app.fragments.SpeedUpFragment;
import top.dramerel.app.utils.AppConfigs;
import top.dramerel.app.utils.ServersUtils;
import top.dramerel.lib.v2ray.V2rayController;

/**
 * Runs the app as its users do, against the stand-in panel, IP lookup and server ends of stubs/,
 * with the panel's data file copied from stubs/panel/app_data.json for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static so the servers and their files outlive a single test; they are created only on the
     * first run of startServersAndResetState.
     */
    private static PanelServer panel;
    private static IpLookupServer ipLookup;
    protected static VpnServerEnd[] serverEnds;
    private static Path dataFile, recordFile;
    protected static Path countryFile;

    /** The panel's data; a test changes it, then calls writeData(). */
    protected JSONObject data;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServersAndResetState() throws Exception {
        if (panel == null) {
            // Each server is built with port 0, and its real port is read back through getPort
            // wherever a URL or config needs it.
            Path folder = Files.createTempDirectory("panel");
            dataFile = folder.resolve("app_data.json");
            recordFile = folder.resolve("records.jsonl");
            countryFile = folder.resolve("countries.txt");
            Files.copy(Paths.get("stubs/panel/banner.png"), folder.resolve("banner.png"));
            panel = new PanelServer(0, dataFile, recordFile);
            ipLookup = new IpLookupServer(0, countryFile);
            serverEnds = new VpnServerEnd[]{new VpnServerEnd(0), new VpnServerEnd(0)};
        }
        // The country file and the records are reset for every test, so one test's lookup answers
        // or logged actions never reach the next.
        Files.copy(Paths.get("stubs/ip/countries.txt"), countryFile, StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(recordFile);
        // data is read again from the source file for each test, not from dataFile, so edits made
        // by an earlier test are dropped.
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/panel/app_data.json")), StandardCharsets.UTF_8));
        JSONArray servers = result().getJSONArray("free_servers");
        for (int i = 0; i < servers.length(); i++) {
            String config = new String(Base64.getDecoder().decode(servers.getJSONObject(i).getString("vpn_server_config")), StandardCharsets.UTF_8);
            // Each config is decoded, " 11940" is replaced by a space and serverEnds[0]'s port and
            // " 11941" by serverEnds[1]'s, then the result is encoded again; the leading space
            // keeps the match to a separate word.
            config = config.replace(" 11940", " " + serverEnds[0].getPort()).replace(" 11941", " " + serverEnds[1].getPort());
            // Encoded with the JDK's Base64 so that the app can decode it with android.util.Base64
            // as it does every config from the panel.
            servers.getJSONObject(i).put("vpn_server_config", Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8)));
        }
        writeData();
        // Sets properties named after the panel and IP lookup hosts to local URLs that carry the
        // servers' ports.
        System.setProperty("host.panel.example", "http://127.0.0.1:" + panel.getPort());
        System.setProperty("host.ip-api.com", "http://127.0.0.1:" + ipLookup.getPort());

        // Static app fields keep their values from one test to the next, so each one is set back
        // here before the app starts.
        HomeFragment.VPN_CONNECTION_STATE = HomeFragment.LAST_VPN_CONNECTION_STATE = HomeFragment.VPN_DISCONNECTED;
        HomeFragment.LAST_V2RAY_CONNECTION_STATE = 2331;
        ServersUtils.SELECTED_SERVER = null;
        AppConfigs.USER_COUNTRY = AppConfigs.USER_IP = "";
        AdmobWrapper.IS_ADMOB_ENABLED = false;
        SpeedUpFragment.IS_SPEED_UP = false;
        DisconnectDialog.disconnectNativeAds = null;
        ExcludeAppsFragment.EXCLUDED_PACKAGES = new ArrayList<>();
        // The user has already allowed the app to set up a VPN.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopTunnels() {
        OpenVPNThread.stop();
        OpenVPNService.setDefaultStatus();
        V2rayController.unRegisterV2rayStatsListeners();
        // activity is null when a test never started the app, and then there is no context to stop
        // V2Ray with.
        if (V2rayController.getV2rayState() != 4329 && activity != null)
            V2rayController.StopV2ray(activity);
    }

    protected JSONObject result() throws Exception {
        return data.getJSONObject("result");
    }

    protected void writeData() throws Exception {
        Files.write(dataFile, data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Makes the panel answer every request with an error. */
    protected void breakPanel() throws Exception {
        Files.write(dataFile, "not json".getBytes(StandardCharsets.UTF_8));
    }

    /** What the panel recorded for an action (events, connections, contact), oldest first. */
    protected List<JSONObject> records(String action) {
        List<JSONObject> found = new ArrayList<>();
        try {
            // With no record file yet the list comes back empty; a line that is not JSON fails the
            // test through an AssertionError.
            if (Files.exists(recordFile))
                for (String line : Files.readAllLines(recordFile, StandardCharsets.UTF_8))
                    if (new JSONObject(line).optString("action").equals(action))
                        found.add(new JSONObject(line));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return found;
    }

    protected boolean recorded(String action, String field, String value) {
        // For example, recorded("connections", "server_name", "Local One") is true once any
        // connection record names that server.
        for (JSONObject record : records(action))
            if (record.optString(field).equals(value))
                return true;
        return false;
    }

    protected MainActivity startApp(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible;
        // controller is kept so that tests can drive later lifecycle steps.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }

    /** Starts the app and runs its loopers until the home screen is up. */
    protected MainActivity startToHome() {
        startApp(new Intent());
        waitUntil(this::homeShown);
        return activity;
    }

    protected boolean homeShown() {
        // Home counts as up only when the splash animation is GONE and a fragment tagged
        // "HomeFragment" is attached.
        return activity.findViewById(R.id.splash_anim).getVisibility() == View.GONE && fragment("HomeFragment") != null;
    }

    protected Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A view of the screen with that tag. */
    protected <T extends View> T view(String tag, int id) {
        // requireView throws while the fragment has no view, so callers wait for the screen before
        // calling this.
        return fragment(tag).requireView().findViewById(id);
    }

    /** Lays the list out tall enough that every row has its view. */
    protected static void layOut(RecyclerView list) {
        // Exactly 400 px wide and at most 2000 px tall; a row that falls below 2000 px gets no
        // view, and findViewByPosition returns null for it.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 400, 2000);
    }

    protected static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the main looper, moving its clock on, until the condition holds; fails after 30 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The 30 s deadline is measured in wall time, not looper time, so it counts the real
        // sleeps made inside idle.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting");
            idle(50);
        }
    }

    /** Moves the main looper's clock on by ms, with real time for the background threads. */
    protected static void idle(long ms) {
        // Each step moves the looper's clock on 50 ms and then sleeps 10 ms of real time; e.g.
        // idle(5000) makes 100 steps and sleeps about 1 s in all.
        for (long done = 0; done < ms; done += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
