// Stand-in for the AdMob SDK: result of loading a full-screen ad.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {

    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError e) {
    }
}
