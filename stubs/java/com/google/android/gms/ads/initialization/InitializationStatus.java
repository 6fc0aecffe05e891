// Stand-in for the AdMob SDK: the (empty) status handed to OnInitializationCompleteListener.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
