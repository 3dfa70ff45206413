/*
 * Fills in the hooks of PlaylistActivity for one section. Playlist loading, the action prefix, the
 * manager service class and the loaded playlist all go to static members of
 * Audio452152_PlaylistManager. Track fetches, tag data, missing tags and errors each get a new
 * helper that is bound to this activity and, except for errors, to the tapped item. showTrackInfo
 * passes the package-visible fields below to appendTrackInfo.
 */
package com.pritafen.chinesemusic;

import android.app.Service;
import android.content.Intent;

/**
 * Section Audio452152: its playlist comes from Audio452152_PlaylistManager;
 * a tap on a track plays it and shows its track info
 * (TrackLoadCallback, TrackInfoCallback, TrackFallbackRunnable, TrackErrorRunnable).
 * Its tracks can be downloaded through AudioCacheService.
 */
public class Audio452152 extends PlaylistActivity {

	// Set by the track-info helpers
	String fetchErrorMessage;
	/**
	 * showTrackInfo passes these six to appendTrackInfo in this order, so trackDescription fills
	 * its last slot.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	boolean trackInfoReady;

	@Override
	int getSectionTitle() {
		return R.string.title_audio452152;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio452152_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Audio452152_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Audio452152_PlaylistManager.class;
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Audio452152_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Audio452152_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] getTrackArrays() {
		// Four array resources in the order files, titles, descriptions, track types, which is the
		// order in which AudioItem's constructor takes url, title, description and track type.
		return new int[] {R.array.audio452152_files, R.array.audio452152_titles,
				R.array.audio452152_descriptions, R.array.audio452152_track_types};
	}

	@Override
	boolean hasCache() {
		return true;
	}

	@Override
	Fetcher.FetchListener createFetchListener(AudioItem item) {
		return new TrackLoadCallback(this, item);
	}

	@Override
	PlaylistDataListener createDataListener(AudioItem item) {
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoTagsRunnable(AudioItem item) {
		return new TrackFallbackRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable(AudioItem item) {
		// The item is not passed on; the error helper gets only the activity.
		return new TrackErrorRunnable(this);
	}

	@Override
	void showTrackInfo() {
		appendTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
	}
}
