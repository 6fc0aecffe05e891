// Stand-in for the V2Ray library (top.dramerel.lib.v2ray): instead of a tunnel, a background
// thread connects to outbounds[0] of the JSON config, says "HELLO v2ray <id or ->", expects
// "WELCOME", then sends "PING <payload>" every second and reads the "PONG <payload>" echo.
// Stats listeners are called on the main looper.
package top.dramerel.lib.v2ray;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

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
    private static Session session;

    private V2rayController() {
    }

    public static void StartV2ray(Context context, String config, ArrayList<String> blockedApps) {
        Session s;
        synchronized (LOCK) {
            if (session != null) {
                session.close();
                session = null;
            }
            V2rayController.blockedApps = blockedApps == null ? new ArrayList<>() : new ArrayList<>(blockedApps);
            seconds = 0;
            state = CONNECTING;
            notifyListeners(0, 0, 0, 0);
            InetSocketAddress address;
            String id;
            try {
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
            s = new Session(address, id);
            session = s;
        }
        s.thread = new Thread(s, "V2ray-stand-in");
        s.thread.setDaemon(true);
        s.thread.start();
    }

    public static void StopV2ray(Context context) {
        synchronized (LOCK) {
            long in = 0;
            long out = 0;
            if (session != null) {
                session.close();
                in = session.received;
                out = session.sent;
                session = null;
            }
            state = DISABLED;
            seconds = 0;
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
        final String duration = formatDuration(seconds);
        final String ds = formatBytes(downSpeed) + "/s";
        final String us = formatBytes(upSpeed) + "/s";
        final String dt = formatBytes(downTotal);
        final String ut = formatBytes(upTotal);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (V2rayStatsListener l : listeners) {
                l.onStats(st, duration, ds, us, dt, ut);
            }
        });
    }

    /** Sets state (and seconds if >= 0) and notifies if s is still the current run. */
    private static boolean publish(Session s, int newState, int newSeconds, long downSpeed, long upSpeed) {
        synchronized (LOCK) {
            if (session != s || s.closed) {
                return false;
            }
            state = newState;
            if (newSeconds >= 0) {
                seconds = newSeconds;
            }
            notifyListeners(downSpeed, upSpeed, s.received, s.sent);
            return true;
        }
    }

    private static String formatDuration(int s) {
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    private static final class Session implements Runnable {

        private final InetSocketAddress address;
        private final String id;
        volatile boolean closed;
        volatile long sent;
        volatile long received;
        volatile Thread thread;
        private Socket socket;

        Session(InetSocketAddress address, String id) {
            this.address = address;
            this.id = id;
        }

        void close() {
            Socket s;
            synchronized (this) {
                closed = true;
                s = socket;
            }
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
            Thread t = thread;
            if (t != null) {
                t.interrupt();
            }
        }

        @Override
        public void run() {
            Socket sock = new Socket();
            try {
                synchronized (this) {
                    if (closed) {
                        return;
                    }
                    socket = sock;
                }
                sock.connect(new InetSocketAddress(address.getHostString(), address.getPort()), 3000);
                sock.setSoTimeout(5000);
                OutputStream out = sock.getOutputStream();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
                send(out, "HELLO v2ray " + id);
                String line = in.readLine();
                if (line == null || !line.startsWith("WELCOME")) {
                    throw new IOException("bad answer: " + line);
                }
                received += line.getBytes(StandardCharsets.UTF_8).length + 1;
                if (!publish(this, CONNECTED, 0, 0, 0)) {
                    return;
                }
                int count = 0;
                while (true) {
                    Thread.sleep(1000);
                    long sentBefore = sent;
                    long receivedBefore = received;
                    String payload = "seq" + count + "-0123456789abcdef0123456789abcdef0123456789abcdef";
                    send(out, "PING " + payload);
                    line = in.readLine();
                    if (line == null || !line.equals("PONG " + payload)) {
                        throw new IOException("connection dropped");
                    }
                    received += line.getBytes(StandardCharsets.UTF_8).length + 1;
                    count++;
                    if (!publish(this, CONNECTED, count, received - receivedBefore, sent - sentBefore)) {
                        return;
                    }
                }
            } catch (IOException | RuntimeException | InterruptedException e) {
                publish(this, DISABLED, -1, 0, 0);
            } finally {
                try {
                    sock.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
                synchronized (LOCK) {
                    if (session == this) {
                        session = null;
                    }
                }
            }
        }

        private void send(OutputStream out, String line) throws IOException {
            byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
            out.write(bytes);
            out.flush();
            sent += bytes.length;
        }
    }
}
