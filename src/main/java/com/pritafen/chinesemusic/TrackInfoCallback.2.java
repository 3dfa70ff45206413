package com.pritafen.chinesemusic;

/**
 * Fills the track fields from data, leaving them blank when data is null, then marks the info
 * ready before showing dialog 2.
 */
final class TrackInfoCallback implements PlaylistDataListener {
	final Radio247835 radio;
	final AudioItem item;
	TrackInfoCallback(Radio247835 radioActivity, AudioItem ai) {
		radio=radioActivity;
		item=ai;
	}
	@Override
	public final void onResult(PlaylistData data) {
		radio.removeDialog(3);
		radio.clearTrackInfoString();
		radio.trackTitle=item.title;
		if (data!=null) {
			radio.trackArtist=data.artist;
			radio.trackAlbum=data.album;
			radio.trackGenre=data.genre;
		} else {
			radio.trackArtist="";
			radio.trackAlbum="";
			radio.trackGenre="";
		}
		radio.trackComment="";
		radio.trackDescription=item.description;
		radio.appendToTrackInfoString();
		radio.trackInfoReady=true;
		radio.updateTrackInfoString();
		radio.showDialog(2);
	}
}
