/*
 * Loads, caches and shows Google Mobile Ads formats for the app's screens: interstitial, rewarded,
 * rewarded interstitial, banner and native. Every ad lives in a static slot, so one instance can
 * load an ad and another can show it. Each load* method first asks getTime, which combines several
 * rules: a per-type status flag, an even/odd and minimum-count rule on the stored open count, and
 * a minimum interval since the timestamp that updateTime writes to the "timers" preferences when
 * an ad is displayed, rendered or rewarded. Ad unit ids and these rules come from AppConfig under
 * the "admob" section. Full-screen ads clear their slot on dismissal or a failed show so the next
 * load can refill it. Native ads are polled from a worker thread and rendered on the UI thread,
 * and reward outcomes go to the static CustomEventListener and can open the premium
 * ServersFragment.
 */
package com.fast.free.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.fast.free.great.UserInfo;
import com.fast.free.great.vpn.servers.CustomEventListener;
import com.fast.free.great.vpn.servers.ServersFragment;
import com.fast.free.util.AppConfig;
import com.fast.free.util.AppOpenManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.tvpn.tgroup.app.R;

public class AdMobInit {
    /**
     * Per-instance source of status flags, ad unit ids, counts and intervals. It is null when the
     * object was built with the no-argument constructor or after destory. Every read of it sits
     * inside a try, so with a null config getTime returns false, getAdId returns null and the show
     * methods that check status do nothing.
     */
    private AppConfig config;
    /**
     * Banner views kept across calls. loadBanner and loadConnectedBanner destroy the previous view
     * before replacing it, and showBanner and showConnectedBanner move the current view into
     * whatever layout they are given.
     */
    private static AdView banner, smart_banner, connected_banner;
    /**
     * Filled by loadRewardAd and consumed by showRewardAd; cleared after dismissal or a failed
     * show, so a new load can start.
     */
    private static RewardedAd rewardAd;
    /**
     * connect_time_ad is filled by both loadConnectTimeAd and loadDisconnectInterAd. showConnectAd
     * and showDisconnectInterAd therefore show whichever of the two loaded last.
     */
    private static com.google.android.gms.ads.interstitial.InterstitialAd connect_time_ad, exit_connect_time_ad, proxy_ad;
    /**
     * Cached native ads for the home placeholder, the connected placeholder and the disconnect
     * screen. Each loader callback destroys the ad already in its slot before storing the new one.
     */
    private static com.google.android.gms.ads.nativead.NativeAd nativeAdView, connected_native, disconnectnativeAdView;
    /**
     * Receives the string events "error", "rewardOpened" and "rewardOK". The ad callbacks call it
     * without a null check, so setEventListener must run before any reward load or show whose
     * callbacks send events.
     */
    private static CustomEventListener mListener;
    /**
     * Shared by loadInRewardAd and loadInterRewardAd: while it holds an ad, neither of them starts
     * a new load.
     */
    private static RewardedInterstitialAd rewardInAd;

    public static void setEventListener(CustomEventListener eventListener) {
        mListener = eventListener;
    }

    /**
     * Leaves config null, so getTime returns false and every method that reads config ends early.
     * Methods that read no config, such as showConnectAd and showDisconnectInterAd, still act on
     * the static slots.
     */
    public AdMobInit() {
    }

    /**
     * The context is used only to build the AppConfig this instance reads for all its checks and
     * ad unit ids.
     */
    public AdMobInit(Context context) {
        this.config = new AppConfig(context);
    }

