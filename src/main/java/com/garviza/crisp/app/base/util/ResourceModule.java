/*
 * Stores the given context's Resources statically, replacing any earlier value on each init.
 */
package com.garviza.crisp.app.base.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Keeps the application's resources.
 */
public class ResourceModule {
    private static Resources resources;

    public static void init(Context context) {
        resources = context.getResources();
    }
}
