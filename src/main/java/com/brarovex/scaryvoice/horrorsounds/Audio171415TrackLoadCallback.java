package com.brarovex.scaryvoice.horrorsounds;

import com.brarovex.scaryvoice.horrorsounds.RemoteTrackInfoTask.CallbackListener;

/**
 * the callback to act upon the request for load the remote track info
 */
final class Audio171415TrackLoadCallback implements CallbackListener {
	
	final Audio171415 audio;
	final AudioItem item;
		
	Audio171415TrackLoadCallback(Audio171415 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onLoadError(String url, int errorCode) {
		// keep the url whose status page failed
		switch(errorCode) {
		case -3:
		case -1:
			// Only error codes -3 and -1 keep the url. Any other code leaves the previously
			// stored lastBadUrl untouched.
			audio.lastBadUrl = url;
			break;
		}
	}
}