    /**
     * Starts an asynchronous interstitial load for the "connect_time" type. Returns false when an
     * ad is already cached (an unshown ad is never replaced), when getTime refuses, or when an
     * exception occurs. A return of true means only that the request started, not that an ad
     * arrived.
     */
    @SuppressLint("DefaultLocale")
    public boolean loadConnectTimeAd(final Context context) {
        try {
            if (connect_time_ad != null)
                return false;
            if (!getTime("connect_time", context))
                return false;
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(context, getAdId("connect_time"), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    // The full-screen callback is attached as soon as the ad arrives, before any
                    // show method can display it.
                    connect_time_ad = interstitialAd;
                    connect_time_ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Clearing the slot after dismissal lets the next loadConnectTimeAd
                            // request a fresh ad, since an interstitial object is shown only once.
                            connect_time_ad = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            connect_time_ad = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // The interval for "connect_time" starts when the ad is actually
                            // displayed, not when it loaded. A loaded but unshown ad does not
                            // delay the next allowed load.
                            updateTime("connect_time", context);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    connect_time_ad = null;
                }
            });

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    //show connect ad
    public void showConnectAd(final Activity activity) {
        try {
            // If an ad is cached but AppOpenManager.is_foreground is false, nothing is shown and
            // there is no retry. Only the case where no ad is cached yet gets a second chance.
            if (connect_time_ad != null) {
                if (AppOpenManager.is_foreground)
                    connect_time_ad.show(activity);
            } else {
                // One retry after 2000 ms covers a load that is still in flight. new Handler()
                // binds to the calling thread's Looper, so this method must run on the main thread
                // or another looper thread.
                new Handler().postDelayed(() -> {
                    if (connect_time_ad != null && AppOpenManager.is_foreground)
                        connect_time_ad.show(activity);
                }, 2000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //load exit connect page
    @SuppressLint("DefaultLocale")
    public boolean loadExitCnnectTime(final Context context) {
        try {
            // Same contract as loadConnectTimeAd, but for the "exit_connect_time" type and its own
            // slot. It returns false while an ad is still waiting to be shown or when getTime
            // refuses.
            if (exit_connect_time_ad != null)
                return false;
            if (!getTime("exit_connect_time", context))
                return false;
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(context, getAdId("exit_connect_time"), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    exit_connect_time_ad = interstitialAd;
                    Log.d("TOMAS LOAD EXIT", "LOADED");
                    exit_connect_time_ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            exit_connect_time_ad = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {

                            Log.d("TOMAS LOAD EXIT", "1 NULL");
                            exit_connect_time_ad = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Stamping on display restarts the "exit_connect_time" interval that
                            // getTime checks on the next load.
                            updateTime("exit_connect_time", context);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.d("TOMAS LOAD EXIT", "1 NULL");
                    exit_connect_time_ad = null;
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // show exit connect ad
    public void showExitConnectAd(final Activity activity) {
        try {
            // Same foreground rule as showConnectAd: a cached ad is skipped without retry while
            // the app is in the background.
            if (exit_connect_time_ad != null) {
                if (AppOpenManager.is_foreground) {
                    exit_connect_time_ad.show(activity);
                    Log.d("TOMAS LOAD EXIT", "OSKAR NOT NUL2L");
                }
            } else {
                new Handler().postDelayed(() -> {
                    if (exit_connect_time_ad != null && AppOpenManager.is_foreground)
                        exit_connect_time_ad.show(activity);
                }, 2000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // load reward inAd
    @SuppressLint("DefaultLocale")
    public boolean loadInRewardAd(Activity activity) {
        try {
            // The interval is checked before the cache. Once getTime refuses, a cached rewarded
            // interstitial is not shown through this method. When the slot already holds an ad,
            // nothing loads or shows and the method still returns true.
            if (!getTime("rewardInAd", activity.getApplicationContext()))
                return false;

            String ad_id = getAdId("rewardInAd");
            if (rewardInAd == null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                RewardedInterstitialAd.load(
                        activity.getApplicationContext(),
                        ad_id,
                        adRequest,
                        new RewardedInterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                                rewardInAd = null;
                                // Load failure is reported to the listener as "error";
                                // loadInterRewardAd sends nothing on the same failure.
                                mListener.onEvent("error");
                            }

                            @Override
                            public void onAdLoaded(@NonNull RewardedInterstitialAd mrewardedAd) {
                                rewardInAd = mrewardedAd;
                                // Load and show are chained: the ad is shown as soon as it
                                // arrives, over the activity captured when this method was called.
                                showRewardInAd(activity);
                            }
                        }
                );
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same flow as loadInRewardAd, but gated by the "rewardConnectedAd" type and shown through
     * showRewardConnectedAd. That method sends no "rewardOK" when the reward is earned.
     */
    @SuppressLint("DefaultLocale")
    public boolean loadInterRewardAd(Activity activity) {
        try {
            if (!getTime("rewardConnectedAd", activity.getApplicationContext()))
                return false;

            String ad_id = getAdId("rewardConnectedAd");
            if (rewardInAd == null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                RewardedInterstitialAd.load(
                        activity.getApplicationContext(),
                        ad_id,
                        adRequest,
                        new RewardedInterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                                rewardInAd = null;
                            }

                            @Override
                            public void onAdLoaded(@NonNull RewardedInterstitialAd mrewardedAd) {
                                rewardInAd = mrewardedAd;
                                showRewardConnectedAd(activity);
                            }
                        }
                );
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void showRewardConnectedAd(Activity activity) {
        try {
            // Returns quietly with no listener event if nothing is cached.
            if (rewardInAd == null)
                return;
            // The callback is set before show, so a failed show, which sends "error", and
            // dismissal both reach it and clear the slot.
            rewardInAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    updateTime("rewardConnectedAd", activity.getApplicationContext());
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    rewardInAd = null;
                    mListener.onEvent("error");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    rewardInAd = null;
                    // The "rewardConnectedAd" timestamp is written on display, on reward and on
                    // dismissal. Each write overwrites the last, so the interval effectively
                    // counts from the latest of these, normally when the user closes the ad.
                    updateTime("rewardConnectedAd", activity.getApplicationContext());
                }
            });
            // The reward callback shows a toast, stamps the timer and switches to the premium
            // server list; the listener is not told about the reward here.
            rewardInAd.show(activity, item -> {
                Toast.makeText(activity.getApplicationContext(), "Bonus: Special servers are open for you!", Toast.LENGTH_SHORT).show();
                updateTime("rewardConnectedAd", activity.getApplicationContext());
                openServersFragment(activity);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showRewardInAd(Activity activity) {
        try {
            if (rewardInAd == null)
                return;

            rewardInAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    updateTime("rewardInAd", activity.getApplicationContext());
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    rewardInAd = null;
                    mListener.onEvent("error");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    rewardInAd = null;
                    updateTime("rewardInAd", activity.getApplicationContext());
                }
            });

            // On reward the listener hears "rewardOK" before openServersFragment runs, so listener
            // code sees the screen as it was before the switch is requested.
            rewardInAd.show(activity,
                    item -> {
                        Toast.makeText(activity.getApplicationContext(), "Bonus: Special servers are open for you!", Toast.LENGTH_SHORT).show();
                        updateTime("rewardInAd", activity.getApplicationContext());
                        mListener.onEvent("rewardOK");
                        openServersFragment(activity);
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens ServersFragment with the argument type set to "premium" through the hosting activity.
     * That activity must be a UserInfo, or the cast throws inside the reward callback.
     * UserInfo.isHome is incremented before goTo is called with false as its second argument.
     */
    private void openServersFragment(Activity activity) {
        UserInfo.isHome++;
        Bundle bundle = new Bundle();
        bundle.putString("type", "premium");
        Fragment servers = new ServersFragment();
        servers.setArguments(bundle);
        UserInfo u = (UserInfo) activity;
        u.goTo(servers, false);
    }

    // reward ad mob
    @SuppressLint("DefaultLocale")
    public boolean loadRewardAd(final Context context) {
        // Unlike loadInRewardAd, loading does not show anything. Success only stores the ad and
        // sends "rewardOpened"; displaying it is left to showRewardAd. A cached ad is kept and
        // true is returned without a new request.
        try {
            if (!getTime("reward", context))
                return false;

            String ad_id = getAdId("reward");
            if (rewardAd == null)
                RewardedAd.load(context, ad_id, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        rewardAd = null;
                        mListener.onEvent("error");
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd loadedAd) {
                        rewardAd = loadedAd;
                        mListener.onEvent("rewardOpened");
                    }
                });
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void showRewardAd(final Activity activity) {
        try {
            // With nothing loaded this returns silently, and no "error" event is sent for that
            // case.
            if (rewardAd == null) {
                return;
            }

            rewardAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // Cleared on a failed show too, so loadRewardAd can fetch another.
                    rewardAd = null;
                    mListener.onEvent("error");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    rewardAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }
            });

            // The earned reward is recorded under the "premium" timer key, which is separate from
            // the "reward" key that loadRewardAd passes to getTime. Then "rewardOK" goes to the
            // listener.
            rewardAd.show(activity, item -> {
                updateTime("premium", activity.getApplicationContext());
                mListener.onEvent("rewardOK");
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // load and show banner

    @SuppressLint("DefaultLocale")
    public boolean loadBanner(Context context) {
        // Builds a new LEADERBOARD AdView for the "banner" type, starts its load and puts it in
        // the static banner slot in place of any earlier one, which is destroyed. Returns false if
        // getTime refuses or no id is configured.
        try {
            if (!getTime("banner", context))
                return false;

            String ads = getAdId("banner");
            if (ads == null)
                return false;

            // Destroying the old AdView before the slot is overwritten releases its resources. If
            // that view is still inside a layout, it stays there destroyed until that layout drops
            // it.
            if (banner != null)
                banner.destroy();
            banner = new AdView(context);
            banner.setAdUnitId(ads);
            banner.setAdSize(AdSize.LEADERBOARD);
            banner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            // The listener only logs. A banner that failed to load stays in the slot, and
            // showBanner still attaches it.
            banner.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d("TOMAS BANNER", "FFLOADED" + loadAdError.getMessage());
                    super.onAdFailedToLoad(loadAdError);
                }

                @Override
                public void onAdLoaded() {
                    Log.d("TOMAS BANNER", "DDDLOADED");
                    super.onAdLoaded();
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            banner.loadAd(adRequest);
            return true;
        } catch (Exception e) {
            Log.d("TOMAS BANNER", "EEEEEEEEDDDLOADED");
            e.printStackTrace();
            return false;
        }
    }

    public void showBanner(View view) {
        try {
            // Checks only the status flag, not getTime, so a banner loaded earlier is reattached
            // on every call regardless of its interval.
            if (!config.getBoolean("admob", "banner", "status"))
                return;
            if (banner == null)
                return;

            // A view can have only one parent. Detaching it from the previous screen's layout
            // first keeps addView from throwing IllegalStateException.
            if (banner.getParent() != null)
                ((ViewGroup) banner.getParent()).removeView(banner);

            // The given view must contain a LinearLayout with id Ads. Otherwise the cast or
            // addView throws and the exception is only printed.
            LinearLayout ads_view = (LinearLayout) view.findViewById(R.id.Ads);
            ads_view.addView(banner);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // load and show connected banner

    @SuppressLint("DefaultLocale")
    public boolean loadConnectedBanner(Context context) {
        try {
            // Uses the "banner" type for both its timing rule and its ad unit id, so this and
            // loadBanner share one set of rules. This class never writes a "banner" timestamp, so
            // while the stored value is 0 the interval check always passes.
            if (!getTime("banner", context))
                return false;

            String ads = getAdId("banner");
            if (ads == null)
                return false;

            if (connected_banner != null)
                connected_banner.destroy();
            connected_banner = new AdView(context);
            connected_banner.setAdUnitId(ads);
            // SMART_BANNER sizes itself to the screen width, unlike the fixed LEADERBOARD size
            // used by loadBanner.
            connected_banner.setAdSize(AdSize.SMART_BANNER);
            connected_banner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            connected_banner.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            connected_banner.loadAd(adRequest);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void showConnectedBanner(View view) {
        try {
            if (!config.getBoolean("admob", "banner", "status"))
                return;

            // connected_banner is not checked for null here. Before loadConnectedBanner has built
            // it, the dereference throws and the catch leaves the layout unchanged.
            if (connected_banner.getParent() != null)
                ((ViewGroup) connected_banner.getParent()).removeView(connected_banner);

            // The target is the LinearLayout with id ConnectedAds. The view is detached from any
            // earlier parent before and after this lookup, so addView always receives an
            // unattached view.
            LinearLayout ads_view = (LinearLayout) view.findViewById(R.id.ConnectedAds);

            if (connected_banner.getParent() != null)
                ((ViewGroup) connected_banner.getParent()).removeView(connected_banner);

            ads_view.addView(connected_banner);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // show smart connect banner

    @SuppressLint("DefaultLocale")
    public boolean showSmartConnectBanner(Activity activity, Context context, View view) {
        try {
            // Gated only by the status flag, with no getTime check and no timestamp. Each call
            // builds, loads and attaches a new BANNER-size AdView into the Ads layout.
            if (!config.getBoolean("admob", "smart_connect_banner", "status"))
                return false;

            String ads_id = getAdId("smart_connect_banner");
            if (ads_id == null)
                return false;

            // The AdView is created on the calling thread, but the layout params, the load and the
            // attachment are posted to the UI thread.
            smart_banner = new AdView(context);
            smart_banner.setAdUnitId(ads_id);
            smart_banner.setAdSize(AdSize.BANNER);
            activity.runOnUiThread(() -> {
                smart_banner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                smart_banner.loadAd(new AdRequest.Builder().build());
                if (smart_banner.getParent() != null)
                    ((ViewGroup) smart_banner.getParent()).removeView(smart_banner);
                LinearLayout ads_view = (LinearLayout) view.findViewById(R.id.Ads);
                ads_view.addView(smart_banner);
            });
            // Returns true once the work is posted, before the ad loads or the view is added.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Destroying the AdView releases its resources, and clearing the slot keeps destory from
     * destroying it a second time.
     */
    public void destorySmartBanner() {
        if (smart_banner == null)
            return;
        smart_banner.destroy();
        smart_banner = null;
    }

    //drop the disconnect native ad reference
    public void destoryNativeDisconnect() {
        if (disconnectnativeAdView == null)
            return;

        // destroy() is not called on the ad here. Clearing the slot makes the next
        // loadDisconnectNative request a new ad instead of rendering this one again.
        disconnectnativeAdView = null;
    }

    /**
     * Kept so showNative and show2Native can poll isLoading() while a request started by
     * loadNative or loadConnectedNative is still running.
     */
    private static com.google.android.gms.ads.AdLoader nativeAdLoader, connectedAdLoader;

    /**
     * Starts one native-ad request for the "native" type and keeps its loader for showNative; the
     * ad itself arrives later through forNativeAd. Returns true once the request starts. Returns
     * false if getTime refuses or building the request throws, and in that case the exception is
     * not printed.
     */
    @SuppressLint("DefaultLocale")
    public boolean loadNative(Context context) {
        try {
            if (!getTime("native", context))
                return false;

            String ads = getAdId("native");

            AdLoader.Builder builder = new AdLoader.Builder(context, ads);

            builder.forNativeAd(nativeAd ->
            {
                // An ad arriving after AppOpenManager.destroyed is set is destroyed at once and
                // never stored, so showNative cannot render it.
                if (AppOpenManager.destroyed) {
                    nativeAd.destroy();
                    return;
                }
                // The earlier ad is destroyed before replacement, so the slot holds one native ad
                // at a time.
                if (nativeAdView != null) nativeAdView.destroy();

                nativeAdView = nativeAd;
            });
            // Video creatives in these native ads start muted.
            VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

            builder.withNativeAdOptions(adOptions);


            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.d("OSKAR FAILED NATIVE AD:", loadAdError.getMessage());
                }
            }).build();
            // The loader is stored so showNative can tell whether this request is still running. A
            // later loadNative replaces it with the newer request's loader.
            nativeAdLoader = adLoader;
            AdRequest globalAdRequest = new AdRequest.Builder().build();
            adLoader.loadAd(globalAdRequest);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void showNative(Activity activity, View view) {
        final Context context = activity.getApplicationContext();
        // Polling runs on a new thread because it sleeps. All view work is posted back with
        // runOnUiThread, since views may only be touched on the UI thread.
        new Thread(() -> {
            try {
                if (activity.getApplicationContext() == null)
                    return;
                if (nativeAdLoader == null) return;
                int load_try = 0;
                // Waits in 2-second steps while the request is loading, at most 9 steps (about 18
                // seconds). After that it continues with whatever ad is cached, which may be one
                // from an earlier load or none.
                while (nativeAdLoader.isLoading() && load_try != 9) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    load_try++;
                }
                // With no cached ad the placeholder is left as it is and no timestamp is written.
                if (nativeAdView == null) return;
                activity.runOnUiThread(() -> {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    FrameLayout frameLayout =
                            view.findViewById(R.id.fl_adplaceholder);
                    NativeAdView adView = (NativeAdView) inflater
                            .inflate(R.layout.ad_home_native, null);
                    MediaView mediaView = adView.findViewById(R.id.ad_media);
                    // Caps the media height at 175 dp. For density 2.0, 175 * 2.0 + 0.5 = 350.5,
                    // truncated to 350 px. Image children keep their aspect ratio up to that
                    // maximum height, while any other child gets exactly that height.
                    mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                        @Override
                        public void onChildViewAdded(View parent, View child) {
                            final float scale = context.getResources().getDisplayMetrics().density;
                            int pixels = (int) (175 * scale + 0.5f);

                            if (child instanceof ImageView) {
                                ImageView imageView = (ImageView) child;
                                imageView.setAdjustViewBounds(true);
                                imageView.setMaxHeight(pixels);
                            } else {
                                ViewGroup.LayoutParams imageMediaViewLayoutParams = child.getLayoutParams();
                                imageMediaViewLayoutParams.height = pixels;
                                child.setLayoutParams(imageMediaViewLayoutParams);
                            }
                        }

                        @Override
                        public void onChildViewRemoved(View parent, View child) {

                        }
                    });
                    // Each asset view is registered on the NativeAdView before setNativeAd, so the
                    // SDK knows which views show the headline, media, icon, advertiser and call to
                    // action.
                    adView.setMediaView(mediaView);
                    adView.setHeadlineView(adView
                            .findViewById(R.id.ad_headline));
                    adView.setCallToActionView(adView
                            .findViewById(R.id.ad_call_to_action));
                    adView.setIconView(adView
                            .findViewById(R.id.ad_app_icon));
                    adView.setAdvertiserView(adView
                            .findViewById(R.id.ad_advertiser));

                    TextView headlineView = (TextView) adView.getHeadlineView();
                    headlineView.setText(nativeAdView.getHeadline());

                    adView.getMediaView().setMediaContent(nativeAdView.getMediaContent());

                    // A missing call to action or advertiser leaves its view INVISIBLE, still
                    // taking layout space. A missing icon uses GONE, so its space collapses.
                    if (nativeAdView.getCallToAction() == null) {
                        adView.getCallToActionView().setVisibility(View.INVISIBLE);
                    } else {
                        adView.getCallToActionView().setVisibility(View.VISIBLE);
                        ((Button) adView.getCallToActionView())
                                .setText(nativeAdView.getCallToAction());
                    }

                    if (nativeAdView.getIcon() == null) {
                        adView.getIconView().setVisibility(View.GONE);
                    } else {
                        ((ImageView) adView.getIconView()).setImageDrawable(nativeAdView
                                .getIcon().getDrawable());
                        adView.getIconView().setVisibility(View.VISIBLE);
                    }

                    if (nativeAdView.getAdvertiser() == null) {
                        adView.getAdvertiserView().setVisibility(View.INVISIBLE);
                    } else {
                        ((TextView) adView.getAdvertiserView())
                                .setText(nativeAdView.getAdvertiser());
                        adView.getAdvertiserView().setVisibility(View.VISIBLE);
                    }

                    adView.setNativeAd(nativeAdView);

                    VideoController vc = nativeAdView.getMediaContent()
                            .getVideoController();

                    // The video callback has an empty onVideoEnd, so the home ad stays in place
                    // after playback, unlike the disconnect ad.
                    if (vc.hasVideoContent()) {
                        vc.setVideoLifecycleCallbacks(
                                new VideoController.VideoLifecycleCallbacks() {
                                    @Override
                                    public void onVideoEnd() {
                                    }
                                });
                    }

                    // Clearing the placeholder first keeps only one ad view in it across repeated
                    // calls.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                });
                // The "native" timestamp is written from the worker thread right after the UI work
                // is posted, without waiting for the view to be built.
                updateTime("native", context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();
    }

    /**
     * Renders disconnectnativeAdView into the place_holder frame with the ad_disconnect_native
     * layout, then hides the progress bar and shows the disconnect_confirm button. On any
     * exception, including a null disconnect ad, the catch still hides the progress bar and shows
     * the button, so the disconnect screen can be confirmed without an ad.
     */
    private void nativeUp(ProgressBar progressBar, View view, Context context) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FrameLayout frameLayout = view.findViewById(R.id.place_holder);
            NativeAdView adView = (NativeAdView) inflater
                    .inflate(R.layout.ad_disconnect_native, null);

            MediaView mediaView = adView.findViewById(R.id.ad_media_disconnect);

            mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    final float scale = context.getResources().getDisplayMetrics().density;
                    // Same 175 dp cap as showNative: at density 3.0 this is 525.5, truncated to
                    // 525 px.
                    int pixels = (int) (175 * scale + 0.5f);

                    if (child instanceof ImageView) {
                        ImageView imageView = (ImageView) child;
                        imageView.setAdjustViewBounds(true);
                        imageView.setMaxHeight(pixels);
                    } else {
                        ViewGroup.LayoutParams imageMediaViewLayoutParams = child.getLayoutParams();
                        imageMediaViewLayoutParams.height = pixels;
                        child.setLayoutParams(imageMediaViewLayoutParams);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
            adView.setMediaView(mediaView);
            adView.setHeadlineView(adView
                    .findViewById(R.id.ad_headline_disconnect));

            adView.getMediaView().setMediaContent(
                    disconnectnativeAdView.getMediaContent());

            adView.setCallToActionView(adView
                    .findViewById(R.id.ad_call_to_action_disconnect));
            adView.setIconView(adView
                    .findViewById(R.id.ad_app_icon_disconnect));
            adView.setAdvertiserView(adView
                    .findViewById(R.id.ad_advertiser_disconnect));

            ((TextView) adView.getHeadlineView())
                    .setText(disconnectnativeAdView.getHeadline());

            if (disconnectnativeAdView.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView())
                        .setText(disconnectnativeAdView.getCallToAction());
            }

            if (disconnectnativeAdView.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(
                        disconnectnativeAdView.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            if (disconnectnativeAdView.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView())
                        .setText(disconnectnativeAdView.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            mediaView.setVisibility(View.VISIBLE);

            adView.setNativeAd(disconnectnativeAdView);

            VideoController vc = disconnectnativeAdView.getMediaContent()
                    .getVideoController();

            if (vc.hasVideoContent()) {
                vc.setVideoLifecycleCallbacks(
                        new VideoController.VideoLifecycleCallbacks() {
                            @Override
                            public void onVideoEnd() {
                                // After the video ends, the ad is destroyed and the slot cleared,
                                // so the next loadDisconnectNative requests a new ad instead of
                                // replaying it. The null check covers destory or
                                // destoryNativeDisconnect having cleared the slot first.
                                if (disconnectnativeAdView == null) return;
                                disconnectnativeAdView.destroy();
                                disconnectnativeAdView = null;
                                super.onVideoEnd();
                            }
                        });
            }

            frameLayout.removeAllViews();
            frameLayout.addView(adView);
            // Stamps "disconnect_native" when the ad is rendered, which restarts that type's
            // interval in getTime.
            updateTime("disconnect_native", context);

            progressBar.setVisibility(View.GONE);
            ImageButton disconnect_btn = (ImageButton) view.findViewById(R.id.disconnect_confirm);
            disconnect_btn.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            progressBar.setVisibility(View.GONE);
            ImageButton disconnect_btn = (ImageButton) view.findViewById(R.id.disconnect_confirm);
            disconnect_btn.setVisibility(View.VISIBLE);
            ex.printStackTrace();
        }
    }

    /**
     * Drives the disconnect screen: the progress bar shows while an ad is fetched or rendered. The
     * confirm button is revealed by a render, a load failure, the end of the skip countdown, a
     * getTime or status refusal, or an exception, whichever happens. A cached disconnect ad is
     * rendered at once instead of loading a new one.
     */
    @SuppressLint("DefaultLocale")
    public void loadDisconnectNative(View view, Context context) {
        // Looked up before the try so the catch can restore them; the view must contain
        // progressBar3 and disconnect_confirm.
        ProgressBar progressBar = view.findViewById(R.id.progressBar3);
        ImageButton disconnect_btn = (ImageButton) view.findViewById(R.id.disconnect_confirm);

        try {
            Boolean on_off = config.getBoolean("admob", "disconnect_native", "status");
            String ads = getAdId("disconnect_native");

            // The builder is created before the gate is checked; when the gate refuses, the
            // builder is simply dropped.
            AdLoader.Builder builder = new AdLoader.Builder(context, ads);
            // On refusal the button appears at once, and no countdown starts because the method
            // returns here.
            if (!getTime("disconnect_native", context) || !on_off) {
                progressBar.setVisibility(View.GONE);
                disconnect_btn.setVisibility(View.VISIBLE);
                return;
            }
            if (disconnectnativeAdView == null) {
                builder.forNativeAd(
                        nativeAd ->
                        {
                            if (AppOpenManager.destroyed) {
                                nativeAd.destroy();
                                return;
                            }

                            if (disconnectnativeAdView != null)
                                disconnectnativeAdView.destroy();

                            disconnectnativeAdView = nativeAd;
                            // Rendering happens inside the arrival callback, so the progress bar
                            // stays until the ad arrives, the countdown ends or the catch in
                            // nativeUp runs.
                            nativeUp(progressBar, view, context);
                        });
                VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
                NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
                builder.withNativeAdOptions(adOptions);


                com.google.android.gms.ads.AdLoader adLoader =
                        builder.withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                // On load failure only the button is revealed; hiding the progress
                                // bar is left to the countdown's onFinish.
                                disconnect_btn.setVisibility(View.VISIBLE);
                                Log.d("OSKAR DISNATIVE AD:", loadAdError.getMessage());
                            }
                        }).build();

                AdRequest globalAdRequest = new AdRequest.Builder().build();
                adLoader.loadAd(globalAdRequest);
            } else {
                // A cached ad, which is kept until its video ends or a destroy call clears it, is
                // shown without a new request.
                nativeUp(progressBar, view, context);
            }

            // The countdown starts in both branches and skip is in seconds. For example, skip = 5
            // gives a 5000 ms timer that ticks about every second, and onFinish reveals the button
            // even if no ad rendered.
            int skip_ad = config.getInt("admob", "disconnect_native", "skip");
            // A single-element array, because the anonymous CountDownTimer can only capture
            // effectively final locals but still changes this counter.
            int[] skip_ad_c = {skip_ad};

            new CountDownTimer(skip_ad * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    try {
                        skip_ad_c[0]--;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                public void onFinish() {
                    try {
                        disconnect_btn.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        disconnect_btn.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        ex.printStackTrace();
                    }

                }
            }.start();
        } catch (Exception ex) {
            disconnect_btn.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            ex.printStackTrace();
        }

    }

    /**
     * Same flow as loadNative for the "connected_native" type. The ad goes into connected_native
     * and the loader into connectedAdLoader, which show2Native polls.
     */
    @SuppressLint("DefaultLocale")
    public boolean loadConnectedNative(Context context) {
        try {
            if (!getTime("connected_native", context))
                return false;

            String ads = getAdId("connected_native");

            AdLoader.Builder builder = new AdLoader.Builder(context, ads);

            builder.forNativeAd(nativeAd ->
            {
                if (AppOpenManager.destroyed) {
                    nativeAd.destroy();
                    return;
                }
                if (connected_native != null) connected_native.destroy();

                connected_native = nativeAd;
            });
            VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(new AdListener(){
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.d("OSKAR FAILED NATIVE AD:", loadAdError.getMessage());
                }
            }).build();

            connectedAdLoader = adLoader;
            AdRequest globalAdRequest = new AdRequest.Builder().build();
            adLoader.loadAd(globalAdRequest);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void show2Native(Activity activity, View view) {
        final Context context = activity.getApplicationContext();
        new Thread(() -> {
            try {

                if (activity.getApplicationContext() == null)
                    return;
                if (connectedAdLoader == null) return;
                int load_try = 0;
                // Polls at most 5 times, 2 seconds apart (about 10 seconds), half of showNative's
                // longest wait.
                while (connectedAdLoader.isLoading() && load_try != 5) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    load_try++;
                }
                if (connected_native == null) return;
                activity.runOnUiThread(() -> {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Reuses the home native layout but renders into the connected_adplaceholder
                    // frame.
                    FrameLayout frameLayout =
                            view.findViewById(R.id.connected_adplaceholder);
                    NativeAdView adView = (NativeAdView) inflater
                            .inflate(R.layout.ad_home_native, null);
                    MediaView mediaView = adView.findViewById(R.id.ad_media);
                    mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                        @Override
                        public void onChildViewAdded(View parent, View child) {
                            final float scale = context.getResources().getDisplayMetrics().density;
                            // Media height is capped at 135 dp here: at density 2.0, 135 * 2.0 +
                            // 0.5 = 270.5, truncated to 270 px.
                            int pixels = (int) (135 * scale + 0.5f);

                            if (child instanceof ImageView) {
                                ImageView imageView = (ImageView) child;
                                imageView.setAdjustViewBounds(true);
                                imageView.setMaxHeight(pixels);
                            } else {
                                ViewGroup.LayoutParams imageMediaViewLayoutParams = child.getLayoutParams();
                                imageMediaViewLayoutParams.height = pixels;
                                child.setLayoutParams(imageMediaViewLayoutParams);
                            }
                        }

                        @Override
                        public void onChildViewRemoved(View parent, View child) {

                        }
                    });
                    adView.setMediaView(mediaView);
                    adView.setHeadlineView(adView
                            .findViewById(R.id.ad_headline));
                    adView.setCallToActionView(adView
                            .findViewById(R.id.ad_call_to_action));
                    adView.setIconView(adView
                            .findViewById(R.id.ad_app_icon));
                    adView.setAdvertiserView(adView
                            .findViewById(R.id.ad_advertiser));

                    TextView headlineView = (TextView) adView.getHeadlineView();
                    headlineView.setText(connected_native.getHeadline());

                    adView.getMediaView().setMediaContent(connected_native.getMediaContent());

                    if (connected_native.getCallToAction() == null) {
                        adView.getCallToActionView().setVisibility(View.INVISIBLE);
                    } else {
                        adView.getCallToActionView().setVisibility(View.VISIBLE);
                        ((Button) adView.getCallToActionView())
                                .setText(connected_native.getCallToAction());
                    }

                    if (connected_native.getIcon() == null) {
                        adView.getIconView().setVisibility(View.GONE);
                    } else {
                        ((ImageView) adView.getIconView()).setImageDrawable(connected_native
                                .getIcon().getDrawable());
                        adView.getIconView().setVisibility(View.VISIBLE);
                    }

                    if (connected_native.getAdvertiser() == null) {
                        adView.getAdvertiserView().setVisibility(View.INVISIBLE);
                    } else {
                        ((TextView) adView.getAdvertiserView())
                                .setText(connected_native.getAdvertiser());
                        adView.getAdvertiserView().setVisibility(View.VISIBLE);
                    }

                    adView.setNativeAd(connected_native);

                    VideoController vc = connected_native.getMediaContent()
                            .getVideoController();

                    if (vc.hasVideoContent()) {
                        vc.setVideoLifecycleCallbacks(
                                new VideoController.VideoLifecycleCallbacks() {
                                    @Override
                                    public void onVideoEnd() {
                                    }
                                });
                    }

                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                    Log.d("OSKAR", "SHOW NATIVE START 2");
                });
                // Stamps "connected_native" right after posting the UI work, as showNative does
                // for "native".
                updateTime("connected_native", context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();
    }

    /**
     * Unlike loadConnectTimeAd, there is no check for a cached ad, so every call that passes
     * getTime starts a request. The arriving ad overwrites connect_time_ad, and its display is
     * stamped under "disconnect".
     */
    public boolean loadDisconnectInterAd(final Context context) {
        try {
            if (!getTime("disconnect", context))
                return false;

            String ad_id = getAdId("disconnect");
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(context, ad_id, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    connect_time_ad = interstitialAd;
                    connect_time_ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            connect_time_ad = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            connect_time_ad = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            updateTime("disconnect", context);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    connect_time_ad = null;
                }
            });

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void showDisconnectInterAd(final Activity activity) {
        try {
            // Any case that does not show at once, including a cached ad while in the background,
            // gets one 2-second retry that rechecks the foreground flag. showConnectAd only
            // retries when no ad is cached.
            if (connect_time_ad != null && AppOpenManager.is_foreground) {
                connect_time_ad.show(activity);
            } else {
                // Exceptions inside the delayed runnable are caught there, because the outer try
                // has already returned by the time it runs.
                new Handler().postDelayed(() -> {
                    try {
                        if (connect_time_ad != null) {
                            if (AppOpenManager.is_foreground)
                                connect_time_ad.show(activity);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }, 2000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads into proxy_ad for the "proxy_connect" type. As in loadDisconnectInterAd, any cached ad
     * is overwritten when a new one arrives.
     */
    public boolean loadProxyInterAd(final Context context, final Activity activity) {
        try {
            if (!getTime("proxy_connect", context))
                return false;

            String ad_id = getAdId("proxy_connect");
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(context, ad_id, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    proxy_ad = interstitialAd;
                    proxy_ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            proxy_ad = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            proxy_ad = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            updateTime("proxy_connect", context);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    proxy_ad = null;
                }
            });
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Same show-now-or-retry-once logic as showDisconnectInterAd, applied to proxy_ad.
     */
    public void showProxyInterAd(final Activity activity) {
        try {
            if (proxy_ad != null && AppOpenManager.is_foreground) {
                proxy_ad.show(activity);
            } else {
                new Handler().postDelayed(() -> {
                    try {
                        if (proxy_ad != null) {
                            if (AppOpenManager.is_foreground)
                                proxy_ad.show(activity);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }, 2000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the current Unix time in whole seconds under the type key in the private "timers"
     * preferences. apply() writes to disk asynchronously, but the in-memory value is visible to
     * the next getTime at once.
     */
    private void updateTime(String type, Context context) {
        try {
            long current_time = System.currentTimeMillis() / 1000L;

            SharedPreferences sharedPreferences = context.getSharedPreferences("timers", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putLong(type, current_time);
            prefsEditor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decides whether a type may load now. Checks run in this order, and any failure or exception
     * returns false: the status flag, then the parity of the stored open_counts against even_odd,
     * then open_counts at least after, then the interval.
     */
    @SuppressLint("DefaultLocale")
    public boolean getTime(String type, @NonNull Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("timers", Context.MODE_PRIVATE);
            if (!config.getBoolean("admob", type, "status"))
                return false;
            // open_counts is read from the same "timers" file but is never written in this class.
            // A missing value counts as 0, which is even and passes the count check only when
            // after is 0 or less.
            int show_after = sharedPreferences.getInt("open_counts", 0);
            String even_odd = config.getString("admob", type, "even_odd");
            // The comparison ignores case, and any value other than "even" or "odd" skips the
            // parity rule. Example: "even" with open_counts 3 gives 3 % 2 = 1, so false; with 4 it
            // moves on to the next check.
            if (even_odd.equalsIgnoreCase("even")) {
                if (show_after % 2 != 0)
                    return false;
            } else if (even_odd.equalsIgnoreCase("odd")) {
                if (show_after % 2 == 0)
                    return false;
            }

            int after = config.getInt("admob", type, "after");
            // Example: after = 3 refuses open_counts 0 to 2 and allows 3 and above.
            if (show_after < after)
                return false;

            int time_interval = config.getInt("admob", type, "time");
            Long last_saved_time = sharedPreferences.getLong(type, 0);

            // No stored time (0, the default) or an interval of 0 allows the load at once.
            // Example: time = 600, last stamp at 1000 s, now 1500 s gives 500 < 600, so false. At
            // 1600 s the difference is 600 and the check passes.
            if (last_saved_time == 0 || time_interval == 0) {
                return true;
            } else {
                long currentTime = System.currentTimeMillis() / 1000L;

                if (currentTime - last_saved_time >= time_interval) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Destroys and clears the native ads and banners, then drops the loaders, config,
     * connect_time_ad and rewardAd. Once config is null, later calls on this instance fall into their catch blocks:
     * getTime returns false and getAdId returns null, so nothing further loads through it. The
     * slots are static, so this also affects ads that other instances loaded.
     */
    public void destory() {
        try {
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }

            if (connected_native != null) {
                connected_native.destroy();
                connected_native = null;
            }

            if (disconnectnativeAdView != null) {
                disconnectnativeAdView.destroy();
                disconnectnativeAdView = null;
            }

            if (banner != null) {
                banner.destroy();
                banner = null;
            }

            if (smart_banner != null) {
                smart_banner.destroy();
                smart_banner = null;
            }

            if (connected_banner != null) {
                connected_banner.destroy();
                connected_banner = null;
            }

            // The loaders are only dropped, not stopped. A request they started can still deliver
            // an ad, which the loadNative and loadConnectedNative callbacks store unless
            // AppOpenManager.destroyed is set.
            if (nativeAdLoader != null)
                nativeAdLoader = null;

            if (connectedAdLoader != null)
                connectedAdLoader = null;

            if (config != null)
                config = null;

            if (connect_time_ad != null)
                connect_time_ad = null;

            if (rewardAd != null)
                rewardAd = null;

        } catch (Exception ex) {
                ex.printStackTrace();
        }
    }

    /**
     * Returns the "id" value for the type under "admob", or null if reading it throws, as it does
     * when config is null. loadBanner, loadConnectedBanner and showSmartConnectBanner return early
     * on null; the other loaders pass the value to the SDK as is.
     */
    private String getAdId(String type) {
        try {
            return config.getString("admob", type, "id");
        } catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

}
