/*
 * Used when a track has no tags: fills the tag fields of Audio452159 from the AudioItem alone,
 * shows them and opens the player dialog.
 */
package com.pritafen.chinesemusic;

final class Audio452159_NoTagsRunnable implements Runnable {
	final Audio452159 audio;
	final AudioItem item;
	Audio452159_NoTagsRunnable(final Audio452159 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		audio.clearTrackInfo();

		// Runs before the tags are set, unlike the PlaylistDataListener path.
		audio.resetProgress();

		audio.tagTitle = item.title;
		// Artist, album, genre and comment have no source here, so they are set to empty strings.
		audio.tagArtist = "";
		audio.tagAlbum = "";
		audio.tagGenre = "";
		audio.tagComment = "";
		audio.tagFileName = item.url;

		audio.showTrackInfo();
		audio.trackInfoShown = true;
		audio.showDialog(PlaylistActivity.DIALOG_PLAYER);
	}
}
