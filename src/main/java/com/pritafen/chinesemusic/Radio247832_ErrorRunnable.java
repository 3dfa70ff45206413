/*
 * Failure path for a track-info fetch: it closes the loading dialog and shows a long toast,
 * leaving every track field and showingAudioPlayer as they were.
 */
package com.pritafen.chinesemusic;

import android.widget.Toast;

final class Radio247832_ErrorRunnable implements Runnable {

    final Radio247832 activity;

    Radio247832_ErrorRunnable(Radio247832 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the message is shown.
        activity.removeDialog(PlaylistActivity.DIALOG_LOADING);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
