/*
 * Mutable holder filled field by field by RemoteTrackInfoTask's parser. songTitle is
 * package-private, so only code in this package can set it.
 */
package com.brarovex.scaryvoice.horrorsounds;

/**
 * Status of a live SHOUTcast stream, as its status page (7.html) reports it.
 */
public class TrackInfo2 {
    /**
     * Shared by every empty() result, so its public fields must not be written.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int currentListeners, online, peakListeners, maxListeners, uniqueListeners, bitrate;
    String songTitle = "";

    /**
     * The song the stream is playing; "" when unknown, never null.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The one shared "no information" instance; callers compare with it by identity.
     */
    public static TrackInfo2 empty() {
        return EMPTY;
    }
}
