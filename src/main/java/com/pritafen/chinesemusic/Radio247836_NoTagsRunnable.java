/*
 * Fallback that opens the player dialog for a Radio247836 item whose fetched track has no tags.
 */
package com.pritafen.chinesemusic;

/**
 * Shows the item's title and description with every other field empty.
 */
final class Radio247836_NoTagsRunnable
  implements Runnable
{
  final Radio247836 radio;
  final AudioItem item;

  Radio247836_NoTagsRunnable(Radio247836 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
    this.radio.clearTrackInfo();
    // Unlike the data listener, this calls resetProgress before the fields are filled and before
    // trackInfoLoaded is true.
    this.radio.resetProgress();
    this.radio.infoTitle = this.item.title;
    this.radio.infoArtist = "";
    this.radio.infoAlbum = "";
    this.radio.infoGenre = "";
    this.radio.infoComment = "";
    this.radio.infoDescription = this.item.description;
    this.radio.showTrackInfo();
    // Set after showTrackInfo and before the dialog opens, as in the data listener.
    this.radio.trackInfoLoaded = true;
    this.radio.showDialog(PlaylistActivity.DIALOG_PLAYER);
  }
}
