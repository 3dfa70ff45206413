package com.pritafen.chinesemusic;

/**
 * Shows dialog 2 with only title and description. Unlike TrackInfoCallback, it calls
 * updateTrackInfoString before the fields are set.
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
		radio.removeDialog(3);
		radio.clearTrackInfoString();
		radio.updateTrackInfoString();
		radio.trackTitle=item.title;
		radio.trackArtist="";
		radio.trackAlbum="";
		radio.trackGenre="";
		radio.trackComment="";
		radio.trackDescription=item.description;
		radio.appendToTrackInfoString();
		radio.trackInfoReady=true;
		radio.showDialog(2);
	}
}
