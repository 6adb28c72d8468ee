package com.google.android.gms.ads.initialization;

/** Stand-in for the AdMob SDK's listener of MobileAds.initialize (the ad service is not rebuilt). */
public interface OnInitializationCompleteListener {
    /** The status is always null: no ad service. */
    void onInitializationComplete(Object initializationStatus);
}
