/*
 * Playlist screen for another radio section, built like the others on PlaylistActivity.
 * Radio247839_PlaylistManager supplies the playlist, load intent, action prefix and service class,
 * and four string arrays supply files, titles, descriptions and track types. The factory methods
 * return fetch, data, no-tags and error helpers bound to this activity. Those helpers fill the
 * fields below, which showTrackInfo hands to appendTrackInfo.
 */
package com.pritafen.chinesemusic;

import android.app.Service;
import android.content.Intent;

/**
 * Section Radio247839: its playlist comes from Radio247839_PlaylistManager;
 * a tap on a track plays it and shows its track info
 * (Radio247839_FetchListener, Radio247839_DataListener, Radio247839_NoTagsRunnable, Radio247839_ErrorRunnable).
 */
public class Radio247839 extends PlaylistActivity {

	// Set by the track-info helpers
	String fetchMessage;
	/**
	 * Written by Radio247839_DataListener and Radio247839_NoTagsRunnable: infoDetails receives the
	 * genre and infoSubtitle the item's description, and showTrackInfo passes all six in this
	 * order.
	 */
	String infoTitle, infoArtist, infoAlbum, infoDetails, infoExtra, infoSubtitle;
	/**
	 * Set to true by both helpers just before the player dialog is requested.
	 */
	boolean infoDialogRequested;

	@Override
	int getSectionTitle() {
		return R.string.title_radio247839;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Radio247839_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Radio247839_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Radio247839_PlaylistManager.class;
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Radio247839_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Radio247839_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.radio247839_files, R.array.radio247839_titles,
				R.array.radio247839_descriptions, R.array.radio247839_track_types};
	}

	@Override
	Fetcher.FetchListener createFetchListener(AudioItem item) {
		return new Radio247839_FetchListener(this, item);
	}

	@Override
	PlaylistDataListener createDataListener(AudioItem item) {
		return new Radio247839_DataListener(this, item);
	}

	@Override
	Runnable createNoTagsRunnable(AudioItem item) {
		return new Radio247839_NoTagsRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable(AudioItem item) {
		return new Radio247839_ErrorRunnable(this);
	}

	@Override
	void showTrackInfo() {
		appendTrackInfo(infoTitle, infoArtist, infoAlbum, infoDetails, infoExtra, infoSubtitle);
	}
}
