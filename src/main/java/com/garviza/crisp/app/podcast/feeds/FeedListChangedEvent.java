package com.garviza.crisp.app.podcast.feeds;

/**
 * A podcast was added or removed.
 */
public class FeedListChangedEvent {
}
