package com.pritafen.chinesemusic;

final class Radio247840_NoTagsRunnable implements Runnable {
    final Radio247840 outer;
    final AudioItem item;

    Radio247840_NoTagsRunnable(Radio247840 radio, AudioItem audioItemparam) {
        this.outer = radio;
        this.item = audioItemparam;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.resetProgress();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoSource = this.item.url;
        this.outer.showTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
