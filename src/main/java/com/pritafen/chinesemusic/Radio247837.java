/*
 * Connects the playlist screen to Radio247837_PlaylistManager, whose load intent and prefix come
 * from loadIntent and getPrefix, and returns the four track-info helpers for a tapped track. The
 * fetch listener routes results to applyFetchResult or records an error message. The display
 * helpers fill the six fields, call showTrackInfo and open the player dialog, while the error
 * helper only toasts. Here the header shows the item's track type rather than its title.
 */
package com.pritafen.chinesemusic;

import android.app.Service;
import android.content.Intent;

/**
 * Section Radio247837: its playlist comes from Radio247837_PlaylistManager;
 * a tap on a track plays it and shows its track info
 * (Radio247837_FetchListener, Radio247837_DataListener, Radio247837_NoTagsRunnable, Radio247837_ErrorRunnable).
 */
public class Radio247837 extends PlaylistActivity {

	// Set by the track-info helpers
	String fetchErrorMessage;
	/**
	 * The data listener fills trackTypeText from the item's trackType, infoLine1 to infoLine3 from
	 * artist, album and genre, infoLine4 as empty, and descriptionText from the item.
	 * showTrackInfo hands them to appendTrackInfo in this order.
	 */
	String trackTypeText, infoLine1, infoLine2, infoLine3, infoLine4, descriptionText;
	/**
	 * Set true by the data listener after the info is shown; no shown code clears it.
	 */
	boolean trackInfoShown;

	@Override
	int getSectionTitle() {
		return R.string.title_radio247837;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Radio247837_PlaylistManager.loadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Radio247837_PlaylistManager.getPrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Radio247837_PlaylistManager.class;
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Radio247837_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Radio247837_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.radio247837_files, R.array.radio247837_titles,
				R.array.radio247837_descriptions, R.array.radio247837_track_types};
	}

	@Override
	Fetcher.FetchListener createFetchListener(AudioItem item) {
		return new Radio247837_FetchListener(this, item);
	}

	@Override
	PlaylistDataListener createDataListener(AudioItem item) {
		return new Radio247837_DataListener(this, item);
	}

	@Override
	Runnable createNoTagsRunnable(AudioItem item) {
		return new Radio247837_NoTagsRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable(AudioItem item) {
		return new Radio247837_ErrorRunnable(this);
	}

	@Override
	void showTrackInfo() {
		appendTrackInfo(trackTypeText, infoLine1, infoLine2, infoLine3, infoLine4, descriptionText);
	}
}
