// Shared connection part of the OpenVPN and V2Ray stand-ins, talking to stubs/servers/stubserver/VpnServerEnd:
// a background thread connects to the server, sends the given HELLO line, expects "WELCOME", then
// sends "PING <payload>" every second and reads the "PONG <payload>" echo, counting bytes.
package stubtunnel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class TunnelSession implements Runnable {

    /** Called on the session's thread; connected and tick return false to end a stopped or replaced run. */
    public interface Listener {
        boolean connected(TunnelSession s);

        /** received and sent are the bytes of this second's PING/PONG. */
        boolean tick(TunnelSession s, int seconds, long received, long sent);

        void failed(TunnelSession s, boolean wasConnected);
    }

    private final InetSocketAddress server;
    private final String hello;
    private final Listener listener;
    private volatile boolean closed;
    private volatile long sent;
    private volatile long received;
    private volatile Thread thread;
    private Socket socket;

    /** server may be unresolved; if it is null, the run fails without connecting. */
    public TunnelSession(InetSocketAddress server, String hello, Listener listener) {
        this.server = server;
        this.hello = hello;
        this.listener = listener;
    }

    public boolean isClosed() {
        return closed;
    }

    public long sent() {
        return sent;
    }

    public long received() {
        return received;
    }

    public void start() {
        thread = new Thread(this, "TunnelSession-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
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
            if (server == null) {
                throw new IOException("no server");
            }
            // This opens a plain TCP socket to the stub server end. Unlike the OpenVPN and V2Ray
            // libraries, it sets up no VPN interface or encryption, and no device traffic passes
            // through it.
            sock.connect(new InetSocketAddress(server.getHostString(), server.getPort()), 3000);
            sock.setSoTimeout(5000);
            OutputStream out = sock.getOutputStream();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            send(out, hello);
            String line = in.readLine();
            if (line == null || !line.startsWith("WELCOME")) {
                throw new IOException("bad answer: " + line);
            }
            // The byte counts here cover only the HELLO, WELCOME, PING and PONG lines with their
            // newlines. A real client counts the traffic it tunnels.
            received += line.getBytes(StandardCharsets.UTF_8).length + 1;
            connected = true;
            if (!listener.connected(this)) {
                return;
            }
            int seconds = 0;
            while (true) {
                // One PING line a second is the only traffic, so the per-second figures given to
                // tick stay small whatever the device is doing.
                Thread.sleep(1000);
                long sentBefore = sent;
                long receivedBefore = received;
                String payload = "seq" + seconds + "-0123456789abcdef0123456789abcdef0123456789abcdef";
                send(out, "PING " + payload);
                line = in.readLine();
                if (line == null || !line.equals("PONG " + payload)) {
                    throw new IOException("connection dropped");
                }
                received += line.getBytes(StandardCharsets.UTF_8).length + 1;
                seconds++;
                if (!listener.tick(this, seconds, received - receivedBefore, sent - sentBefore)) {
                    return;
                }
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            listener.failed(this, connected);
        } finally {
            try {
                sock.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    private void send(OutputStream out, String line) throws IOException {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(bytes);
        out.flush();
        sent += bytes.length;
    }

    public static String formatDuration(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    public static String formatBytes(long bytes) {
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
}
