/*
 * Keeps the audio cache as a uri-keyed LinkedHashMap of CacheItem. AudioCacheLoader and
 * AudioCacheSaver turn it to and from a JSON file, and it travels between them inside intents.
 * Readers return defaults for unknown uris, while setters create the entry on first use, so a uri
 * enters the map as soon as anything is set for it. State setters call the single StatusListener
 * while the map's lock is held.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache held in memory, one CacheItem per uri. Every method is synchronized, as
 * background tasks call it too. It goes through intents as a Parcelable: the items travel, the
 * status listener does not.
 */
public class AudioCacheMap implements AudioCacheInterface, Parcelable {
    /**
     * A shared instance that starts with no items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, which getItems, writeToParcel and so the saved JSON
     * follow. Putting an existing key again keeps its original position.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Only one listener at a time: setStatusListener replaces it, and null turns notifications
     * off.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * The entry for uri, created when missing.
     */
    private CacheItem entry(String uri) {
        // Only synchronized methods call this, so the get-then-put cannot race with another
        // thread.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    /**
     * All entries, in the order they were added.
     */
    synchronized List<CacheItem> getItems() {
        // A new list, so callers can iterate while other threads change the map. The CacheItem
        // objects in it are the live entries, not copies.
        return new ArrayList<CacheItem>(items.values());
    }

    /**
     * Adds item, replacing any entry for its uri.
     */
    synchronized void putItem(CacheItem item) {
        items.put(item.uri, item);
    }

    /**
     * The entry for uri; an empty item when there is none.
     */
    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The fallback is not stored, so contains(uri) stays false afterwards.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isInCache(String uri) {
        CacheItem item = items.get(uri);
        // An entry made by a setter but never marked downloaded reads false.
        return item != null && item.isCached;
    }

    @Override
    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        // Unknown uris report NONE rather than null.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // Unknown uris give an empty path rather than null.
        return item != null ? item.filePath : "";
    }

    @Override
    public synchronized String getFileName(String uri) {
        // File.getName keeps the part after the last separator; for example,
        // ".../audio/1a2b3c4d.mp3" gives "1a2b3c4d.mp3".
        return new File(getFilePath(uri)).getName();
    }

    /**
     * The cache directory, "/", the hex hash of uri and the extension of uri's last segment,
     * e.g. ".../audio/1a2b3c4d.mp3".
     */
    @Override
    public synchronized String createFilePath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        // toHexString prints a negative hash in two's complement, so -1 becomes "ffffffff" and no
        // minus sign appears. The name depends only on the uri, so equal uris always give the same
        // path.
        return getCacheDirectory() + "/" + Integer.toHexString(uri.hashCode()) + extension;
    }

    /**
     * The "audio" folder in the app's cache directory.
     */
    @Override
    public synchronized String getCacheDirectory() {
        // This only builds the path and does not create the folder. AndromoApplication.appContext
        // must be set before this is called.
        return new File(AndromoApplication.appContext.getCacheDir(), "audio").getPath();
    }

    @Override
    public synchronized void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        // Setting progress alone sends no notification.
        entry(uri).progress = progress;
    }

    @Override
    public synchronized void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        CacheItem item = entry(uri);
        item.progress = progress;
        item.state = state;
        if (statusListener != null) {
            // The listener runs with this map's lock held, so it should not block. It may call
            // back into the map on the same thread, since Java locks are reentrant.
            statusListener.onStatusChanged(uri, state);
        }
    }

    @Override
    public synchronized void setState(String uri, CacheItem.CacheState state) {
        entry(uri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    @Override
    public synchronized void setFilePath(String uri, String filePath) {
        // Neither the file path nor the downloaded flag notifies the listener.
        entry(uri).filePath = filePath;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).isCached = downloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Only the items are written, in map order, so CREATOR rebuilds them in the same order.
        dest.writeTypedList(new ArrayList<CacheItem>(items.values()));
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // Each parcelled item is put in turn, so a round trip keeps the order, and a later
            // duplicate uri replaces an earlier one.
            for (CacheItem item : source.createTypedArrayList(CacheItem.CREATOR)) {
                map.putItem(item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
