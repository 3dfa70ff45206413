package com.pritafen.chinesemusic;

/**
 * Fills the track info fields for one item, then dismisses dialog 3 and shows dialog 2.
 */
final class Radio247836_DataListener
  implements PlaylistDataListener
{
  final Radio247836 radio;
  final AudioItem item;

  Radio247836_DataListener(Radio247836 paramRadio247836, AudioItem paramAudioItem)
  {
    this.radio = paramRadio247836;
    this.item = paramAudioItem;
  }

  @Override
  public final void onPlaylistData(PlaylistData paramPlaylistData)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    // Title and description always come from the item, whether or not playlist data arrived.
    this.radio.infoTitle = this.item.title;
    if (paramPlaylistData != null)
    {
      this.radio.infoArtist = paramPlaylistData.artist;
      this.radio.infoAlbum = paramPlaylistData.album;
      this.radio.infoGenre = paramPlaylistData.genre;
    }
    else
    {
      // Null data clears these fields, so values from a previously shown track do not appear.
      this.radio.infoArtist = "";
      this.radio.infoAlbum = "";
      this.radio.infoGenre = "";
    }
    this.radio.infoComment = "";
    this.radio.infoDescription = this.item.description;
    this.radio.showTrackInfo();
    // Set before dialog 2 is shown, and before resetProgress runs.
    this.radio.trackInfoLoaded = true;
    this.radio.resetProgress();
    this.radio.showDialog(2);
  }
}
