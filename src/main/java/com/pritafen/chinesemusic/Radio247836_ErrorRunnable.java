/*
 * Runs when track info cannot be fetched for a Radio247836 item; the info fields and
 * trackInfoLoaded keep their previous values.
 */
package com.pritafen.chinesemusic;

import android.widget.Toast;

final class Radio247836_ErrorRunnable
  implements Runnable
{
  final Radio247836 radio;

  Radio247836_ErrorRunnable(Radio247836 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
    // Dialog 3 is dismissed first, so the toast appears without it.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
