/*
 * Fallback that opens the player dialog for a Radio247834 item whose fetched track has no tags.
 */
package com.pritafen.chinesemusic;

/**
 * Shows only the item's name and URL. Title, artist, album and comment are cleared so no earlier
 * track's values remain.
 */
final class Radio247834_NoTagsRunnable implements Runnable {
	final Radio247834 radio;
	final AudioItem item;

	Radio247834_NoTagsRunnable(Radio247834 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		radio.clearTrackInfo();
		// Progress is reset before the fields are filled, unlike the data listener, which resets
		// it after showTrackInfo.
		radio.resetProgress();
		radio.trackInfoName = item.title;
		radio.trackInfoTitle = "";
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoComment = "";
		radio.trackInfoUrl = item.url;
		radio.showTrackInfo();
		// Set after the info is shown and before the dialog opens.
		radio.trackInfoReady = true;
		radio.showDialog(PlaylistActivity.DIALOG_PLAYER);
	}
}
