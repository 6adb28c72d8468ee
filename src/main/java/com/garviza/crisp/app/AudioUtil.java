package com.garviza.crisp.app;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AudioUtil {
    public interface FeedOpenListener {
        void onFeedOpened(long feedId);
    }


    public static byte[] readAsset(AssetManager am, String name) throws IOException {
        InputStream is = am.open(name);
        byte[] data = new byte[is.available()];
        is.read(data);
        is.close();
        return data;
    }

    /**
     * For example, an amplitude of 10 gives 10 dB. Negative input returns 0, and 0 gives negative
     * infinity.
     */
    public static float amplitudeToDecibels(float a) {
        if (a < 0) {
            return 0;
        }
        return (float) (10.0 * Math.log10(a));
    }

}
