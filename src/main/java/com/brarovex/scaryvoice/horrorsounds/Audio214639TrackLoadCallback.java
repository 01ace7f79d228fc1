/*
 * Listener for a RemoteTrackInfoTask. A loaded TrackInfo2 is passed, with the captured item, to
 * the activity's showShoutcastInfo. Errors with codes -3 or -1 leave the url in the activity's
 * lastBadUrl.
 */
package com.brarovex.scaryvoice.horrorsounds;

/**
 * Reports results for the item captured at construction.
 */
final class Audio214639TrackLoadCallback implements RemoteTrackInfoTask.CallbackListener {
  final Audio214639 audio;
  final AudioItem item;
  
  Audio214639TrackLoadCallback(Audio214639 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(TrackInfo2 info) {
    this.audio.showShoutcastInfo(this.item, info);
  }
  
  @Override
  public final void onLoadError(String url, int errorCode) {
    // Only codes -3 and -1 keep the url in lastBadUrl. Every other code is ignored.
    switch (errorCode) {
      case -3:
      case -1:
        this.audio.lastBadUrl = url;
        break;
      default:
        break;
    } 
  }
}
