/*
 * Holds one episode's fixed data, links to its podcast and media, and per-item played and tag
 * state. The constructor also points the media back at this item, so each side can reach the
 * other.
 */
package com.garviza.crisp.app.podcast.feeds;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * One episode of a podcast. media is null when the feed gives no enclosure.
 */
public class FeedItem {
    private final long id;
    private final String guid;
    private final String title;
    private final Date pubDate;
    private final String imageUrl;
    private final Podcast podcast;
    private final FeedMedia media;
    private boolean played;
    private final Set<String> tags = new HashSet<>();

    public FeedItem(long id, String guid, String title, Date pubDate, String imageUrl,
                    Podcast podcast, FeedMedia media) {
        this.id = id;
        this.guid = guid;
        this.title = title;
        this.pubDate = pubDate;
        this.imageUrl = imageUrl;
        this.podcast = podcast;
        this.media = media;
        // The back-link lets code holding only a FeedMedia, such as MediaSizeLoader building its
        // FeedItemsEvent, reach the item; an item without media has nothing to link.
        if (media != null) {
            media.setItem(this);
        }
    }

    public long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Podcast getPodcast() {
        return podcast;
    }

    public FeedMedia getMedia() {
        return media;
    }

    public boolean isPlayed() {
        return played;
    }

    /**
     * Exact, case-sensitive set membership.
     */
    public boolean isTagged(String tag) {
        return tags.contains(tag);
    }
}
