/*
 * Success path for a tapped Radio247834 item: it closes the loading dialog, clears the old info,
 * writes the item's name and URL around the tag title, artist and album, shows the info and opens
 * the player dialog.
 */
package com.pritafen.chinesemusic;

final class Radio247834_DataListener implements PlaylistDataListener {
	final Radio247834 radio;
	final AudioItem item;

	Radio247834_DataListener(
			Radio247834 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onPlaylistData(PlaylistData data) {
		radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		// Cleared before the fields are written and before showTrackInfo, so only this item's
		// values follow.
		radio.clearTrackInfo();
		radio.trackInfoName = item.title;
		// Null data still opens the dialog, with blank tag fields so no earlier track's values
		// remain.
		if (data != null) {
			radio.trackInfoTitle = data.title;
			radio.trackInfoArtist = data.artist;
			radio.trackInfoAlbum = data.album;
		} else {
			radio.trackInfoTitle = "";
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
		}
		radio.trackInfoComment = "";
		radio.trackInfoUrl = item.url;
		radio.showTrackInfo();
		// Set ready only once every field is filled, just before the dialog opens.
		radio.trackInfoReady = true;
		// Progress is reset after the info is shown, whereas the no-tags runnable resets it before
		// filling the fields.
		radio.resetProgress();
		radio.showDialog(PlaylistActivity.DIALOG_PLAYER);
	}
}
