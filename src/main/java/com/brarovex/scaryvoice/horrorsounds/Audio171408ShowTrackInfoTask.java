/*
 * Runnable that loads only an item's title and description into the Audio171408 track info fields,
 * blanks artist, album, year and shoutcast, and then shows dialog 2.
 */
package com.brarovex.scaryvoice.horrorsounds;

/**
 * the runnable to display the track info using only its basic attributes
 */
final class Audio171408ShowTrackInfoTask implements Runnable {

	final Audio171408 audio;
	final AudioItem item;

	Audio171408ShowTrackInfoTask(Audio171408 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshSpinner();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// These fields are blanked rather than skipped, so values left from an earlier track never
		// show up here.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum ="";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
