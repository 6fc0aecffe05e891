/*
 * Drives the AdMob interstitial, rewarded and native ad wrappers under Robolectric, logging each
 * listener callback as a string in heard so that each test can compare the exact order of answers.
 * setUp registers an ad config with a working place, a place with an empty token and an app id,
 * then marks AdMob enabled; the tests switch IS_ADMOB_ENABLED off to reach the disabled path.
 * Loads finish only when the main looper is idled. The last test checks that the start-up callback
 * runs once, whether or not an app id is configured.
 */
package top.dramerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import top.dramerel.app.ads.AdsServicesWrapper;
import top.dramerel.app.ads.admob.AdmobInterstitialAds;
import top.dramerel.app.ads.admob.AdmobNativeAds;
import top.dramerel.app.ads.admob.AdmobRewardedAds;
import top.dramerel.app.ads.admob.AdmobWrapper;

/**
 * The ad wrappers answer on every path: not configured, AdMob not started, failed load, shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private android.app.Activity activity;
    /**
     * Log shared by every listener; JUnit builds a new test instance for each test, so each test
     * starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        JSONObject unit = new JSONObject().put("ad_token_value", "unit").put("ad_timeout", 1000);
        JSONObject empty = new JSONObject().put("ad_token_value", "").put("ad_timeout", 1000);
        // "empty_place" has an empty ad_token_value and is expected to answer "loaded false";
        // "place" has a token and loads.
        new AdsServicesWrapper(activity, new JSONObject().put("admob_app_id", unit).put("place", unit).put("empty_place", empty));
        AdmobWrapper.IS_ADMOB_ENABLED = true;
    }

    private AdmobInterstitialAds.InterstitialAdListener interstitialListener() {
        return new AdmobInterstitialAds.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(boolean isLoaded, com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                heard.add("loaded " + isLoaded);
                // Showing the ad from the load callback is what leads to the "done" entry asserted
                // below.
                if (isLoaded)
                    interstitialAd.show(activity);
            }

            @Override
            public void onInterstitialAdShowDone() {
                heard.add("done");
            }
        };
    }

    @Test
    public void interstitialAnswersOnEveryPath() {
        // An unknown place, and then a disabled AdMob, each answer "loaded false" at once, before
        // the looper is idled.
        new AdmobInterstitialAds(activity, activity, "missing_place", false, interstitialListener());
        AdmobWrapper.IS_ADMOB_ENABLED = false;
        new AdmobInterstitialAds(activity, activity, "place", false, interstitialListener());
        assertEquals(List.of("loaded false", "loaded false"), heard);

        heard.clear();
        AdmobWrapper.IS_ADMOB_ENABLED = true;
        // Even with the show flag set to true, the place with the empty token adds only "loaded
        // false" and no "done".
        new AdmobInterstitialAds(activity, activity, "empty_place", true, interstitialListener());
        ShadowLooper.idleMainLooper();
        new AdmobInterstitialAds(activity, activity, "place", true, interstitialListener());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("loaded false", "loaded true", "done"), heard);
        // Running 2 s of looper time, past the 1000 ms ad_timeout, checks that no late timeout
        // callback adds a fourth entry.
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(3, heard.size());
    }

    @Test
    public void rewardedAdIsShownAndReportsItsReward() {
        AdmobRewardedAds.RewardedAdListener listener = new AdmobRewardedAds.RewardedAdListener() {
            @Override
            public void onRewardedAdLoaded(boolean status, com.google.android.gms.ads.rewarded.RewardedAd rewardedAd) {
                heard.add("loaded " + status);
            }

            @Override
            public void onRewardEarned() {
                heard.add("reward");
            }

            @Override
            public void onRewardedAdShowDone(boolean showStatus) {
                heard.add("done " + showStatus);
            }
        };
        // The failed load adds only "loaded false"; the working place adds load, reward, then
        // "done true", in that order.
        new AdmobRewardedAds(activity, activity, "empty_place", false, listener);
        new AdmobRewardedAds(activity, activity, "place", false, listener);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("loaded false", "loaded true", "reward", "done true"), heard);
    }

    @Test
    public void nativeAdFillsItsHolderAndNothingIsDoneWithoutAd() {
        FrameLayout holder = new FrameLayout(activity);
        // Passing a null ad adds no child view to the holder.
        AdmobNativeAds.populateUnifiedNativeAdView(activity, null, holder);
        assertEquals(0, holder.getChildCount());

        new AdmobNativeAds(activity, activity, "empty_place", false, (isLoaded, nativeAd) -> heard.add("loaded " + isLoaded));
        new AdmobNativeAds(activity, activity, "place", false, (isLoaded, nativeAd) -> {
            heard.add("loaded " + isLoaded);
            AdmobNativeAds.populateUnifiedNativeAdView(activity, nativeAd, holder);
        });
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("loaded false", "loaded true"), heard);
        // Populating the holder with the loaded ad adds exactly one child view.
        assertEquals(1, holder.getChildCount());
    }

    @Test
    public void admobStartsOnlyWhenItsAppIdIsConfigured() throws Exception {
        List<String> done = new ArrayList<>();
        // An empty config has no admob_app_id, so AdMob stays disabled and the done callback runs
        // straight away.
        new AdsServicesWrapper(activity, new JSONObject());
        AdmobWrapper.initAdmobWrapper(activity, activity, () -> done.add("done"));
        assertFalse(AdmobWrapper.IS_ADMOB_ENABLED);
        assertEquals(1, done.size());

        // Without the manifest's meta-data the start fails, and loading goes on once.
        new AdsServicesWrapper(activity, new JSONObject().put("admob_app_id", new JSONObject().put("ad_token_value", "app").put("ad_timeout", 1000)));
        // Nulling metaData on Robolectric's package info takes the manifest's meta-data away from
        // the app.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        AdmobWrapper.initAdmobWrapper(activity, activity, () -> done.add("done"));
        // 2 s of looper time covers the 1000 ms ad_timeout; a count of 2 shows that this second
        // start ran the callback once, not twice.
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, done.size());
    }
}
