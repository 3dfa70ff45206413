/*
 * Fills the Radio247839 track-info fields for one item once playlist data arrives, then opens the
 * player dialog. The order is fixed: the loading dialog goes first, clearTrackInfo runs before any
 * field is written, and showTrackInfo reads the fields only after all six are set. Progress is
 * reset after the info is shown.
 */
package com.pritafen.chinesemusic;

final class Radio247839_DataListener implements PlaylistDataListener {
  final Radio247839 activity;
  final AudioItem item;

  Radio247839_DataListener(Radio247839 radio, AudioItem item) {
    super();
    activity = radio;
    this.item = item;
  }

  @Override
  final public void onPlaylistData(PlaylistData data) {
    activity.removeDialog(PlaylistActivity.DIALOG_LOADING);
    activity.clearTrackInfo();
    activity.infoTitle = item.title;
    // On null data, artist, album and details are emptied so values from an earlier item are not
    // shown.
    if (data != null) {
      activity.infoArtist = data.artist;
      activity.infoAlbum = data.album;
      // The genre from the data is stored in infoDetails.
      activity.infoDetails = data.genre;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoDetails = "";
    }
    // Cleared on every path; only title and subtitle come from the item.
    activity.infoExtra = "";
    activity.infoSubtitle = item.description;
    activity.showTrackInfo();
    // Set before showDialog(PlaylistActivity.DIALOG_PLAYER) is called.
    activity.infoDialogRequested = true;
    activity.resetProgress();
    activity.showDialog(PlaylistActivity.DIALOG_PLAYER);
  }
}
