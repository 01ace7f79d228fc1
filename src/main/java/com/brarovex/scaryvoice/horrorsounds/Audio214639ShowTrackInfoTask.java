/*
 * Runnable for Audio214639 that closes dialog 3, cancels the timeout and delayed-show callbacks,
 * and opens dialog 2 with only the item's title and description filled.
 */
package com.brarovex.scaryvoice.horrorsounds;

final class Audio214639ShowTrackInfoTask implements Runnable {
  final Audio214639 audio;
  final AudioItem item;
  
  Audio214639ShowTrackInfoTask(Audio214639 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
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
    // prepareTrackInfoDialog runs after all six fields are set, so it sees this item's values
    // rather than a previous track's.
    audio.prepareTrackInfoDialog();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
