/*
 * Failure path for a Radio247834 track-info fetch: it removes the loading dialog and shows a long
 * toast instead of the player dialog.
 */
package com.pritafen.chinesemusic;

import android.widget.Toast;

final class Radio247834_ErrorRunnable implements Runnable {
	final Radio247834 radio;

	Radio247834_ErrorRunnable(Radio247834 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Track info fields and the ready flag stay as they were.
		radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
