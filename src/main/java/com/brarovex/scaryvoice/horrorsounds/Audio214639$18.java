package com.brarovex.scaryvoice.horrorsounds;

final class Audio214639$18 implements Runnable {
  final /* synthetic */ Audio214639 audio;
  final /* synthetic */ AudioItem item;
  
  Audio214639$18(Audio214639 paramAudio214639, AudioItem paramAudioItem) {
    this.audio = paramAudio214639;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    // Fallback that shows only the title and description. Both pending callbacks are cancelled so
    // neither one fires afterwards.
    audio.removeDialog(3);
    audio.cancelTrackInfoTimeout();
    audio.cancelShowTrackInfoDelayed();
    audio.trackInfoTitle = this.item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    audio.prepareTrackInfoDialog();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
