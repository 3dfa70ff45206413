/*
 * Opens the player dialog for a Radio247833 item whose fetched track has no tags, showing only the
 * item's title and description.
 */
package com.pritafen.chinesemusic;

/**
 * Same reset as the playlist-data path but with no track data. Here resetProgress runs before the
 * fields are filled.
 */
final class Radio247833_NoTagsRunnable implements Runnable {
	final Radio247833 radio;
	final AudioItem item;
	
	Radio247833_NoTagsRunnable(Radio247833 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		radio.clearTrackInfo();
		radio.resetProgress();
		radio.itemTitle = item.title;
		radio.trackTitle = "";
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackComment = "";
		radio.itemDescription = item.description;
		radio.showTrackInfo();
		// Set after showTrackInfo and before the dialog opens, as in the data listener.
		radio.trackInfoLoaded = true;
		radio.showDialog(PlaylistActivity.DIALOG_PLAYER);
	}
}
