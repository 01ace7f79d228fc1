package com.brarovex.scaryvoice.horrorsounds;

import android.widget.Toast;

/**
 * the runnable to display the failure to display the track info
 */
final class Audio171415TrackInfoFailedTask implements Runnable {
	
	final Audio171415 audio;

	Audio171415TrackInfoFailedTask(Audio171415 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshSpinner();
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();										
	}
}
