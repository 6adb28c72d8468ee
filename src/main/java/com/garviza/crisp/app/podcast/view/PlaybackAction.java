/*
 * Base for an episode row's play/pause button. create picks the subclass from whether the item is
 * playing. bind applies the subclass's visibility, label and icon to a button and an icon view,
 * and routes clicks to onAction. setListener supplies the PlaybackListener that subclasses call.
 * Because the listener is read only at click time, it can be set before or after bind.
 */
package com.garviza.crisp.app.podcast.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.garviza.crisp.app.podcast.feeds.FeedItem;

public abstract class PlaybackAction {
    protected FeedItem item;
    protected PlaybackListener listener;

    public PlaybackAction(FeedItem item) {
        this.item = item;
    }

    /**
     * Only the playing flag affects the result: true returns PauseAction, false returns
     * PlayAction.
     */
    public static PlaybackAction create(FeedItem item, boolean hasMedia, boolean playing) {
        if (playing) {
            return new PauseAction(item);
        }
        return new PlayAction(item);
    }

    private void onItemClick(Context context, View v) {
        onAction(context);
    }

    @SuppressLint("ResourceType")
    public void bind(View button, ImageView iconView, final Context context) {
        button.setVisibility(getVisibility());
        button.setContentDescription(context.getString(getLabelResource()));
        // The context is captured for the click, so onAction receives the same context that was
        // used for binding.
        button.setOnClickListener(v -> onItemClick(context, v));
        iconView.setImageResource(getIconResource());
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public abstract int getLabelResource();

    public abstract int getIconResource();

    public abstract void onAction(Context context);

    /**
     * The default keeps the button shown; bind applies whatever a subclass returns here.
     */
    public int getVisibility() {
        return View.VISIBLE;
    }

    public interface PlaybackListener {
        void onPlay(FeedItem item);

        void onPause(FeedItem item);

        void onProgress(float leftGain, float rightGain);
    }
}
