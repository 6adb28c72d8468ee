/*
 * A single static setup step; it can reach NetModule's package-private setCache because both
 * classes share a package.
 */
package com.garviza.crisp.app.base.net;

import java.io.File;

import okhttp3.Cache;

public class HttpCache {
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    private static final long MAX_SIZE = 10 * 1024 * 1024;

    /**
     * Puts the client's HTTP cache (up to 10 MB) in directory. NetModule.init must have run.
     */
    public static void setDirectory(File directory) {
        NetModule.setCache(new Cache(directory, MAX_SIZE));
    }
}
