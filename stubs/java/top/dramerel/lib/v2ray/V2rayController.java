// Stand-in for the V2Ray library (top.dramerel.lib.v2ray): instead of a tunnel, a background
// thread connects to outbounds[0] of the JSON config, says "HELLO v2ray <id or ->", expects
// "WELCOME", then sends "PING <payload>" every second and reads the "PONG <payload>" echo
// (stubtunnel.TunnelSession).
// Stats listeners are called on the main looper.
package top.dramerel.lib.v2ray;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubtunnel.TunnelSession;

public class V2rayController {

    public interface V2rayStatsListener {
        void onStats(int connectionState, String duration, String downloadSpeed, String uploadSpeed,
                     String downloadTraffic, String uploadTraffic);
    }

    private static final int CONNECTED = 3813;
    private static final int CONNECTING = 4309;
    private static final int DISABLED = 4329;

    private static final Object LOCK = new Object();
    private static final List<V2rayStatsListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile int state = DISABLED;
    private static volatile int seconds = 0;
    private static volatile ArrayList<String> blockedApps = new ArrayList<>();
    private static TunnelSession session;

    private static final TunnelSession.Listener LISTENER = new TunnelSession.Listener() {
        @Override
        public boolean connected(TunnelSession s) {
            return publish(s, CONNECTED, 0, 0, 0);
        }

        @Override
        public boolean tick(TunnelSession s, int newSeconds, long received, long sent) {
            return publish(s, CONNECTED, newSeconds, received, sent);
        }

        @Override
        public void failed(TunnelSession s, boolean wasConnected) {
            synchronized (LOCK) {
                // A connect that never got through stays at connecting until stopped, like
                // OpenVPN's NONETWORK; a session that drops goes off.
                if (publish(s, wasConnected ? DISABLED : CONNECTING, -1, 0, 0)) {
                    session = null;
                }
            }
        }
    };

    private V2rayController() {
    }

    /**
     * context goes unused, because this stub starts no Android VPN service, while the V2Ray
     * library starts one to carry traffic.
     */
    public static void StartV2ray(Context context, String config, ArrayList<String> blockedApps) {
        TunnelSession s;
        synchronized (LOCK) {
            if (session != null) {
                session.close();
                session = null;
            }
            // The list is only stored and read back by getBlockedApps. No app's traffic is
            // affected, since this stub carries none.
            V2rayController.blockedApps = blockedApps == null ? new ArrayList<>() : new ArrayList<>(blockedApps);
            seconds = 0;
            state = CONNECTING;
            notifyListeners(0, 0, 0, 0);
            InetSocketAddress address;
            String id;
            try {
                // Only outbounds[0] is read, for one address, port and user id. The rest of the
                // config, which a V2Ray core would run, is ignored.
                JSONObject settings = new JSONObject(config).getJSONArray("outbounds")
                        .getJSONObject(0).getJSONObject("settings");
                JSONObject server;
                id = "-";
                JSONArray vnext = settings.optJSONArray("vnext");
                if (vnext != null) {
                    server = vnext.getJSONObject(0);
                    JSONArray users = server.optJSONArray("users");
                    if (users != null && users.length() > 0) {
                        String userId = users.getJSONObject(0).optString("id", "");
                        if (!userId.isEmpty()) {
                            id = userId;
                        }
                    }
                } else {
                    server = settings.getJSONArray("servers").getJSONObject(0);
                }
                address = InetSocketAddress.createUnresolved(server.getString("address"), server.getInt("port"));
            } catch (JSONException | RuntimeException e) {
                state = DISABLED;
                notifyListeners(0, 0, 0, 0);
                return;
            }
            s = new TunnelSession(address, "HELLO v2ray " + id, LISTENER);
            session = s;
        }
        s.start();
    }

    public static void StopV2ray(Context context) {
        synchronized (LOCK) {
            long in = 0;
            long out = 0;
            if (session != null) {
                session.close();
                in = session.received();
                out = session.sent();
                session = null;
            }
            // The last run's seconds stay readable (the app reports them) until the next start.
            state = DISABLED;
            notifyListeners(0, 0, in, out);
        }
    }

    public static int getV2rayState() {
        return state;
    }

    public static int getConnectionSeconds() {
        return seconds;
    }

    public static ArrayList<String> getBlockedApps() {
        return new ArrayList<>(blockedApps);
    }

    public static void registerV2rayStatsListener(V2rayStatsListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static void unRegisterV2rayStatsListeners() {
        listeners.clear();
    }

    /** Posts the current state and the given numbers to every listener on the main looper. */
    private static void notifyListeners(long downSpeed, long upSpeed, long downTotal, long upTotal) {
        final int st = state;
        final String duration = TunnelSession.formatDuration(seconds);
        final String ds = TunnelSession.formatBytes(downSpeed) + "/s";
        final String us = TunnelSession.formatBytes(upSpeed) + "/s";
        final String dt = TunnelSession.formatBytes(downTotal);
        final String ut = TunnelSession.formatBytes(upTotal);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (V2rayStatsListener l : listeners) {
                l.onStats(st, duration, ds, us, dt, ut);
            }
        });
    }

    /** Sets state (and seconds if >= 0) and notifies if s is still the current run. */
    private static boolean publish(TunnelSession s, int newState, int newSeconds, long downSpeed, long upSpeed) {
        synchronized (LOCK) {
            if (session != s || s.isClosed()) {
                return false;
            }
            state = newState;
            if (newSeconds >= 0) {
                seconds = newSeconds;
            }
            notifyListeners(downSpeed, upSpeed, s.received(), s.sent());
            return true;
        }
    }
}
