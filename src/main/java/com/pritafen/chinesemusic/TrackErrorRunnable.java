/*
 * Removes the loading dialog on audio and shows a long toast saying track information could not be
 * fetched.
 */
package com.pritafen.chinesemusic;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
	final Audio452152 audio;
	
	TrackErrorRunnable(final Audio452152 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
