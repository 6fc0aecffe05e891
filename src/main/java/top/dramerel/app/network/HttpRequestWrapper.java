package top.dramerel.app.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Runs requests off the main thread and hands their answers back on it.
 */
public final class HttpRequestWrapper {

    private static final int TIMEOUT_MS = 15000;

    /**
     * Sends the form as application/x-www-form-urlencoded. The form is encoded before this
     * returns, so the caller may change the map afterwards.
     */
    public static void POSTRequest(Activity activity, String url, Map<String, String> form, HTTPRequestListener listener) {
        Uri.Builder body = new Uri.Builder();
        for (Map.Entry<String, String> field : form.entrySet())
            body.appendQueryParameter(field.getKey(), field.getValue());
        request(activity, url, body.build().getEncodedQuery(), listener);
    }

    public static void LoadImageFromURL(Activity activity, String url, ImageView imageView) {
        new Thread(() -> {
            try (InputStream in = open(url).getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null)
                    activity.runOnUiThread(() -> imageView.setImageBitmap(bitmap));
            } catch (IOException ignored) {
            }
        }).start();
    }

    /**
     * A GET when form is null, else a POST of the encoded form.
     */
    static void request(Activity activity, String url, String form, HTTPRequestListener listener) {
        new Thread(() -> {
            HttpResponseWrapper response;
            try {
                HttpURLConnection connection = open(url);
                if (form != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                boolean success = code >= 200 && code < 300;
                InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
                String text = in == null ? "" : read(in);
                response = new HttpResponseWrapper(success, success ? text : "HTTP " + code + " " + text);
            } catch (IOException e) {
                response = new HttpResponseWrapper(false, e.toString());
            }
            HttpResponseWrapper answer = response;
            activity.runOnUiThread(() -> listener.httpRequestResponse(answer));
        }).start();
    }

    /**
     * The system property "host.NAME" (e.g. host.panel.example=http://127.0.0.1:18080), when
     * set, replaces the scheme and host of a URL on host NAME, so runs and tests reach a server on
     * this machine.
     */
    private static HttpURLConnection open(String address) throws IOException {
        URL url = new URL(address);
        String target = System.getProperty("host." + url.getHost());
        if (target != null)
            url = new URL(target + url.getFile());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
