/*
 * Connects the playlist screen to Radio247834_PlaylistManager, whose load intent and prefix come
 * from buildLoadIntent and getPrefix, and returns the four track-info helpers for a tapped track.
 * The fetch listener routes results to applyFetchResult or records an error message. The data and
 * no-tags helpers write the six fields, call showTrackInfo and open the player dialog, while the
 * error helper only toasts. Here the item's title becomes a name line kept apart from the fetched
 * tag title.
 */
package com.pritafen.chinesemusic;

import android.app.Service;
import android.content.Intent;

/**
 * Section Radio247834: its playlist comes from Radio247834_PlaylistManager;
 * a tap on a track plays it and shows its track info
 * (Radio247834_FetchListener, Radio247834_DataListener, Radio247834_NoTagsRunnable, Radio247834_ErrorRunnable).
 */
public class Radio247834 extends PlaylistActivity {

	// Set by the track-info helpers
	String fetchErrorMessage;
	/**
	 * trackInfoName and trackInfoUrl come from the item, title, artist and album from fetched tags
	 * or are empty, and the helpers always set the comment to empty. showTrackInfo passes them in
	 * this declared order.
	 */
	String trackInfoName, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoComment, trackInfoUrl;
	/**
	 * Set true by both display helpers before the player dialog opens; no shown code clears it.
	 */
	boolean trackInfoReady;

	@Override
	int getSectionTitle() {
		return R.string.title_radio247834;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Radio247834_PlaylistManager.buildLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Radio247834_PlaylistManager.getPrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Radio247834_PlaylistManager.class;
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Radio247834_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Radio247834_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.radio247834_files, R.array.radio247834_titles,
				R.array.radio247834_descriptions, R.array.radio247834_track_types};
	}

	@Override
	Fetcher.FetchListener createFetchListener(AudioItem item) {
		return new Radio247834_FetchListener(this, item);
	}

	@Override
	PlaylistDataListener createDataListener(AudioItem item) {
		return new Radio247834_DataListener(this, item);
	}

	@Override
	Runnable createNoTagsRunnable(AudioItem item) {
		return new Radio247834_NoTagsRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable(AudioItem item) {
		return new Radio247834_ErrorRunnable(this);
	}

	@Override
	void showTrackInfo() {
		appendTrackInfo(trackInfoName, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoComment, trackInfoUrl);
	}
}
