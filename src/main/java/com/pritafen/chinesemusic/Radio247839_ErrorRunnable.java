/*
 * Runnable for a failed track-info read on Radio247839; it neither touches the info fields nor
 * reopens the player dialog.
 */
package com.pritafen.chinesemusic;

import android.widget.Toast;

final class Radio247839_ErrorRunnable implements Runnable {
  final Radio247839 activity;

  Radio247839_ErrorRunnable(Radio247839 radio) {
    super();
    activity = radio;
  }

  @Override
  final public void run() {
    activity.removeDialog(PlaylistActivity.DIALOG_LOADING);
    // Dialog 3 is removed first, so the toast with unable_to_get_track_info is shown without it.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
