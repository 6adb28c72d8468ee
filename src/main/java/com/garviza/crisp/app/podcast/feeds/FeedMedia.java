/*
 * Holds an enclosure's URL, size, duration and a link to its item. The size changes only through
 * setCheckedSize, which MediaSizeLoader calls after asking the server.
 */
package com.garviza.crisp.app.podcast.feeds;

/**
 * An item's enclosure. size is in bytes (0 when unknown), duration in milliseconds.
 * sizeChecked marks a size already asked from the server, even if it gave none.
 */
public class FeedMedia {
    private final long itemId;
    private final String url;
    private long size;
    private boolean sizeChecked;
    private final int duration;
    /**
     * Null until a FeedItem is constructed with this media.
     */
    private FeedItem item;

    public FeedMedia(long itemId, String url, long size, boolean sizeChecked, int duration) {
        this.itemId = itemId;
        this.url = url;
        this.size = size;
        this.sizeChecked = sizeChecked;
        this.duration = duration;
    }

    public long getItemId() {
        return itemId;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public boolean isSizeChecked() {
        return sizeChecked;
    }

    public int getDuration() {
        return duration;
    }

    /** The item this media belongs to, set by the item. */
    public FeedItem getItem() {
        return item;
    }

    /**
     * Package-private, so only code in this package, such as FeedItem's constructor, can attach
     * the item.
     */
    void setItem(FeedItem item) {
        this.item = item;
    }

    /**
     * Setting both together marks the size as settled even when it is 0, so MediaSizeLoader skips
     * the request next time.
     */
    public void setCheckedSize(long size) {
        this.size = size;
        this.sizeChecked = true;
    }
}
