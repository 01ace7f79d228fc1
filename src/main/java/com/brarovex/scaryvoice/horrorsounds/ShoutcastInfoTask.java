/*
 * Reads a file's tags in the background with MediaMetadataRetriever and delivers them on the main
 * thread in one of two forms. A TrackInfoTask.Listener gets the AudioItem from readTags; a
 * TrackInfoCallback gets the TrackInfo built by toTrackInfo. Each constructor sets exactly one
 * receiver and leaves the other null. Any RuntimeException from the retriever gives null to
 * whichever receiver is set.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a file that is neither an asset nor a live
 * stream, from its URL. The result goes to the Listener or the TrackInfoCallback given.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoTask.Listener listener;
    private final TrackInfoCallback callback;
    /**
     * Kept so that onPostExecute can give the Listener the full AudioItem while the task's result
     * carries the TrackInfo.
     */
    private AudioItem tags;

    public ShoutcastInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    public ShoutcastInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            tags = readTags(retriever);
        } catch (RuntimeException e) {
            tags = null;
        } finally {
            try {
                // The native retriever is released whether reading succeeded or not.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
        return toTrackInfo(tags);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null) {
            listener.onTrackInfoReady(tags);
        }
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }
}
