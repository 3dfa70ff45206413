/*
 * Runs when track info cannot be fetched for a Radio247833 item; the track fields and
 * trackInfoLoaded keep their previous values.
 */
package com.pritafen.chinesemusic;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Radio247833_ErrorRunnable implements Runnable {
	final Radio247833 radio;
	
	Radio247833_ErrorRunnable(Radio247833 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
