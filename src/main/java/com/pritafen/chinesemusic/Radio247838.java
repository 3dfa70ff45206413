/*
 * Playlist screen for one radio section that plugs section-specific pieces into PlaylistActivity.
 * The playlist, load intent, action prefix and service class all come from
 * Radio247838_PlaylistManager, and the track lists come from four string-array resources. The
 * factory methods hand PlaylistActivity helpers bound to this activity. Those helpers write the
 * info fields below, and showTrackInfo passes the fields in a fixed order to appendTrackInfo.
 */
package com.pritafen.chinesemusic;

import android.app.Service;
import android.content.Intent;

/**
 * Section Radio247838: its playlist comes from Radio247838_PlaylistManager;
 * a tap on a track plays it and shows its track info
 * (Radio247838_FetchListener, Radio247838_DataListener, Radio247838_NoTagsRunnable, Radio247838_ErrorRunnable).
 */
public class Radio247838 extends PlaylistActivity {

	// Set by the track-info helpers
	String fetchErrorMessage;
	/**
	 * Filled by the data listener or the no-tags runnable before showTrackInfo; the argument order
	 * there decides which appendTrackInfo parameter each field fills.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	boolean trackInfoShown;

	@Override
	int getSectionTitle() {
		return R.string.title_radio247838;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Radio247838_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Radio247838_PlaylistManager.getPackagePrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Radio247838_PlaylistManager.class;
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Radio247838_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Radio247838_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.radio247838_files, R.array.radio247838_titles,
				R.array.radio247838_descriptions, R.array.radio247838_track_types};
	}

	@Override
	Fetcher.FetchListener createFetchListener(AudioItem item) {
		return new Radio247838_FetchListener(this, item);
	}

	@Override
	PlaylistDataListener createDataListener(AudioItem item) {
		return new Radio247838_DataListener(this, item);
	}

	@Override
	Runnable createNoTagsRunnable(AudioItem item) {
		return new Radio247838_NoTagsRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable(AudioItem item) {
		// Only the activity is passed; the error runnable uses no item data.
		return new Radio247838_ErrorRunnable(this);
	}

	@Override
	void showTrackInfo() {
		appendTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
	}
}
