package com.pritafen.chinesemusic;

final class Audio452159_DataListener implements PlaylistDataListener {
	final Audio452159 audio;
	final AudioItem item;
	Audio452159_DataListener(final Audio452159 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onPlaylistData(final PlaylistData ti) {
		audio.removeDialog(3);
		audio.clearTrackInfo();

		audio.tagTitle = item.title;
		if (ti != null) {
			audio.tagArtist = ti.artist;
			audio.tagAlbum = ti.album;
			audio.tagGenre = ti.genre;
		} else {
			audio.tagArtist = "";
			audio.tagAlbum = "";
			audio.tagGenre = "";
		}
		audio.tagComment = "";
		audio.tagFileName = item.url;

		audio.showTrackInfo();
		// Here savePending is set before resetProgress runs; the Runnable variant runs it first.
		audio.savePending = true;
		audio.resetProgress();

		// Dialog 2 opens only after every tag field is filled.
		audio.showDialog(2);
	}
}
