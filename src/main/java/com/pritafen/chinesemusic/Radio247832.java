/*
 * Ties one section of the playlist screen to Radio247832_PlaylistManager and supplies the four
 * helpers used when a tapped track's info is fetched. The fetch listener passes each result, with
 * its item, to applyFetchResult or records an error message. The data listener and the no-tags
 * runnable write the six track fields, call showTrackInfo and open the player dialog, while the
 * error runnable only shows a toast. The track fields are shared state: the helpers must assign
 * them before calling showTrackInfo, which hands them on in a fixed order.
 */
package com.pritafen.chinesemusic;

import android.app.Service;
import android.content.Intent;

/**
 * Section Radio247832: its playlist comes from Radio247832_PlaylistManager;
 * a tap on a track plays it and shows its track info
 * (Radio247832_FetchListener, Radio247832_DataListener, Radio247832_NoTagsRunnable, Radio247832_ErrorRunnable).
 */
public class Radio247832 extends PlaylistActivity {

	// Set by the track-info helpers
	String fetchErrorMessage;
	/**
	 * The helpers fill title and URL from the tapped item and artist, album and genre from fetched
	 * data or empty strings; comment is always set to empty. showTrackInfo passes them to
	 * appendTrackInfo in this declared order.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl;
	/**
	 * Set true by both display helpers just before the player dialog opens; no shown code sets it
	 * back to false.
	 */
	boolean showingAudioPlayer;

	@Override
	int getSectionTitle() {
		return R.string.title_radio247832;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Radio247832_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Radio247832_PlaylistManager.getPrefsName();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Radio247832_PlaylistManager.class;
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Radio247832_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Radio247832_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.radio247832_files, R.array.radio247832_titles,
				R.array.radio247832_descriptions, R.array.radio247832_track_types};
	}

	@Override
	Fetcher.FetchListener createFetchListener(AudioItem item) {
		return new Radio247832_FetchListener(this, item);
	}

	@Override
	PlaylistDataListener createDataListener(AudioItem item) {
		return new Radio247832_DataListener(this, item);
	}

	@Override
	Runnable createNoTagsRunnable(AudioItem item) {
		return new Radio247832_NoTagsRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable(AudioItem item) {
		return new Radio247832_ErrorRunnable(this);
	}

	@Override
	void showTrackInfo() {
		appendTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
	}
}
