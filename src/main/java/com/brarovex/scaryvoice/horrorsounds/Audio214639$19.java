package com.brarovex.scaryvoice.horrorsounds;

import android.widget.Toast;

final class Audio214639$19 implements Runnable {
  final /* synthetic */ Audio214639 audio;
  
  Audio214639$19(Audio214639 paramAudio214639) {
    this.audio = paramAudio214639;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // A flag value of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
