package com.brarovex.scaryvoice.horrorsounds;

final class Audio214639$17 implements TrackInfoCallback {
  final /* synthetic */ Audio214639 audio;
  final /* synthetic */ AudioItem item;
  
  Audio214639$17(Audio214639 audio, AudioItem paramAudioItem) {
    this.audio = audio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // Removes dialog 3 and stops the timeout first, so the timeout cannot fire after the info has
    // arrived.
    audio.removeDialog(3);
    audio.cancelTrackInfoTimeout();
    audio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null) {
      audio.trackInfoArtist = paramTrackInfo.artist;
      audio.trackInfoAlbum = paramTrackInfo.album;
      audio.trackInfoYear = paramTrackInfo.year;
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
    audio.cancelShowTrackInfoDelayed();
    audio.showDialog(2);
  }
}
