package com.brarovex.scaryvoice.horrorsounds;

/**
 * Reports results for the item captured at construction.
 */
final class Audio214639$16 implements RemoteTrackInfoTask.CallbackListener {
  final /* synthetic */ Audio214639 audio;
  final /* synthetic */ AudioItem item;
  
  Audio214639$16(Audio214639 audio, AudioItem paramAudioItem) {
    this.audio = audio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackLoaded(TrackInfo2 paramTrackInfo2) {
    this.audio.showShoutcastInfo(this.item, paramTrackInfo2);
  }
  
  @Override
  public final void onLoadError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the returned string in lastBadHtml. Every other code is ignored.
    switch (paramInt) {
      case -3:
      case -1:
        this.audio.lastBadHtml = paramString;
        break;
      default:
        break;
    } 
  }
}
