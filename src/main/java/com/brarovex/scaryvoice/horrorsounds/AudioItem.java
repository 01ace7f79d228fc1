/*
 * Parcelable value object for one playlist track: text fields, a url and a Source that decides how
 * the track is played and what it may do. AudioService opens ASSET urls under the playlist folder
 * and hands every other url to MediaPlayer. Two items count as the same track when url and source
 * match, whatever their titles.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: an asset, a remote file, a live stream or a playlist to expand. */
public class AudioItem implements Parcelable {

    /** Where the track comes from. */
    public enum Source {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLive() {
            // Only STREAM counts as live; FILE is remote but not live.
            return this == STREAM;
        }
    }

    /**
     * Every caller of empty() gets this one instance, so changing its fields changes it for all of
     * them.
     */
    private static final AudioItem EMPTY = new AudioItem();
    static {
        EMPTY.url = "";
    }

    public String title, artist, album, year, description;
    /** Asset path relative to the playlist's folder, or an http(s) URL. */
    public String url;
    /**
     * Defaults to ASSET, so an item built without a source is read from the app's assets.
     */
    public Source source = Source.ASSET;

    public AudioItem() {
    }

    /**
     * Fields are read in the order writeToParcel writes them, so adding a field means changing
     * both methods.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        url = in.readString();
        // valueOf throws if the name is not a Source constant.
        source = Source.valueOf(in.readString());
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file the cache may download. */
    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    /** A network address, shown and shared with the track. */
    public boolean isUrlVisible() {
        return source == Source.FILE || source == Source.STREAM;
    }

    public boolean isSameAs(AudioItem o) {
        // TextUtils.equals counts two null urls as equal, so two items with null url and the same
        // source match.
        return o != null && TextUtils.equals(url, o.url) && source == o.source;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b makes two nulls equal; a null a with a non-null b is not equal.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** A shared item with url "" that matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(url);
        // Source travels by name and is read back with valueOf in the parcel constructor.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
