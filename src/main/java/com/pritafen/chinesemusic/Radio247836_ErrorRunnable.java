package com.pritafen.chinesemusic;

import android.widget.Toast;

final class Radio247836_ErrorRunnable
  implements Runnable
{
  final Radio247836 radio;

  Radio247836_ErrorRunnable(Radio247836 paramRadio247836)
  {
    this.radio = paramRadio247836;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first, so the toast appears without it.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
