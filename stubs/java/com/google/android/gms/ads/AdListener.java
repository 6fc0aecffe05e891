// Stand-in for the AdMob SDK: listener of an AdLoader.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError e) {
    }
}
