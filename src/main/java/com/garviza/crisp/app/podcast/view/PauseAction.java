/*
 * Pause button action. It supplies the pause label and icon, and on click it passes the item to
 * the listener's onPause. It does nothing when the item has no media or no listener is set.
 */
package com.garviza.crisp.app.podcast.view;

import android.annotation.SuppressLint;
import android.content.Context;

import com.garviza.crisp.app.R;
import com.garviza.crisp.app.podcast.feeds.FeedItem;

public class PauseAction extends PlaybackAction {
    public PauseAction(FeedItem item) {
        super(item);
    }

    @Override
    public int getLabelResource() {
        return R.string.pause_label;
    }

    @SuppressLint("ResourceType")
    @Override
    public int getIconResource() {
        return R.drawable.ic_av_pause_black_48dp;
    }

    @Override
    public void onAction(Context context) {
        if (item.getMedia() == null) {
            return;
        }
        if (listener != null) {
            listener.onPause(item);
        }
    }
}
