/*
 * Runnable the Radio247837 activity runs when reading track info failed. It only takes down the
 * loading dialog and reports the failure in a long toast, and leaves the track-info dialog closed.
 */
package com.pritafen.chinesemusic;

import android.widget.Toast;

/**
 * This class handles the case where the track information could
 * not be read at runtime.
 *
 */
final class Radio247837_ErrorRunnable implements Runnable {
    /**
     * The activity whose loading dialog is removed; it also serves as the toast's context.
     */
    final Radio247837 radio;

    Radio247837_ErrorRunnable (final Radio247837 radio) {
        this.radio = radio;
    }

    /**
     * Unlike the other handlers, this one removes the loading dialog without showing the
     * track-info dialog again.
     */
    @Override
    public final void run() {

        // Remove the "Loading..." dialog (id 3)
        radio.removeDialog(PlaylistActivity.DIALOG_LOADING);

        // Display an error to the user
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
};
