/*
 * Picks the image URL for an episode's cover, which is just the item's own, possibly null, URL.
 */
package com.garviza.crisp.app.core.util;

import com.garviza.crisp.app.podcast.feeds.FeedItem;

public class CoverUrls {
    /**
     * The item's own image URL, or null when it has none (callers fall back to the podcast's).
     */
    public static String forItem(FeedItem item) {
        return item.getImageUrl();
    }
}
