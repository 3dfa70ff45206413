/*
 * Applies playlist data to the Radio247835 track fields and opens the player dialog only after
 * showTrackInfo has read them.
 */
package com.pritafen.chinesemusic;

/**
 * Fills the track fields from data, leaving them blank when data is null, then marks the info
 * ready before showing dialog 2.
 */
final class TrackInfoListener implements PlaylistDataListener {
	final Radio247835 radio;
	final AudioItem item;
	TrackInfoListener(Radio247835 radioActivity, AudioItem ai) {
		radio=radioActivity;
		item=ai;
	}
	@Override
	public final void onPlaylistData(PlaylistData data) {
		radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		radio.clearTrackInfo();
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
		// Title and description always come from the item, and the comment is always emptied.
		radio.trackComment="";
		radio.trackDescription=item.description;
		radio.showTrackInfo();
		radio.trackInfoReady=true;
		radio.resetProgress();
		radio.showDialog(PlaylistActivity.DIALOG_PLAYER);
	}
}
