package com.brarovex.scaryvoice.horrorsounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of an asset through its AssetFileDescriptor, which
 * it closes. The result goes to the Listener or the TrackInfoCallback given.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoTask.Listener listener;
    private final TrackInfoCallback callback;
    private AudioItem tags;

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            tags = readTags(retriever);
        } catch (RuntimeException e) {
            tags = null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
            try {
                afd.close();
            } catch (IOException e) {
                // The descriptor is gone either way.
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
