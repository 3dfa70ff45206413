package com.pritafen.chinesemusic;

import android.widget.Toast;

final class Radio247839_ErrorRunnable implements Runnable {
  final Radio247839 activity;

  Radio247839_ErrorRunnable(Radio247839 radio247839) {
    super();
    activity = radio247839;
  }

  @Override
  final public void run() {
    activity.removeDialog(3);
    // Dialog 3 is removed first, so the toast with unable_to_get_track_info is shown without it.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
