/*
 * Runnable for a failed track-info read on Radio247838: it removes the loading dialog, then shows
 * a long toast with the failure message.
 */
package com.pritafen.chinesemusic;

import android.widget.Toast;

final class Radio247838_ErrorRunnable implements Runnable {
    final Radio247838 owner;

    Radio247838_ErrorRunnable(Radio247838 radio) {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(PlaylistActivity.DIALOG_LOADING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
