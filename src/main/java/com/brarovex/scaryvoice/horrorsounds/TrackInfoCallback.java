package com.brarovex.scaryvoice.horrorsounds;

/**
 * Receives the tags of a file on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * @param info the tags, or null when none could be read
     */
    void onTrackInfo(TrackInfo info);
}
