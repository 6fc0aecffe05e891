/*
 * Starts Google Mobile Ads with an app ID taken from server config, then tells a listener that
 * setup has finished. initAdmobWrapper reads the "admob_app_id" token entry. If that entry is
 * missing or malformed, it leaves IS_ADMOB_ENABLED false and calls back at once. Otherwise
 * initLoad arms a timeout, writes the ID into the app's metadata bundle and starts MobileAds.
 * Whichever of the timeout or initialization comes first calls the listener, and only an
 * initialization that beats the timeout sets the flag.
 */
package top.dramerel.app.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.MobileAds;

import org.json.JSONObject;

import top.dramerel.app.ads.AdsServicesWrapper;

public class AdmobWrapper {
    /**
     * Turns true only when MobileAds reports initialization before ad_timeout has elapsed.
     */
    public static boolean IS_ADMOB_ENABLED = false;

    public static void initAdmobWrapper(Activity activity, Context context, AdmobWrapperListener Listener) {
        JSONObject admobData = AdsServicesWrapper.getToken("admob_app_id", false);
        if (admobData == null) {
            IS_ADMOB_ENABLED = false;
            Listener.onLoadDone();
        } else {
            try {
                initLoad(activity, context, admobData.getString("ad_token_value"), admobData.getInt("ad_timeout"), Listener);
            } catch (Exception e) {
                IS_ADMOB_ENABLED = false;
                Listener.onLoadDone();
            }
        }
    }

    private static void initLoad(Activity activity, Context context, String admob_token, int ad_timeout, AdmobWrapperListener Listener) {
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the main thread.
        final Handler timeoutHandler = new Handler();
        try {
            // This is a one-element array because lambdas can only capture effectively final
            // locals, and both callbacks need to share one mutable flag.
            final boolean[] isTimeoutReached = {false};
            final Runnable timeoutRunnable = () -> {
                isTimeoutReached[0] = true;
                Listener.onLoadDone();  // Trigger the fallback
            };
            // postDelayed takes milliseconds, so an ad_timeout of 5000 fires the fallback after
            // five seconds if initialization has not finished.
            timeoutHandler.postDelayed(timeoutRunnable, ad_timeout);

            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // If the manifest declares no meta-data, metaData is null and this throws, and the
            // catch below still calls the listener.
            bundle.putString("com.google.android.gms.ads.APPLICATION_ID", admob_token);

            MobileAds.initialize(context, initializationStatus -> {
                // A late initialization after the timeout has already fired is ignored, so the
                // listener is not called a second time and the flag stays false.
                if (!isTimeoutReached[0]) {
                    IS_ADMOB_ENABLED = true;
                    timeoutHandler.removeCallbacksAndMessages(null);
                    Listener.onLoadDone();
                }
            });
        } catch (Exception e) {
            // The timeout is cancelled, so the listener runs once.
            timeoutHandler.removeCallbacksAndMessages(null);
            Listener.onLoadDone();
        }
    }

    public interface AdmobWrapperListener {
        public void onLoadDone();
    }
}
