/*
 * When run, removes the loading dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.pritafen.chinesemusic;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Radio247835 radio;
	TrackInfoErrorTask(Radio247835 radioActivity) {
		radio=radioActivity;
	}
	@Override
	public final void run() {
		radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
		Toast.makeText(radio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
