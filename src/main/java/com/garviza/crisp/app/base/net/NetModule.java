/*
 * Keeps the shared OkHttpClient in a static field. init creates a plain client, and setCache
 * replaces it with a copy that has a disk cache. getClient returns null before init.
 */
package com.garviza.crisp.app.base.net;

import android.content.Context;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The app's one HTTP client. HttpCache.setDirectory, called after init, gives it its disk cache.
 */
public class NetModule {
    private static OkHttpClient client;

    public static void init(Context context) {
        client = new OkHttpClient();
    }

    public static OkHttpClient getClient() {
        return client;
    }

    static void setCache(Cache cache) {
        // newBuilder shares the connection pool and dispatcher of the client it is built from.
        client = client.newBuilder().cache(cache).build();
    }
}
