/*
 * Connects the playlist screen to Radio247836_PlaylistManager and returns the four track-info
 * helpers for a tapped track. The fetch listener passes results to applyFetchResult or stores a
 * message in fetchMessage. The data and no-tags helpers fill the six info fields, call
 * showTrackInfo and open the player dialog, while the error helper only toasts. Title and
 * description always come from the playlist item, and only artist, album and genre from fetched
 * tags.
 */
package com.pritafen.chinesemusic;

import android.app.Service;
import android.content.Intent;

/**
 * Section Radio247836: its playlist comes from Radio247836_PlaylistManager;
 * a tap on a track plays it and shows its track info
 * (Radio247836_FetchListener, Radio247836_DataListener, Radio247836_NoTagsRunnable, Radio247836_ErrorRunnable).
 */
public class Radio247836 extends PlaylistActivity {

	// Set by the track-info helpers
	String fetchMessage;
	/**
	 * The helpers take infoTitle and infoDescription from the item and artist, album and genre
	 * from fetched tags or empty strings, and always write infoComment as empty. showTrackInfo
	 * passes the fields in this declared order.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	/**
	 * Set true by both display helpers before the player dialog opens; nothing shown resets it.
	 */
	boolean trackInfoLoaded;

	@Override
	int getSectionTitle() {
		return R.string.title_radio247836;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Radio247836_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Radio247836_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Radio247836_PlaylistManager.class;
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Radio247836_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Radio247836_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.radio247836_files, R.array.radio247836_titles,
				R.array.radio247836_descriptions, R.array.radio247836_track_types};
	}

	@Override
	Fetcher.FetchListener createFetchListener(AudioItem item) {
		return new Radio247836_FetchListener(this, item);
	}

	@Override
	PlaylistDataListener createDataListener(AudioItem item) {
		return new Radio247836_DataListener(this, item);
	}

	@Override
	Runnable createNoTagsRunnable(AudioItem item) {
		return new Radio247836_NoTagsRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable(AudioItem item) {
		return new Radio247836_ErrorRunnable(this);
	}

	@Override
	void showTrackInfo() {
		appendTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
	}
}
