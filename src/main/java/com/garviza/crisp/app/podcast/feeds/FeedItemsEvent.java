/*
 * An EventBus message carrying changed items; the list is kept as passed, not copied.
 */
package com.garviza.crisp.app.podcast.feeds;

import java.util.List;

/**
 * Items whose stored state changed.
 */
public class FeedItemsEvent {
    public final List<FeedItem> items;

    public FeedItemsEvent(List<FeedItem> items) {
        this.items = items;
    }
}
