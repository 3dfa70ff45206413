package com.pritafen.chinesemusic;

final class Radio247839_DataListener implements PlaylistDataListener {
  final Radio247839 activity;
  final AudioItem item;

  Radio247839_DataListener(Radio247839 radio247839, AudioItem paramAudioItem) {
    super();
    activity = radio247839;
    item = paramAudioItem;
  }

  @Override
  final public void onPlaylistData(PlaylistData paramPlaylistData) {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.infoTitle = item.title;
    // On null data, artist, album and details are emptied so values from an earlier item are not
    // shown.
    if (paramPlaylistData != null) {
      activity.infoArtist = paramPlaylistData.artist;
      activity.infoAlbum = paramPlaylistData.album;
      activity.infoDetails = paramPlaylistData.genre;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoDetails = "";
    }
    // Cleared on every path; only title and subtitle come from the item.
    activity.infoExtra = "";
    activity.infoSubtitle = item.description;
    activity.showTrackInfo();
    // Set before showDialog(2) is called.
    activity.infoDialogRequested = true;
    activity.resetProgress();
    activity.showDialog(2);
  }
}
