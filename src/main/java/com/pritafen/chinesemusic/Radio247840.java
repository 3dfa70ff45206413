/*
 * Playlist screen for a further radio section on PlaylistActivity. Radio247840_PlaylistManager
 * supplies the playlist, load intent, action prefix and service class, and four string arrays
 * supply the tracks. The factory methods bind fetch, data, no-tags and error helpers to this
 * activity. Those helpers fill the fields below, and showTrackInfo passes them in a fixed order to
 * appendTrackInfo.
 */
package com.pritafen.chinesemusic;

import android.app.Service;
import android.content.Intent;

/**
 * Section Radio247840: its playlist comes from Radio247840_PlaylistManager;
 * a tap on a track plays it and shows its track info
 * (Radio247840_FetchListener, Radio247840_DataListener, Radio247840_NoTagsRunnable, Radio247840_ErrorRunnable).
 */
public class Radio247840 extends PlaylistActivity {

	// Set by the track-info helpers
	String fetchMessage;
	/**
	 * Written by the data listener and the no-tags runnable; infoSource receives the item's url,
	 * not its description.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoSource;
	/**
	 * Set to true by both helpers before the player dialog opens.
	 */
	boolean trackInfoShown;

	@Override
	int getSectionTitle() {
		return R.string.title_radio247840;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Radio247840_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Radio247840_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Radio247840_PlaylistManager.class;
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Radio247840_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Radio247840_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.radio247840_files, R.array.radio247840_titles,
				R.array.radio247840_descriptions, R.array.radio247840_track_types};
	}

	@Override
	Fetcher.FetchListener createFetchListener(AudioItem item) {
		return new Radio247840_FetchListener(this, item);
	}

	@Override
	PlaylistDataListener createDataListener(AudioItem item) {
		return new Radio247840_DataListener(this, item);
	}

	@Override
	Runnable createNoTagsRunnable(AudioItem item) {
		return new Radio247840_NoTagsRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable(AudioItem item) {
		return new Radio247840_ErrorRunnable(this);
	}

	@Override
	void showTrackInfo() {
		appendTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoSource);
	}
}
