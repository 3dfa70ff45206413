/*
 * Applies playlist data for one item to the Radio247838 display, then shows the info, marks it
 * shown, resets progress and opens the player dialog.
 */
package com.pritafen.chinesemusic;

final class Radio247838_DataListener implements PlaylistDataListener {
    final Radio247838 owner;
    final AudioItem item;

    Radio247838_DataListener(Radio247838 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onPlaylistData(PlaylistData playlistData)  {
        owner.removeDialog(PlaylistActivity.DIALOG_LOADING);
        owner.clearTrackInfo();
        owner.infoTitle = item.title;
        if (playlistData != null) {
            owner.infoArtist = playlistData.artist;
            owner.infoAlbum = playlistData.album;
            owner.infoGenre = playlistData.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.showTrackInfo();
        owner.trackInfoShown = true;
        owner.resetProgress();
        owner.showDialog(PlaylistActivity.DIALOG_PLAYER);
    }
}
