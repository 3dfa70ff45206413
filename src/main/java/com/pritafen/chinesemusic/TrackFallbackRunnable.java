package com.pritafen.chinesemusic;

/**
 * Shows the item with only its title and description. Artist, album, genre and comment are
 * cleared, and dialog 3 is dismissed first.
 */
final class TrackFallbackRunnable implements Runnable {
	final Audio452152 audio;
	final AudioItem item;
	
	TrackFallbackRunnable(final Audio452152 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		audio.clearTrackInfo();
		audio.resetProgress();
		
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackDescription = item.description;
		
		audio.showTrackInfo();
		audio.trackInfoReady = true;
		audio.showDialog(PlaylistActivity.DIALOG_PLAYER);
	}
}
