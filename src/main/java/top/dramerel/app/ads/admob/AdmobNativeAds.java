/*
 * Wraps one AdMob native ad load for a configured place and can render the result into a
 * FrameLayout. The constructor looks up the place through AdsServicesWrapper.getToken and can
 * schedule a main-thread timeout from ad_timeout, which defaults to 5000 ms. It then builds an
 * AdLoader. The loader's ad and failure callbacks, like the timeout, go through answer, so the
 * listener hears one result. The received NativeAd is then passed to populateUnifiedNativeAdView,
 * which builds a plain vertical view of the headline, body and call to action.
 */
package top.dramerel.app.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.json.JSONObject;

import top.dramerel.app.ads.AdsServicesWrapper;

/**
 * Loads the native ad of an ad place and puts it into a holder. The listener always hears whether
 * it loaded; with useTimeout, an ad not loaded within the place's ad_timeout counts as not loaded.
 */
public class AdmobNativeAds {

    /**
     * Used only by the instance form of populateUnifiedNativeAdView, which needs an Activity to
     * create views.
     */
    private final Activity activity;
    /**
     * First-answer guard, shared by the timeout and both loader callbacks.
     */
    private boolean answered = false;

    public AdmobNativeAds(Activity activity, Context context, String place, boolean useTimeout, NativeAdListener listener) {
        this.activity = activity;
        JSONObject token = AdsServicesWrapper.getToken(place, true);
        // If the place is missing or AdMob is disabled, the listener is answered at once and no
        // request is sent.
        if (token == null) {
            listener.onNativeAdLoaded(false, null);
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // The timeout is armed only with useTimeout. Otherwise the listener waits for the loader's
        // own success or failure.
        if (useTimeout)
            handler.postDelayed(() -> answer(listener, null), token.optLong("ad_timeout", 5000));
        new AdLoader.Builder(context, token.optString("ad_token_value"))
                .forNativeAd(nativeAd -> {
                    // Stops the timeout before answering. An ad that arrives after the timeout has
                    // already answered is dropped by answer.
                    handler.removeCallbacksAndMessages(null);
                    answer(listener, nativeAd);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        handler.removeCallbacksAndMessages(null);
                        answer(listener, null);
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    private void answer(NativeAdListener listener, NativeAd nativeAd) {
        if (answered)
            return;
        answered = true;
        listener.onNativeAdLoaded(nativeAd != null, nativeAd);
    }

    public void populateUnifiedNativeAdView(NativeAd nativeAd, FrameLayout holder) {
        populateUnifiedNativeAdView(activity, nativeAd, holder);
    }

    /**
     * Replaces the holder's content with the ad's headline, body and action. Does nothing without
     * an ad.
     */
    public static void populateUnifiedNativeAdView(Activity activity, NativeAd nativeAd, FrameLayout holder) {
        if (nativeAd == null || holder == null)
            return;
        // The views are built in code on each call. They belong to the new NativeAdView and
        // replace whatever the holder showed before.
        NativeAdView adView = new NativeAdView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView headline = new TextView(activity);
        headline.setText(nativeAd.getHeadline());
        TextView body = new TextView(activity);
        body.setText(nativeAd.getBody());
        TextView callToAction = new TextView(activity);
        callToAction.setText(nativeAd.getCallToAction());
        content.addView(headline);
        content.addView(body);
        content.addView(callToAction);
        adView.addView(content);
        // setNativeAd comes after the asset views are registered, so the SDK binds each view to
        // this ad's matching asset.
        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setCallToActionView(callToAction);
        adView.setNativeAd(nativeAd);
        // Clearing first keeps one ad view after repeated calls. The holder is then made visible
        // in case it was hidden or gone.
        holder.removeAllViews();
        holder.addView(adView);
        holder.setVisibility(View.VISIBLE);
    }

    public interface NativeAdListener {
        void onNativeAdLoaded(boolean isLoaded, NativeAd nativeAd);
    }
}
