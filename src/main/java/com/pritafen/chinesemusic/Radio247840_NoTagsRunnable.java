/*
 * Shows Radio247840 track info for an item without tag data. Title and url come from the item, the
 * other fields are blank, and progress is reset before the fields are filled.
 */
package com.pritafen.chinesemusic;

final class Radio247840_NoTagsRunnable implements Runnable {
    final Radio247840 radio;
    final AudioItem item;

    Radio247840_NoTagsRunnable(Radio247840 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(PlaylistActivity.DIALOG_LOADING);
        this.radio.clearTrackInfo();
        this.radio.resetProgress();
        this.radio.infoTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoGenre = "";
        this.radio.infoComment = "";
        this.radio.infoSource = this.item.url;
        this.radio.showTrackInfo();
        this.radio.trackInfoShown = true;
        this.radio.showDialog(PlaylistActivity.DIALOG_PLAYER);
    }
}
