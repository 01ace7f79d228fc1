/*
 * Callback that puts the item's title and description and any returned artist, album and year into
 * the Audio171408 track info fields, then shows dialog 2.
 */
package com.brarovex.scaryvoice.horrorsounds;

/**
 * the track info callback to act upon the request to obtain the track info
 */
final class Audio171408TrackInfoListener implements TrackInfoCallback {
	
	final Audio171408 audio;
	final AudioItem item;
	
	Audio171408TrackInfoListener(Audio171408 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideRefreshSpinner();
		audio.trackInfoTitle = item.title;		
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;	
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		}
}
