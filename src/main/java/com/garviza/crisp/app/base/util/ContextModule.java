/*
 * Stores the application context statically. getContext returns null until init has run, and each
 * init replaces the earlier value.
 */
package com.garviza.crisp.app.base.util;

import android.content.Context;

/**
 * Keeps the application context for code that has none of its own.
 */
public class ContextModule {
    private static Context context;

    public static void init(Context context) {
        ContextModule.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
