/*
 * An EventBus message naming, by id, a podcast whose items were refreshed.
 */
package com.garviza.crisp.app.podcast.feeds;

/**
 * The stored items of podcast feedId were refreshed.
 */
public class FeedUpdatedEvent {
    public final long feedId;

    public FeedUpdatedEvent(long feedId) {
        this.feedId = feedId;
    }
}
