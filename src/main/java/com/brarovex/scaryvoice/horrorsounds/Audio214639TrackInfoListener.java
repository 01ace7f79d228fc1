/*
 * TrackInfoCallback that fills Audio214639's track fields from a lookup result for one AudioItem
 * and opens dialog 2. Both pending callbacks are cancelled on the way.
 */
package com.brarovex.scaryvoice.horrorsounds;

final class Audio214639TrackInfoListener implements TrackInfoCallback {
  final Audio214639 audio;
  final AudioItem item;
  
  Audio214639TrackInfoListener(Audio214639 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Removes dialog 3 and stops the timeout first, so the timeout cannot fire after the info has
    // arrived.
    audio.removeDialog(3);
    audio.cancelTrackInfoTimeout();
    audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    } 
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The fields must be filled before this call and before showDialog(2).
    audio.prepareTrackInfoDialog();
    audio.showingTrackInfo = true;
    // The delayed show is cancelled just before showDialog(2), so no later delayed call can reopen
    // the dialog over this one.
    audio.cancelShowTrackInfoDelayed();
    audio.showDialog(2);
  }
}
