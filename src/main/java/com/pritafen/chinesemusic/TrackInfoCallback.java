package com.pritafen.chinesemusic;

final class TrackInfoCallback implements PlaylistDataListener {
	
	final Audio452152 audio;
	final AudioItem item;
	
	TrackInfoCallback(final Audio452152 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onPlaylistData(final PlaylistData data) {
		audio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		audio.clearTrackInfo();
		
		audio.trackTitle = item.title;
		
		// Null data still shows dialog 2, with artist, album and genre cleared to empty strings.
		if (data != null) {
			audio.trackArtist = data.artist;
			audio.trackAlbum = data.album;
			audio.trackGenre = data.genre;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		
		audio.trackComment = "";
		audio.trackDescription = item.description;
		
		// Track info is shown before trackInfoReady is set; progress is then reset and dialog 2 is
		// shown.
		audio.showTrackInfo();
		audio.trackInfoReady = true;
		audio.resetProgress();
		audio.showDialog(PlaylistActivity.DIALOG_PLAYER);
	}
}
