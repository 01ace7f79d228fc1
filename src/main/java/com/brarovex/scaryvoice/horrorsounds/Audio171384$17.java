package com.brarovex.scaryvoice.horrorsounds;

final class Audio171384$17 implements TrackInfoCallback {
    final Audio171384 outer;
    final AudioItem item;

    Audio171384$17(Audio171384 instance, AudioItem audioItem) {
        outer = instance;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo( TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio171384.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null result clears artist, album and year so that no earlier values remain.
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio171384.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the views are updated.
        Audio171384.prepareTrackInfo(outer);
        outer.showDialog(2);
    }
}
