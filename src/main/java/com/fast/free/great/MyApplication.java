/*
 * Starts the app's data flow at process launch. It fetches a server address from Firebase Remote
 * Config, loads the app's JSON payload from the server or from a cached copy, and signals the
 * splash screen through a local broadcast. onCreate runs FireBaseAuth, then initStartUp, which
 * opens the preferences every later step reads, then start, which picks the data source from
 * network and VPN state. fetch calls itself with the cached object when a request fails. Init
 * broadcasts only when no valid cache existed at launch, and Starter's static registered flag
 * decides whether send_broadcast sends at once or after a delay.
 */
package com.fast.free.great;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fast.free.util.AppConfig;
import com.fast.free.util.AppOpenManager;
import com.fast.free.util.RequestManager;
import com.fast.free.util.Variables;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.tvpn.tgroup.app.R;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {

    private SharedPreferences pref;
    /**
     * Assigned in onCreate and exposed statically; it stays null if the AppOpenManager constructor
     * throws.
     */
    public static AppOpenManager appOpenManager;
    /**
     * Set by initStartUp when no parseable cached JSON exists; Init reads it to decide whether to
     * send the load_banners broadcast.
     */
    private boolean fast_start = false;

    @Override
    public void onCreate() {
        super.onCreate();
        FireBaseAuth();
        // The order matters: initStartUp assigns pref, which start and its fetchOffline calls
        // read. Any exception from these three steps is printed and not rethrown, so onCreate
        // still returns.
        try {
            appOpenManager = new AppOpenManager(this);
            initStartUp();
            start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void FireBaseAuth() {
        try {
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build();
            // Fetched values are cached for 3600 seconds, so a fetchAndActivate inside that window
            // uses the cached values instead of calling the network.
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            // This is asynchronous: onCreate moves on to initStartUp before the listener runs, so
            // the address stored here is not guaranteed to be ready for the request made during
            // this launch.
            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(task -> {
                        try {

                            if (task.isSuccessful()) {
                                boolean updated = task.getResult();
                                // getResult is true only when activation changed the active
                                // values; an unchanged config leaves the stored server_address as
                                // it was.
                                if (updated) {
                                    SharedPreferences preferences = getSharedPreferences("app_pref", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    String server_address = mFirebaseRemoteConfig.getString("url");
                                    editor.putString("server_address", server_address);
                                    editor.apply();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, 32
     * characters for the 16-byte digest, or an empty string if MD5 is unavailable.
     */
    public static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF maps a signed byte into 0..255, so -1 becomes ff rather than
                // ffffffff, and the loop pads single digits, so 10 becomes 0a.
                String s = Integer.toHexString(bytes[i] & 0xFF);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void initStartUp() {
        try {
            pref = getSharedPreferences("app_pref", MODE_PRIVATE);

            SharedPreferences.Editor editor = pref.edit();
            // Each launch resets the selected server index to 0.
            editor.putInt("current_server", 0);
            editor.apply();

            // has_data also configures AppConfig as a side effect, so it must run after pref has
            // been assigned.
            if (!has_data()) {
                fast_start = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void start() {
        // There are four cases. Offline with the VPN connected and online with the VPN connected
        // both use cached JSON, offline without the VPN sends the network broadcast, and online
        // without the VPN requests fresh data. With an empty cache, fetchOffline returns null, so
        // fetch(null) starts a network request even while the VPN is connected.
        boolean connected = isNetworkAvailable();
        if (!connected) {
            if (isServiceRunning()) {
                JSONObject js = fetchOffline();
                fetch(js);
            } else {
                send_broadcast("network");
            }
        } else {
            if (isServiceRunning()) {
                JSONObject js = fetchOffline();
                fetch(js);
            } else {
                fetch(null);
            }

        }
    }

    /**
     * Requests fresh data from the server, or uses the given offline data when present.
     */
    final void fetch(final JSONObject offline) {
        if (offline == null) {
            // enqueue is itself asynchronous, so this thread only builds the client and request;
            // the callbacks below run on OkHttp's dispatcher threads.
            new Thread(() -> {
                OkHttpClient client = new OkHttpClient();
                Variables variables = new Variables();
                String request_url = variables.getAddress(getApplicationContext());

                try {
                    client.newCall(new Request.Builder()
                            .url(request_url)
                            .addHeader("Cache-Control", "no-cache")
                            .build())
                            .enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    try {
                                        e.printStackTrace();
                                        // Calls getNewAddress, then falls back to the cache if one
                                        // exists; with no cache, this path broadcasts nothing.
                                        variables.getNewAddress(getApplicationContext());
                                        JSONObject js = fetchOffline();
                                        if (js != null) {
                                            fetch(js);
                                        }
                                        new RequestManager().fail_to_open(getApplicationContext(), e.getMessage() + " - FAILED REQUEST");

                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }

                                }

                                @Override
                                public void onResponse(Call call, final Response response) throws IOException {
                                    Log.d("DEVTAG", "ERROR R");
                                    // A non-2xx status is reported and the cached copy is used if
                                    // present; without one, the thrown IOException ends the
                                    // callback.
                                    if (!response.isSuccessful()) {
                                        new RequestManager().fail_to_open(getApplicationContext(),
                                                response.message() + " - Unsuccessfull response");
                                        response.close();
                                        JSONObject js = fetchOffline();
                                        variables.getNewAddress(getApplicationContext());
                                        if (js == null) {
                                            throw new IOException("Unexpected code " + response);
                                        } else {
                                            fetch(js);
                                        }
                                    } else {
                                        // A response body can be read only once, so it is kept as
                                        // a string before the response is closed.
                                        String body = response.body().string();
                                        response.close();
                                        response.body().close();
                                        // Only a body that parses as a JSON object is cached and
                                        // triggers Init; anything else is reported and the
                                        // previous cache stays.
                                        if (isJSONValid(body)) {
                                            save_data(body);
                                            Init();
                                        } else {
                                            new RequestManager().fail_to_open(getApplicationContext(),
                                                    response.message() + " - JSON INVALID");
                                        }

                                    }
                                }
                            });
                } catch (Exception e) {
                    // Reached when building or enqueuing the request throws, for example when
                    // request_url is malformed.
                    variables.getNewAddress(getApplicationContext());
                    e.printStackTrace();
                }
            }).start();
        } else {
            Init();
        }

    }

    /**
     * Sends load_banners only when startup found no valid cache; when a cache existed, this sends
     * nothing.
     */
    final void Init() {
        if (fast_start) {
            send_broadcast("load_banners");
        }
    }

    /**
     * Overwrites the single cached payload under the json key; apply writes to disk
     * asynchronously.
     */
    final void save_data(String json) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("json", json);
        editor.apply();
    }

    /**
     * Returns null both when nothing is cached and when the cached text is not a JSON object, so
     * callers treat a corrupt cache as absent.
     */
    final JSONObject fetchOffline() {
        String json = pref.getString("json", null);
        if (json == null) {
            return null;
        } else {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * True only for text that parses as a JSON object; a top-level JSON array such as [1] returns
     * false.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    /**
     * Besides checking that the cache parses, this sets AppConfig's network type and, when the VPN
     * is not connected, its default server. A parse failure skips both and returns false.
     */
    private boolean has_data() {
        String json = pref.getString("json", null);
        if (json == null) {
            return false;
        } else {
            try {
                new JSONObject(json);
                AppConfig appConfig = new AppConfig(getApplicationContext());
                appConfig.setNetworkType(getApplicationContext());
                if (!isServiceRunning()) {
                    appConfig.setDefaultServer(getApplicationContext());
                }
            } catch (JSONException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Compares OpenVPNService's status string case-insensitively with connected; any other status
     * counts as not running.
     */
    private boolean isServiceRunning() {
        String status = OpenVPNService.getStatus();
        if (status.equalsIgnoreCase("connected")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * If Starter has not registered its receiver, the broadcast is tried once more after 500 ms on
     * the main thread, since this may run on OkHttp's thread. LocalBroadcastManager delivers only
     * to receivers registered at send time, so a still-missing receiver never gets it.
     */
    private void send_broadcast(String type) {
        if (Starter.registered) {
            // The action NewAddressFetched and the type extra must match Starter's IntentFilter
            // and the keys its onReceive reads.
            Intent intent = new Intent("NewAddressFetched");
            intent.putExtra("type", type);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent intent = new Intent("NewAddressFetched");
                intent.putExtra("type", type);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }, 500);
        }
    }

}
