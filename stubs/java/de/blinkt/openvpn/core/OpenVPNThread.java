// Stand-in for the OpenVPN library: instead of a tunnel, a background thread opens a TCP
// connection to the host/port of the config's "remote HOST PORT" line, says
// "HELLO <name> <username>", expects "WELCOME", then sends "PING <payload>" every second and
// reads the "PONG <payload>" echo (stubtunnel.TunnelSession). Status changes go to OpenVPNService
// and are broadcast with LocalBroadcastManager as action "connectionState" (extras "state",
// "byteIn", "byteOut").
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetSocketAddress;
import java.util.List;

import stubtunnel.TunnelSession;

public class OpenVPNThread {

    private static final Object LOCK = new Object();
    private static Context context;
    private static TunnelSession session;

    private static final TunnelSession.Listener LISTENER = new TunnelSession.Listener() {
        @Override
        public boolean connected(TunnelSession s) {
            return publish(s, "CONNECTED", 0);
        }

        @Override
        public boolean tick(TunnelSession s, int seconds, long received, long sent) {
            return publish(s, "CONNECTED", seconds);
        }

        @Override
        public void failed(TunnelSession s, boolean wasConnected) {
            synchronized (LOCK) {
                if (publish(s, wasConnected ? "DISCONNECTED" : "NONETWORK", -1)) {
                    session = null;
                }
            }
        }
    };

    private OpenVPNThread() {
    }

    /** Used by OpenVpnApi.startVpn: stops any previous run and starts a new one. */
    public static void start(Context ctx, String config, String name, String username, List<String> excludedApps) {
        TunnelSession s;
        synchronized (LOCK) {
            if (session != null) {
                session.close();
            }
            Context app = ctx == null ? null : ctx.getApplicationContext();
            context = app != null ? app : ctx;
            OpenVPNService.setExcludedApps(excludedApps);
            OpenVPNService.SERVICE_SECONDS_DURATION = 0;
            OpenVPNService.SERVICE_DURATION = "00:00:00";
            s = new TunnelSession(parseRemote(config), "HELLO " + orDash(name) + " " + orDash(username), LISTENER);
            session = s;
            OpenVPNService.setStatus("WAIT");
            broadcast("WAIT", 0, 0);
        }
        s.start();
    }

    public static void stop() {
        synchronized (LOCK) {
            if (context == null) {
                return;
            }
            long in = 0;
            long out = 0;
            if (session != null) {
                session.close();
                in = session.received();
                out = session.sent();
                session = null;
            }
            OpenVPNService.setStatus("DISCONNECTED");
            OpenVPNService.SERVICE_SECONDS_DURATION = 0;
            OpenVPNService.SERVICE_DURATION = "00:00:00";
            broadcast("DISCONNECTED", in, out);
        }
    }

    /** Sets the status and broadcasts it if s is still the current run. Returns false if not. */
    private static boolean publish(TunnelSession s, String status, int seconds) {
        synchronized (LOCK) {
            if (session != s || s.isClosed()) {
                return false;
            }
            OpenVPNService.setStatus(status);
            if (seconds >= 0) {
                OpenVPNService.SERVICE_SECONDS_DURATION = seconds;
                OpenVPNService.SERVICE_DURATION = TunnelSession.formatDuration(seconds);
            }
            broadcast(status, s.received(), s.sent());
            return true;
        }
    }

    private static void broadcast(String status, long in, long out) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent("connectionState")
                .putExtra("state", status)
                .putExtra("byteIn", TunnelSession.formatBytes(in))
                .putExtra("byteOut", TunnelSession.formatBytes(out));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static String orDash(String s) {
        return s == null || s.isEmpty() ? "-" : s;
    }

    /** The address of the first "remote HOST [PORT]" line (port 1194 if none), or null if it is unusable. */
    private static InetSocketAddress parseRemote(String config) {
        if (config != null) {
            for (String raw : config.split("\\r?\\n")) {
                String[] parts = raw.trim().split("\\s+");
                if (parts.length >= 2 && parts[0].equals("remote")) {
                    try {
                        return InetSocketAddress.createUnresolved(parts[1],
                                parts.length >= 3 ? Integer.parseInt(parts[2]) : 1194);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }
}
