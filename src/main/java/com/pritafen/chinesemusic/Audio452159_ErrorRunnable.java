/*
 * When track info cannot be fetched, closes the loading dialog of Audio452159 and shows a long
 * toast; no field of the activity changes.
 */
package com.pritafen.chinesemusic;

import android.widget.Toast;

final class Audio452159_ErrorRunnable implements Runnable {
	final Audio452159 audio;
	Audio452159_ErrorRunnable(final Audio452159 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
