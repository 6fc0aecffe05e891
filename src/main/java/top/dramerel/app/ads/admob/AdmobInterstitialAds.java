/*
 * Wraps one AdMob interstitial load for a configured ad place. The constructor reads the place's
 * entry through AdsServicesWrapper.getToken, can arm a main-thread timeout, and starts the load.
 * Load success, load failure and the timeout all go through answer, so the listener hears only the
 * first of them. A loaded ad is handed back unshown, with its content callback already attached so
 * that a later show ends in onInterstitialAdShowDone.
 */
package top.dramerel.app.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.json.JSONObject;

import top.dramerel.app.ads.AdsServicesWrapper;

/**
 * Loads the interstitial of an ad place. The listener always hears whether it loaded; a shown ad
 * then reports when it is done. With useTimeout, an ad not loaded within the place's ad_timeout
 * counts as not loaded.
 */
public class AdmobInterstitialAds {

    /**
     * Set by the first answer. Any later answer from the timeout or a load callback is dropped.
     */
    private boolean answered = false;

    public AdmobInterstitialAds(Context context, Activity activity, String place, boolean useTimeout, InterstitialAdListener listener) {
        JSONObject token = AdsServicesWrapper.getToken(place, true);
        // A null entry means the place is missing or AdMob is off. The listener is then told
        // before the constructor returns, and no request is made.
        if (token == null) {
            listener.onInterstitialAdLoaded(false, null);
            return;
        }
        // The handler is created for each instance and runs on the main looper, so clearing its
        // callbacks removes only this load's timeout.
        Handler handler = new Handler(Looper.getMainLooper());
        // Without ad_timeout in the entry the wait is 5000 ms. For example, ad_timeout 3000
        // reports a failed load 3 s after this call unless the SDK answers first.
        if (useTimeout)
            handler.postDelayed(() -> answer(listener, null), token.optLong("ad_timeout", 5000));
        InterstitialAd.load(context, token.optString("ad_token_value"), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // Cancels the pending timeout. If the timeout has already fired, answer below does
                // nothing and this ad is never passed on.
                handler.removeCallbacksAndMessages(null);
                // A normal close and a failed show both end in the same callback, so the caller
                // can resume either way.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        listener.onInterstitialAdShowDone();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        listener.onInterstitialAdShowDone();
                    }
                });
                answer(listener, interstitialAd);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                handler.removeCallbacksAndMessages(null);
                answer(listener, null);
            }
        });
    }

    private void answer(InterstitialAdListener listener, InterstitialAd interstitialAd) {
        if (answered)
            return;
        answered = true;
        listener.onInterstitialAdLoaded(interstitialAd != null, interstitialAd);
    }

    public interface InterstitialAdListener {
        void onInterstitialAdLoaded(boolean isLoaded, InterstitialAd interstitialAd);

        void onInterstitialAdShowDone();
    }
}
