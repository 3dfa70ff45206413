package com.pritafen.chinesemusic;

import android.widget.Toast;

final class Radio247840_ErrorRunnable implements Runnable {
    final Radio247840 outer;

    Radio247840_ErrorRunnable(Radio247840 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A toast duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
