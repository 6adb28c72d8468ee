/*
 * Has one static entry point with an empty body, so calling it has no effect.
 */
package com.garviza.crisp.app.base.util;

/**
 * Runs first in Application.onCreate; there is nothing to run yet.
 */
public class AppStartHook {
    public static void onAppStart() {
    }
}
