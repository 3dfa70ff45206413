package com.pritafen.chinesemusic;

final class Radio247840_DataListener implements PlaylistDataListener {
    final Radio247840 outer;
    final AudioItem item;

    Radio247840_DataListener(Radio247840 radio, AudioItem audioItemparam) {
        this.outer = radio;
        this.item = audioItemparam;
    }

    @Override
    public final void onPlaylistData(PlaylistData data) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.infoTitle = this.item.title;
        if (data != null) {
            this.outer.infoArtist = data.artist;
            this.outer.infoAlbum = data.album;
            this.outer.infoGenre = data.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoSource = this.item.url;
        this.outer.showTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.resetProgress();
        this.outer.showDialog(2);
    }
}
