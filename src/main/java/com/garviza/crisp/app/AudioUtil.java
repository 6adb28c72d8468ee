package com.garviza.crisp.app;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioUtil {
    public interface FeedOpenListener {
        void onFeedOpened(long feedId);
    }


    public static byte[] readAsset(AssetManager am, String name) throws IOException {
        InputStream is = am.open(name);
        // available() and one read may both fall short of the whole asset, so it is read to the end.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = is.read(chunk)) != -1; ) data.write(chunk, 0, n);
        is.close();
        return data.toByteArray();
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
