/*
 * Shows Radio247838 track info when no tags were read. It works like the data listener, but
 * progress is reset before the fields are filled, and only title and description come from the
 * item; artist, album, genre and comment are blank.
 */
package com.pritafen.chinesemusic;

final class Radio247838_NoTagsRunnable implements Runnable {
    final Radio247838 owner;
    final AudioItem item;

    Radio247838_NoTagsRunnable(Radio247838 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(PlaylistActivity.DIALOG_LOADING);
        owner.clearTrackInfo();
        owner.resetProgress();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.showTrackInfo();
        owner.trackInfoShown = true;
        owner.showDialog(PlaylistActivity.DIALOG_PLAYER);
    }
}
