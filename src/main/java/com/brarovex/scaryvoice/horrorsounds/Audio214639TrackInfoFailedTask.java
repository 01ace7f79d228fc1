/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info text as a long toast.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.widget.Toast;

final class Audio214639TrackInfoFailedTask implements Runnable {
  final Audio214639 audio;
  
  Audio214639TrackInfoFailedTask(Audio214639 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
