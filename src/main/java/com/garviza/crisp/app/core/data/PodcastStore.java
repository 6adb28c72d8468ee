/*
 * A static gateway between Podcast and FeedItem objects and DataModule's two tables. Reads build
 * objects from cursors by index, so those indexes must follow the column arrays. save merges a
 * parsed feed inside one transaction, matching the podcast by feed URL and items by guid. delete
 * removes a podcast and its items together, and setMediaSize records a size learned later.
 */
package com.garviza.crisp.app.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garviza.crisp.app.base.data.DataModule;
import com.garviza.crisp.app.podcast.feeds.FeedItem;
import com.garviza.crisp.app.podcast.feeds.FeedMedia;
import com.garviza.crisp.app.podcast.feeds.Podcast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads and writes podcasts and their items in DataModule's database.
 */
public class PodcastStore {
    /**
     * podcast() reads these by index 0 to 5, so their order matters.
     */
    private static final String[] PODCAST_COLUMNS =
            {"id", "title", "feed_url", "description", "image_url", "sort_order"};
    /**
     * findById reads these by index, from 0 (id) to 8 (duration).
     */
    private static final String[] ITEM_COLUMNS = {"id", "guid", "title", "pub_date", "image_url",
            "media_url", "media_size", "size_checked", "duration"};

    public static class PodcastList {
        public List<Podcast> podcasts = new ArrayList<>();
    }

    /**
     * Every podcast in subscription order, without items.
     */
    public static PodcastList loadAll() {
        PodcastList list = new PodcastList();
        // Ordered by id, which AUTOINCREMENT hands out in insertion order.
        try (Cursor c = db().query("podcasts", PODCAST_COLUMNS, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                list.podcasts.add(podcast(c));
            }
        }
        return list;
    }

    /**
     * The podcast with its items, newest first, or null.
     */
    public static Podcast findById(long id) {
        String[] args = {String.valueOf(id)};
        Podcast podcast;
        try (Cursor c = db().query("podcasts", PODCAST_COLUMNS, "id = ?", args, null, null, null)) {
            // An unknown id, including 0, returns null before any item is queried.
            if (!c.moveToFirst()) {
                return null;
            }
            podcast = podcast(c);
        }
        try (Cursor c = db().query("items", ITEM_COLUMNS, "podcast_id = ?", args, null, null,
                "pub_date DESC, id DESC")) {
            while (c.moveToNext()) {
                // Media exists only when media_url is set, and the FeedMedia takes the item's row
                // id as its own id.
                FeedMedia media = c.isNull(5) ? null : new FeedMedia(c.getLong(0), c.getString(5),
                        c.getLong(6), c.getInt(7) != 0, c.getInt(8));
                // pub_date holds epoch milliseconds, as save writes them from Date.getTime.
                Date pubDate = c.isNull(3) ? null : new Date(c.getLong(3));
                podcast.getItems().add(new FeedItem(c.getLong(0), c.getString(1), c.getString(2),
                        pubDate, c.getString(4), podcast, media));
            }
        }
        return podcast;
    }

    /**
     * The id of the podcast stored for this feed URL, or 0.
     */
    public static long findIdByUrl(String feedUrl) {
        try (Cursor c = db().query("podcasts", new String[]{"id"}, "feed_url = ?",
                new String[]{feedUrl}, null, null, null)) {
            // feed_url is UNIQUE, so at most one row matches the exact text. 0 means none, since
            // AUTOINCREMENT ids start at 1.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /**
     * Inserts the podcast, or updates the one with the same feed URL, and its items by guid: new
     * items are added and known ones updated. A size the feed does not give keeps the stored one.
     * Returns the podcast's id.
     */
    public static long save(Podcast podcast) {
        SQLiteDatabase db = db();
        // One transaction, so a failure part way leaves no half-written podcast or items;
        // findIdByUrl inside it runs on the same connection.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("feed_url", podcast.getFeedUrl());
            values.put("title", podcast.getTitle());
            values.put("description", podcast.getDescription());
            values.put("image_url", podcast.getImageUrl());
            // Matched by URL rather than podcast.getId(), so a freshly parsed podcast with id 0
            // still finds its row.
            long id = findIdByUrl(podcast.getFeedUrl());
            if (id == 0) {
                id = db.insertOrThrow("podcasts", null, values);
            } else {
                // sort_order is not in values, so an update keeps the stored one.
                db.update("podcasts", values, "id = ?", new String[]{String.valueOf(id)});
            }
            for (FeedItem item : podcast.getItems()) {
                ContentValues v = new ContentValues();
                v.put("podcast_id", id);
                v.put("guid", item.getGuid());
                v.put("title", item.getTitle());
                v.put("pub_date", item.getPubDate() == null ? null : item.getPubDate().getTime());
                v.put("image_url", item.getImageUrl());
                FeedMedia media = item.getMedia();
                if (media != null) {
                    v.put("media_url", media.getUrl());
                    v.put("duration", media.getDuration());
                    // A size of 0 is left out, so an insert falls back to the column default 0.
                    if (media.getSize() > 0) {
                        v.put("media_size", media.getSize());
                    }
                }
                // Update first and insert when no row matched. size_checked is never set here, so
                // a checked size keeps its flag. Items that have dropped out of the feed are not
                // deleted.
                if (db.update("items", v, "podcast_id = ? AND guid = ?",
                        new String[]{String.valueOf(id), item.getGuid()}) == 0) {
                    db.insertOrThrow("items", null, v);
                }
            }
            // Without this call, endTransaction rolls everything back, which is what happens when
            // an insert throws.
            db.setTransactionSuccessful();
            return id;
        } finally {
            // Runs after the return value is computed, and commits only if the transaction was
            // marked successful.
            db.endTransaction();
        }
    }

    /**
     * Removes the podcast and its items.
     */
    public static void delete(long podcastId) {
        String[] args = {String.valueOf(podcastId)};
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Items go first, then the podcast, in one transaction, so either both are removed or
            // neither is.
            db.delete("items", "podcast_id = ?", args);
            db.delete("podcasts", "id = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores an item's media size as asked from the server, marked as checked.
     */
    public static void setMediaSize(long itemId, long size) {
        ContentValues values = new ContentValues();
        values.put("media_size", size);
        values.put("size_checked", 1);
        // An unknown item id updates no rows, so nothing changes.
        db().update("items", values, "id = ?", new String[]{String.valueOf(itemId)});
    }

    private static Podcast podcast(Cursor c) {
        return new Podcast(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                c.getString(4), c.isNull(5) ? null : c.getInt(5));
    }

    private static SQLiteDatabase db() {
        return DataModule.getDatabase();
    }
}
