/*
 * Deletes a stored podcast on AsyncTask's background thread, then tells EventBus subscribers that
 * the feed list changed.
 */
package com.garviza.crisp.app.podcast.feeds;

import android.content.Context;
import android.os.AsyncTask;

import com.garviza.crisp.app.core.data.PodcastStore;

import org.greenrobot.eventbus.EventBus;

/**
 * Removes a podcast and its items, then posts FeedListChangedEvent.
 */
public class FeedDeleteTask extends AsyncTask<Void, Void, Void> {
    private final Podcast podcast;
    /** Set by a caller that already cleared the playing state for one of the podcast's items. */
    public boolean skipPlaying;

    public FeedDeleteTask(Context context, Podcast podcast) {
        this.podcast = podcast;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Deletion comes before the post, so subscribers reacting to the event no longer find the
        // podcast; the post happens on this background thread.
        PodcastStore.delete(podcast.getId());
        EventBus.getDefault().post(new FeedListChangedEvent());
        return null;
    }
}
