/*
 * Lists the states a playlist manager moves through while loading, expanding and saving; renaming
 * a constant changes the names stored and broadcast.
 */
package com.brarovex.scaryvoice.horrorsounds;

/** Status of a playlist manager; the names are stored in preferences and broadcast extras. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
    CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
