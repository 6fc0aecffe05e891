// Stand-in for the OpenVPN library: instead of a tunnel, a background thread opens a TCP
// connection to the host/port of the config's "remote HOST PORT" line, says
// "HELLO <name> <username>", expects "WELCOME", then sends "PING <payload>" every second and
// reads the "PONG <payload>" echo. Status changes go to OpenVPNService and are broadcast with
// LocalBroadcastManager as action "connectionState" (extras "state", "byteIn", "byteOut").
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public class OpenVPNThread {

    private static final Object LOCK = new Object();
    private static Context context;
    private static Session session;

    private OpenVPNThread() {
    }

    /** Used by OpenVpnApi.startVpn: stops any previous run and starts a new one. */
    public static void start(Context ctx, String config, String name, String username, List<String> excludedApps) {
        Session s;
        synchronized (LOCK) {
            if (session != null) {
                session.close();
            }
            Context app = ctx == null ? null : ctx.getApplicationContext();
            context = app != null ? app : ctx;
            OpenVPNService.setExcludedApps(excludedApps);
            OpenVPNService.SERVICE_SECONDS_DURATION = 0;
            OpenVPNService.SERVICE_DURATION = "00:00:00";
            s = new Session(config, name, username);
            session = s;
            OpenVPNService.setStatus("WAIT");
            broadcast("WAIT", 0, 0);
        }
        s.thread = new Thread(s, "OpenVPNThread-stand-in");
        s.thread.setDaemon(true);
        s.thread.start();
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
                in = session.received;
                out = session.sent;
                session = null;
            }
            OpenVPNService.setStatus("DISCONNECTED");
            OpenVPNService.SERVICE_SECONDS_DURATION = 0;
            OpenVPNService.SERVICE_DURATION = "00:00:00";
            broadcast("DISCONNECTED", in, out);
        }
    }

    /** Sets the status and broadcasts it if s is still the current run. Returns false if not. */
    private static boolean publish(Session s, String status, int seconds) {
        synchronized (LOCK) {
            if (session != s || s.closed) {
                return false;
            }
            OpenVPNService.setStatus(status);
            if (seconds >= 0) {
                OpenVPNService.SERVICE_SECONDS_DURATION = seconds;
                OpenVPNService.SERVICE_DURATION = formatDuration(seconds);
            }
            broadcast(status, s.received, s.sent);
            return true;
        }
    }

    private static void broadcast(String status, long in, long out) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent("connectionState")
                .putExtra("state", status)
                .putExtra("byteIn", formatBytes(in))
                .putExtra("byteOut", formatBytes(out));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static String formatDuration(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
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

        private final String config;
        private final String name;
        private final String username;
        volatile boolean closed;
        volatile long sent;
        volatile long received;
        volatile Thread thread;
        private Socket socket;

        Session(String config, String name, String username) {
            this.config = config;
            this.name = name;
            this.username = username;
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
            boolean connected = false;
            Socket sock = new Socket();
            try {
                synchronized (this) {
                    if (closed) {
                        return;
                    }
                    socket = sock;
                }
                InetSocketAddress address = parseRemote(config);
                sock.connect(address, 3000);
                sock.setSoTimeout(5000);
                OutputStream out = sock.getOutputStream();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
                send(out, "HELLO " + orDash(name) + " " + orDash(username));
                String line = in.readLine();
                if (line == null || !line.startsWith("WELCOME")) {
                    throw new IOException("bad answer: " + line);
                }
                received += line.getBytes(StandardCharsets.UTF_8).length + 1;
                connected = true;
                if (!publish(this, "CONNECTED", 0)) {
                    return;
                }
                int seconds = 0;
                while (true) {
                    Thread.sleep(1000);
                    String payload = "seq" + seconds + "-0123456789abcdef0123456789abcdef0123456789abcdef";
                    send(out, "PING " + payload);
                    line = in.readLine();
                    if (line == null || !line.equals("PONG " + payload)) {
                        throw new IOException("connection dropped");
                    }
                    received += line.getBytes(StandardCharsets.UTF_8).length + 1;
                    seconds++;
                    if (!publish(this, "CONNECTED", seconds)) {
                        return;
                    }
                }
            } catch (IOException | RuntimeException | InterruptedException e) {
                publish(this, connected ? "DISCONNECTED" : "NONETWORK", -1);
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

        private static String orDash(String s) {
            return s == null || s.isEmpty() ? "-" : s;
        }

        private static InetSocketAddress parseRemote(String config) throws IOException {
            if (config != null) {
                for (String raw : config.split("\\r?\\n")) {
                    String[] parts = raw.trim().split("\\s+");
                    if (parts.length >= 2 && parts[0].equals("remote")) {
                        int port = 1194;
                        if (parts.length >= 3) {
                            try {
                                port = Integer.parseInt(parts[2]);
                            } catch (NumberFormatException e) {
                                throw new IOException("bad port: " + parts[2]);
                            }
                        }
                        return new InetSocketAddress(parts[1], port);
                    }
                }
            }
            throw new IOException("no remote line in config");
        }
    }
}
