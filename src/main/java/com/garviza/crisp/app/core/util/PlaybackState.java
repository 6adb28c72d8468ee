/*
 * Reads and resets the playing item's id straight from the preferences file and key
 * FragmentPodcast writes, so both places must keep the same names.
 */
package com.garviza.crisp.app.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.garviza.crisp.app.base.util.ContextModule;

/**
 * The id of the item in playing, as FragmentPodcast stores it; 0 means none.
 */
public class PlaybackState {
    private static SharedPreferences prefs() {
        return ContextModule.getContext()
                .getSharedPreferences("FragmentPodcast", Context.MODE_PRIVATE);
    }

    public static long getCurrentId() {
        return prefs().getLong("FeedItemInPlaying", 0);
    }

    public static void clear() {
        // Writes 0 rather than removing the key; apply saves to disk in the background.
        prefs().edit().putLong("FeedItemInPlaying", 0).apply();
    }
}
