/*
 * Loads one AdMob rewarded ad for a configured place and shows it as soon as it loads. The
 * timeout, load success and load failure all go through answer. A loaded ad is shown only when its
 * answer came first, so an ad arriving after the timeout is neither reported nor shown.
 * rewardEarned is set by the reward callback and read when the ad closes, to tell the listener
 * whether the reward was reached.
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
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import org.json.JSONObject;

import top.dramerel.app.ads.AdsServicesWrapper;

/**
 * Loads the rewarded ad of an ad place and shows it once loaded. The listener hears whether it
 * loaded, the reward, and whether the ad was watched to its reward when it closes.
 */
public class AdmobRewardedAds {

    private boolean answered = false;
    /**
     * Shared between the reward callback and the dismiss callback. It starts false and is never
     * reset, since each instance serves a single show.
     */
    private boolean rewardEarned = false;

    public AdmobRewardedAds(Context context, Activity activity, String place, boolean useTimeout, RewardedAdListener listener) {
        JSONObject token = AdsServicesWrapper.getToken(place, true);
        if (token == null) {
            listener.onRewardedAdLoaded(false, null);
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // ad_timeout defaults to 5000 ms. For example, an entry of 4000 reports a failed load 4 s
        // after this call unless the SDK answers first.
        if (useTimeout)
            handler.postDelayed(() -> answer(listener, null), token.optLong("ad_timeout", 5000));
        RewardedAd.load(context, token.optString("ad_token_value"), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                handler.removeCallbacksAndMessages(null);
                // False means the timeout has already answered. Returning here leaves the late ad
                // unshown.
                if (!answer(listener, rewardedAd))
                    return;
                // Attached before show, so both a close and a failed show reach
                // onRewardedAdShowDone.
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // This is true only if the reward callback ran before the ad closed.
                        // Closing early passes false.
                        listener.onRewardedAdShowDone(rewardEarned);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        listener.onRewardedAdShowDone(false);
                    }
                });
                // The listener has already heard onRewardedAdLoaded at this point, so the caller's
                // loading UI can close before the ad appears.
                rewardedAd.show(activity, rewardItem -> {
                    rewardEarned = true;
                    listener.onRewardEarned();
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                handler.removeCallbacksAndMessages(null);
                answer(listener, null);
            }
        });
    }

    /**
     * Tells the listener once; false when it was already told.
     */
    private boolean answer(RewardedAdListener listener, RewardedAd rewardedAd) {
        if (answered)
            return false;
        answered = true;
        listener.onRewardedAdLoaded(rewardedAd != null, rewardedAd);
        return true;
    }

    public interface RewardedAdListener {
        void onRewardedAdLoaded(boolean status, RewardedAd rewardedAd);

        void onRewardEarned();

        void onRewardedAdShowDone(boolean showStatus);
    }
}
