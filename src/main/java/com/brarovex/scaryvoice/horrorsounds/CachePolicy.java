/*
 * Answers three fixed questions about the audio cache: it is available, caching of kept files is
 * on, and automatic downloading is off; each method returns a constant.
 */
package com.brarovex.scaryvoice.horrorsounds;

/**
 * What the audio cache may do.
 */
public final class CachePolicy {
    /**
     * The cache lives in the app's own cache directory, so it is always there.
     */
    public static boolean isAvailable() {
        return true;
    }

    /**
     * Kept files stay cached while they exist.
     */
    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Nothing is downloaded automatically.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
