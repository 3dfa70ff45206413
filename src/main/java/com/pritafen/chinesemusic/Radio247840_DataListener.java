/*
 * Applies playlist data for one item to the Radio247840 info fields, then shows them, marks them
 * shown, resets progress and opens the player dialog.
 */
package com.pritafen.chinesemusic;

final class Radio247840_DataListener implements PlaylistDataListener {
    final Radio247840 radio;
    final AudioItem item;

    Radio247840_DataListener(Radio247840 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onPlaylistData(PlaylistData data) {
        this.radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
        this.radio.clearTrackInfo();
        this.radio.infoTitle = this.item.title;
        if (data != null) {
            this.radio.infoArtist = data.artist;
            this.radio.infoAlbum = data.album;
            this.radio.infoGenre = data.genre;
        } else {
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoGenre = "";
        }
        this.radio.infoComment = "";
        // In this section the last field takes the item's url rather than its description.
        this.radio.infoSource = this.item.url;
        this.radio.showTrackInfo();
        this.radio.trackInfoShown = true;
        this.radio.resetProgress();
        this.radio.showDialog(PlaylistActivity.DIALOG_PLAYER);
    }
}
