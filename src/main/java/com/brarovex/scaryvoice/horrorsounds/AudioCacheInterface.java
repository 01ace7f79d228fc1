/*
 * Contract for the per-uri audio cache that AudioCacheMap implements. Readers ask by uri for an
 * entry's state, file path or downloaded flag, and writers set those values by uri. Only state
 * changes reach the StatusListener. In AudioCacheMap, a setter creates a missing entry instead of
 * failing.
 */
package com.brarovex.scaryvoice.horrorsounds;

/**
 * The audio cache: one CacheItem per uri, with its file path, state and progress.
 */
public interface AudioCacheInterface {

    /**
     * Told about every state change of an entry.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    CacheItem getItem(String uri);

    boolean contains(String uri);

    /**
     * True when the entry has a downloaded file.
     */
    boolean isInCache(String uri);

    CacheItem.CacheState getState(String uri);

    String getFilePath(String uri);

    /**
     * In AudioCacheMap this is the last component of getFilePath.
     */
    String getFileName(String uri);

    /**
     * The path a download of uri is stored at.
     */
    String createFilePath(String uri);

    String getCacheDirectory();

    void setStatusListener(StatusListener statusListener);

    void setProgress(String uri, int progress);

    void setProgressAndState(String uri, int progress, CacheItem.CacheState state);

    void setState(String uri, CacheItem.CacheState state);

    void setFilePath(String uri, String filePath);

    void setDownloaded(String uri, boolean downloaded);
}
