/*
 * Connects the playlist screen to Radio247835_PlaylistManager. Its four factory methods return
 * TrackFetchListener, TrackInfoListener, ShowTrackInfoTask and TrackInfoErrorTask, each built on
 * this activity and, except for the error task, the tapped item. showTrackInfo passes the six
 * track fields to appendTrackInfo in declaration order. No shown code of this class writes those
 * fields or trackInfoError and trackInfoReady, so they must be set before showTrackInfo is called.
 */
package com.pritafen.chinesemusic;

import android.app.Service;
import android.content.Intent;

/**
 * Section Radio247835: its playlist comes from Radio247835_PlaylistManager;
 * a tap on a track plays it and shows its track info
 * (TrackFetchListener, TrackInfoListener, ShowTrackInfoTask, TrackInfoErrorTask).
 */
public class Radio247835 extends PlaylistActivity {

	// Set by the track-info helpers
	String trackInfoError;
	/**
	 * showTrackInfo hands these to appendTrackInfo in exactly this order. Reordering them here
	 * changes nothing, but reordering the call changes what is appended.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	/**
	 * Neither read nor written inside this class.
	 */
	boolean trackInfoReady;

	@Override
	int getSectionTitle() {
		return R.string.title_radio247835;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Radio247835_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Radio247835_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Radio247835_PlaylistManager.class;
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Radio247835_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Radio247835_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] getTrackArrays() {
		return new int[] {R.array.radio247835_files, R.array.radio247835_titles,
				R.array.radio247835_descriptions, R.array.radio247835_track_types};
	}

	@Override
	Fetcher.FetchListener createFetchListener(AudioItem item) {
		return new TrackFetchListener(this, item);
	}

	@Override
	PlaylistDataListener createDataListener(AudioItem item) {
		return new TrackInfoListener(this, item);
	}

	@Override
	Runnable createNoTagsRunnable(AudioItem item) {
		return new ShowTrackInfoTask(this, item);
	}

	@Override
	Runnable createErrorRunnable(AudioItem item) {
		return new TrackInfoErrorTask(this);
	}

	@Override
	void showTrackInfo() {
		appendTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
	}
}
