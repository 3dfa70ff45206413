/*
 * Success path for a tapped Radio247833 item: the item's title and description surround the tag
 * title, artist and album, an empty comment is written, and the player dialog opens.
 */
package com.pritafen.chinesemusic;

/**
 * Fills the radio's track fields for one item from playlist data, then shows dialog 2.
 */
final class Radio247833_DataListener implements PlaylistDataListener {
	final Radio247833 radio;
	final AudioItem item;
	
	Radio247833_DataListener(Radio247833 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onPlaylistData(PlaylistData playlistData) {
		radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		// Runs before any field is assigned and before showTrackInfo, so only this item's values
		// follow the clear.
		radio.clearTrackInfo();
		radio.itemTitle = item.title;
		// Null data clears title, artist and album to empty strings rather than keeping earlier
		// values.
		if (playlistData != null) {
			radio.trackTitle = playlistData.title;
			radio.trackArtist = playlistData.artist;
			radio.trackAlbum = playlistData.album;
		}
		else {
			radio.trackTitle = "";
			radio.trackArtist = "";
			radio.trackAlbum = "";
		}
		radio.trackComment = "";
		radio.itemDescription = item.description;
		radio.showTrackInfo();
		// The flag is set only after every track field has been filled.
		radio.trackInfoLoaded = true;
		// Progress is reset after the flag is set, right before the player dialog opens.
		radio.resetProgress();
		radio.showDialog(PlaylistActivity.DIALOG_PLAYER);
	}
}
