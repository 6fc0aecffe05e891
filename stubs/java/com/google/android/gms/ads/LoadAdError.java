// Stand-in for the AdMob SDK: the error handed to load callbacks.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
