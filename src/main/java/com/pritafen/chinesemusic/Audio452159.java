/*
 * Fills in the hooks of PlaylistActivity for one section by handing playlist loading, the action
 * prefix, the manager service class and the loaded playlist to static members of
 * Audio452159_PlaylistManager. Each tapped item gets fresh Audio452159 helpers. The data and
 * no-tags helpers write the tag fields below and set trackInfoShown, the fetch helper writes
 * fetchErrorMessage, and showTrackInfo passes the tag fields to appendTrackInfo.
 */
package com.pritafen.chinesemusic;

import android.app.Service;
import android.content.Intent;

/**
 * Section Audio452159: its playlist comes from Audio452159_PlaylistManager;
 * a tap on a track plays it and shows its track info
 * (Audio452159_FetchListener, Audio452159_DataListener, Audio452159_NoTagsRunnable, Audio452159_ErrorRunnable).
 * Its tracks can be downloaded through AudioCacheService.
 */
public class Audio452159 extends PlaylistActivity {

	// Set by the track-info helpers
	String fetchErrorMessage;
	/**
	 * Artist, album and genre come from PlaylistData or are empty, tagComment is always empty, and
	 * tagFileName holds the item's url rather than a file name.
	 */
	String tagTitle, tagArtist, tagAlbum, tagGenre, tagComment, tagFileName;
	boolean trackInfoShown;

	@Override
	int getSectionTitle() {
		return R.string.title_audio452159;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio452159_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Audio452159_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Audio452159_PlaylistManager.class;
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Audio452159_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Audio452159_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.audio452159_files, R.array.audio452159_titles,
				R.array.audio452159_descriptions, R.array.audio452159_track_types};
	}

	@Override
	boolean hasCache() {
		return true;
	}

	@Override
	Fetcher.FetchListener createFetchListener(AudioItem item) {
		return new Audio452159_FetchListener(this, item);
	}

	@Override
	PlaylistDataListener createDataListener(AudioItem item) {
		return new Audio452159_DataListener(this, item);
	}

	@Override
	Runnable createNoTagsRunnable(AudioItem item) {
		return new Audio452159_NoTagsRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable(AudioItem item) {
		// Only the activity is passed on, because the error helper just closes the loading dialog
		// and shows a toast.
		return new Audio452159_ErrorRunnable(this);
	}

	@Override
	void showTrackInfo() {
		appendTrackInfo(tagTitle, tagArtist, tagAlbum, tagGenre, tagComment, tagFileName);
	}
}
