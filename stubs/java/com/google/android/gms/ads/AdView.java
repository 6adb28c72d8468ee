package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stand-in for the AdMob SDK's AdView (the ad service is not rebuilt): an empty view, no ad. */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing here, unlike AdMob, which fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
