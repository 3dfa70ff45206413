/*
 * Runnable for a failed Radio247840 track-info read: it drops the loading dialog, then shows a
 * long failure toast.
 */
package com.pritafen.chinesemusic;

import android.widget.Toast;

final class Radio247840_ErrorRunnable implements Runnable {
    final Radio247840 radio;

    Radio247840_ErrorRunnable(Radio247840 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
