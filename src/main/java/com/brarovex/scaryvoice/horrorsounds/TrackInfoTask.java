/*
 * Base for the AsyncTasks that load track information. It shares the listener types and two
 * helpers that subclasses call in doInBackground: readTags once a retriever's source is set, and
 * toTrackInfo to narrow its result. Params and Result are left to each subclass, and progress is
 * unused (Void).
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch information about a track.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of a file packed into an AudioItem (title, artist, album, year), or null
     * when it has none.
     */
    public interface Listener {
        void onTrackInfoReady(AudioItem info);
    }

    /**
     * Receives the status of a live stream.
     */
    public interface Callback {
        void onTrackInfoReady(TrackInfo2 info);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set.
     *
     * @return the tags, or null when the source has none of them
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // With all four tags missing the result is null rather than an empty item, so receivers
        // can test for null. A single present tag yields an item with the other tags null.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        AudioItem tags = new AudioItem();
        tags.title = title;
        tags.artist = artist;
        tags.album = album;
        tags.year = year;
        return tags;
    }

    /**
     * The artist, album and year of tags as a TrackInfo; null for null.
     */
    static TrackInfo toTrackInfo(AudioItem tags) {
        // The title is not carried over, because TrackInfo has no field for it.
        if (tags == null) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.artist = tags.artist;
        info.album = tags.album;
        info.year = tags.year;
        return info;
    }
}
