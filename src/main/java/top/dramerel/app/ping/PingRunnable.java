package top.dramerel.app.ping;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Measures how long the server's address takes to answer and writes it into the row's ping view,
 * unless cancelled first.
 */
public class PingRunnable implements Runnable {

    private static final int TIMEOUT_MS = 3000;

    private final String ip;
    private final TextView out;
    private final Activity activity;
    private volatile boolean cancelled = false;

    public PingRunnable(String ip, TextView out, Class<InetAddress> addressClass, Activity activity, Context context) {
        this.ip = ip;
        this.out = out;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (cancelled)
            return;
        String result;
        try {
            long start = System.nanoTime();
            boolean reachable = InetAddress.getByName(ip).isReachable(TIMEOUT_MS);
            result = reachable ? ((System.nanoTime() - start) / 1000000) + " ms" : "timeout";
        } catch (IOException e) {
            result = "timeout";
        }
        String text = result;
        // Checked on the UI thread, so a probe cancelled after it finished writes nothing.
        activity.runOnUiThread(() -> {
            if (!cancelled)
                out.setText(text);
        });
    }

    public void cancel() {
        cancelled = true;
    }
}
