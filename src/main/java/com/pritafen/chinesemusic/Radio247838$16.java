package com.pritafen.chinesemusic;

final class Radio247838$16 implements PlaylistDataListener {
    final Radio247838 owner;
    final AudioItem item;

    Radio247838$16(Radio247838 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(PlaylistData playlistData)  {
        owner.removeDialog(3);
        Radio247838.access$5200(owner);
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
        Radio247838.access$5000(owner);
        owner.showTrackInfo = true;
        Radio247838.access$5400(owner);
        owner.showDialog(2);
    }
}
