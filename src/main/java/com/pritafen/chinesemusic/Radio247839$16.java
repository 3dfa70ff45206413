package com.pritafen.chinesemusic;

final class Radio247839$16 implements PlaylistDataListener {
  final Radio247839 activity;
  final AudioItem item;

  Radio247839$16(Radio247839 radio247839, AudioItem paramAudioItem) {
    super();
    activity = radio247839;
    item = paramAudioItem;
  }

  @Override
  final public void onDataReceived(PlaylistData paramPlaylistData) {
    activity.removeDialog(3);
    Radio247839.access$5200(activity);
    activity.infoTitle = item.title;
    // On null data, artist, album and details are emptied so values from an earlier item are not
    // shown.
    if (paramPlaylistData != null) {
      activity.infoArtist = paramPlaylistData.artist;
      activity.infoAlbum = paramPlaylistData.album;
      activity.infoDetails = paramPlaylistData.details;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoDetails = "";
    }
    // Cleared on every path; only title and subtitle come from the item.
    activity.infoExtra = "";
    activity.infoSubtitle = item.subtitle;
    Radio247839.access$5000(activity);
    // Set before showDialog(2) is called.
    activity.infoDialogRequested = true;
    Radio247839.access$5400(activity);
    activity.showDialog(2);
  }
}
