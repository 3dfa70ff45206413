/*
 * Shows Radio247839 track info for an item without tag data, using only the item's title and
 * description.
 */
package com.pritafen.chinesemusic;

final class Radio247839_NoTagsRunnable implements Runnable {
  final Radio247839 activity;
  final AudioItem item;

  Radio247839_NoTagsRunnable(Radio247839 radio, AudioItem item) {
    super();
    activity = radio;
    this.item = item;
  }

  @Override
  final public void run() {
    // Fills the same fields as Radio247839_DataListener but empties all details. Only the item's title and
    // subtitle are kept, so nothing from an earlier item remains.
    activity.removeDialog(PlaylistActivity.DIALOG_LOADING);
    activity.clearTrackInfo();
    // Unlike in the data listener, progress is reset before the fields are set and shown.
    activity.resetProgress();
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoDetails = "";
    activity.infoExtra = "";
    activity.infoSubtitle = item.description;
    activity.showTrackInfo();
    // Set before showDialog, as in the data listener.
    activity.infoDialogRequested = true;
    activity.showDialog(PlaylistActivity.DIALOG_PLAYER);
  }
}
