/*
 * Holds one SQLiteOpenHelper for the version-1 database file. On first open it creates two tables:
 * podcasts, keyed by an autoincrement id with a unique feed URL, and items belonging to a podcast,
 * unique per podcast and guid, with their media fields inline. init must run before getDatabase,
 * which opens or creates the file on first use.
 */
package com.garviza.crisp.app.base.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: subscribed podcasts and their items (episodes). An item's media
 * (enclosure) lives in the item's row.
 */
public class DataModule {
    private static SQLiteOpenHelper helper;

    public static void init(Context context) {
        // The application context is used, so the helper never keeps an activity alive.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "podcasts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE podcasts (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " feed_url TEXT NOT NULL UNIQUE, title TEXT, description TEXT,"
                        + " image_url TEXT, sort_order INTEGER)");
                // UNIQUE (podcast_id, guid) is the key PodcastStore.save matches items on.
                // media_size, size_checked and duration are 0 when an insert leaves them out.
                db.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " podcast_id INTEGER NOT NULL, guid TEXT NOT NULL, title TEXT,"
                        + " pub_date INTEGER, image_url TEXT, media_url TEXT,"
                        + " media_size INTEGER NOT NULL DEFAULT 0,"
                        + " size_checked INTEGER NOT NULL DEFAULT 0,"
                        + " duration INTEGER NOT NULL DEFAULT 0, UNIQUE (podcast_id, guid))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static SQLiteDatabase getDatabase() {
        // The first call may do disk I/O and run onCreate; after that the helper hands back its
        // open database.
        return helper.getWritableDatabase();
    }
}
