/*
 * Success path for a tapped Radio247836 item: it clears the old info, writes the item's title and
 * description around the fetched artist, album and genre, shows the result and opens the player
 * dialog.
 */
package com.pritafen.chinesemusic;

/**
 * Fills the track info fields for one item, then dismisses dialog 3 and shows dialog 2.
 */
final class Radio247836_DataListener
  implements PlaylistDataListener
{
  final Radio247836 radio;
  final AudioItem item;

  Radio247836_DataListener(Radio247836 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onPlaylistData(PlaylistData data)
  {
    this.radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
    // Runs before any field is assigned and before showTrackInfo, so the info shown after it is
    // this item's alone.
    this.radio.clearTrackInfo();
    // Title and description always come from the item, whether or not playlist data arrived.
    this.radio.infoTitle = this.item.title;
    if (data != null)
    {
      this.radio.infoArtist = data.artist;
      this.radio.infoAlbum = data.album;
      this.radio.infoGenre = data.genre;
    }
    else
    {
      // Null data clears these fields, so values from a previously shown track do not appear.
      this.radio.infoArtist = "";
      this.radio.infoAlbum = "";
      this.radio.infoGenre = "";
    }
    // Written as empty on both branches, so a comment from fetched data never reaches the display.
    this.radio.infoComment = "";
    this.radio.infoDescription = this.item.description;
    this.radio.showTrackInfo();
    // Set before dialog 2 is shown, and before resetProgress runs.
    this.radio.trackInfoLoaded = true;
    // Progress is reset after the info is shown, right before the player dialog opens.
    this.radio.resetProgress();
    this.radio.showDialog(PlaylistActivity.DIALOG_PLAYER);
  }
}
