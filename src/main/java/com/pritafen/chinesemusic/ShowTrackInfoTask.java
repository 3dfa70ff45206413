package com.pritafen.chinesemusic;

/**
 * Shows dialog 2 with only title and description. Unlike TrackInfoListener, it calls
 * resetProgress before the fields are set.
 */
final class ShowTrackInfoTask implements Runnable {
	final Radio247835 radio;
	final AudioItem item;
	ShowTrackInfoTask(Radio247835 radioActivity, AudioItem ai) {
		radio=radioActivity;
		item=ai;
	}
	@Override
	public final void run() {
		radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		radio.clearTrackInfo();
		radio.resetProgress();
		radio.trackTitle=item.title;
		radio.trackArtist="";
		radio.trackAlbum="";
		radio.trackGenre="";
		radio.trackComment="";
		radio.trackDescription=item.description;
		radio.showTrackInfo();
		radio.trackInfoReady=true;
		radio.showDialog(PlaylistActivity.DIALOG_PLAYER);
	}
}
