/*
 * Binds the generic playlist screen to one section by returning its title resource, its playlist
 * manager service class, that manager's static playlist getter and setter, and the resources
 * describing its tracks. Unlike the other sections, it overrides none of the track-info factories
 * or showTrackInfo, so a tap uses whatever PlaylistActivity itself provides.
 */
package com.pritafen.chinesemusic;

import android.app.Service;
import android.content.Intent;

/**
 * Section Radio247831: its playlist comes from Radio247831_PlaylistManager;
 * a tap on a track plays it.
 */
public class Radio247831 extends PlaylistActivity {

	@Override
	int getSectionTitle() {
		return R.string.title_radio247831;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Radio247831_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Radio247831_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<? extends Service> getManagerClass() {
		return Radio247831_PlaylistManager.class;
	}

	@Override
	Playlist getLoadedPlaylist() {
		return Radio247831_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setLoadedPlaylist(Playlist playlist) {
		Radio247831_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	int[] getTrackArrays() {
		// The four array resources come in the order files, titles, descriptions, track types, the
		// same order every section returns.
		return new int[] {R.array.radio247831_files, R.array.radio247831_titles,
				R.array.radio247831_descriptions, R.array.radio247831_track_types};
	}
}
