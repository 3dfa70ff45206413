/*
 * Connects the playlist screen to Radio247833_PlaylistManager and plugs in four track-info helpers
 * for a tapped track. The fetch listener passes results to applyFetchResult or stores an error
 * message. The data and no-tags helpers fill the six fields, call showTrackInfo and open the
 * player dialog, while the error helper only toasts. In this section, the item's own title and
 * description frame the fetched tag title, artist and album.
 */
package com.pritafen.chinesemusic;

import android.app.Service;
import android.content.Intent;

/**
 * Section Radio247833: its playlist comes from Radio247833_PlaylistManager;
 * a tap on a track plays it and shows its track info
 * (Radio247833_FetchListener, Radio247833_DataListener, Radio247833_NoTagsRunnable, Radio247833_ErrorRunnable).
 */
public class Radio247833 extends PlaylistActivity {

	// Set by the track-info helpers
	String fetchErrorMessage;
	/**
	 * itemTitle and itemDescription come from the playlist item, while trackTitle, trackArtist and
	 * trackAlbum come from fetched tags or are empty. The helpers always set trackComment to
	 * empty. showTrackInfo hands them on in this declared order.
	 */
	String itemTitle, trackTitle, trackArtist, trackAlbum, trackComment, itemDescription;
	/**
	 * Becomes true once a helper has filled the fields and shown them; no shown code resets it.
	 */
	boolean trackInfoLoaded;

	@Override
	int getSectionTitle() {
		return R.string.title_radio247833;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Radio247833_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Radio247833_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Radio247833_PlaylistManager.class;
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Radio247833_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Radio247833_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.radio247833_files, R.array.radio247833_titles,
				R.array.radio247833_descriptions, R.array.radio247833_track_types};
	}

	@Override
	Fetcher.FetchListener createFetchListener(AudioItem item) {
		return new Radio247833_FetchListener(this, item);
	}

	@Override
	PlaylistDataListener createDataListener(AudioItem item) {
		return new Radio247833_DataListener(this, item);
	}

	@Override
	Runnable createNoTagsRunnable(AudioItem item) {
		return new Radio247833_NoTagsRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable(AudioItem item) {
		return new Radio247833_ErrorRunnable(this);
	}

	@Override
	void showTrackInfo() {
		appendTrackInfo(itemTitle, trackTitle, trackArtist, trackAlbum, trackComment, itemDescription);
	}
}
