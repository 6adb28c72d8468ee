/*
 * Holds a feed's stored metadata, its optional sort order and its current list of episodes; only
 * the list can be replaced after construction.
 */
package com.garviza.crisp.app.podcast.feeds;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscribed feed. Id 0 means not stored yet; sortOrder null means the stored order (newest
 * first).
 */
public class Podcast {
    private final long id;
    private final String title;
    private final String feedUrl;
    private final String description;
    private final String imageUrl;
    /**
     * Boxed so null can stand for no chosen order, distinct from FeedSorter's code 0.
     */
    private final Integer sortOrder;
    /**
     * Starts empty rather than null, so callers can iterate before setItems is called.
     */
    private List<FeedItem> items = new ArrayList<>();

    public Podcast(long id, String title, String feedUrl, String description, String imageUrl,
                   Integer sortOrder) {
        this.id = id;
        this.title = title;
        this.feedUrl = feedUrl;
        this.description = description;
        this.imageUrl = imageUrl;
        this.sortOrder = sortOrder;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    /**
     * Returns the live list, not a copy, so changes made through it show in this podcast.
     */
    public List<FeedItem> getItems() {
        return items;
    }

    /**
     * Replaces the reference; the passed list is kept as is.
     */
    public void setItems(List<FeedItem> items) {
        this.items = items;
    }
}
