/*
 * Receives the tag data for one tapped track, writes it into the tag fields of Audio452159, shows
 * the info and then opens the player dialog.
 */
package com.pritafen.chinesemusic;

final class Audio452159_DataListener implements PlaylistDataListener {
	final Audio452159 audio;
	final AudioItem item;
	Audio452159_DataListener(final Audio452159 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onPlaylistData(final PlaylistData data) {
		audio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		audio.clearTrackInfo();

		audio.tagTitle = item.title;
		// With null data, artist, album and genre are set to empty strings, so no value from an
		// earlier track stays in those fields.
		if (data != null) {
			audio.tagArtist = data.artist;
			audio.tagAlbum = data.album;
			audio.tagGenre = data.genre;
		} else {
			audio.tagArtist = "";
			audio.tagAlbum = "";
			audio.tagGenre = "";
		}
		audio.tagComment = "";
		audio.tagFileName = item.url;

		audio.showTrackInfo();
		// Here trackInfoShown is set before resetProgress runs; the Runnable variant runs it first.
		audio.trackInfoShown = true;
		audio.resetProgress();

		// Dialog 2 opens only after every tag field is filled.
		audio.showDialog(PlaylistActivity.DIALOG_PLAYER);
	}
}
