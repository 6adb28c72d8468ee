package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Stand-in for the AdMob SDK's MobileAds (the ad service is not rebuilt): does nothing. */
public class MobileAds {

    /**
     * Never calls the listener, unlike AdMob, which calls it once initialized.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
