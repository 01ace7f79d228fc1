/*
 * Holds one audio cache entry's uri, local file path, state, progress and cached flag, and passes
 * it between components as a Parcelable that is written and read field by field in the same order.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache.
 */
public class CacheItem implements Parcelable {

    public enum CacheState {
        /**
         * A parcel stores the state by its name, so renaming a constant breaks reading parcels
         * written with the old name; reordering the constants does not.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String uri;
    /**
     * Starts as an empty string rather than null; uri has no default and stays null until it is
     * set.
     */
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    public int progress;
    /**
     * True when the entry has a downloaded file.
     */
    public boolean isCached;

    /**
     * A fresh item with no uri.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These five writes must stay in step with the five reads in createFromParcel: same order,
        // same types, and the boolean stored as 1 or 0.
        dest.writeString(uri);
        dest.writeString(filePath);
        dest.writeString(state.name());
        dest.writeInt(progress);
        dest.writeInt(isCached ? 1 : 0);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel source) {
            CacheItem item = new CacheItem();
            item.uri = source.readString();
            item.filePath = source.readString();
            // valueOf throws IllegalArgumentException when the stored name matches no constant.
            item.state = CacheState.valueOf(source.readString());
            item.progress = source.readInt();
            item.isCached = source.readInt() != 0;
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
