/*
 * Success path for one tapped Radio247832 item. It closes the loading dialog, clears the old info,
 * takes title and URL from the item and artist, album and genre from the data, shows the info and
 * opens the player dialog.
 */
package com.pritafen.chinesemusic;

/**
 * Shows the audio player once the track data of an audio item is available.
 */
final class Radio247832_DataListener implements PlaylistDataListener {

    final Radio247832 activity;
    /**
     * Captured when the listener is created, so the title and URL belong to the tapped item even
     * though the data arrives later.
     */
    final AudioItem item;

    Radio247832_DataListener(Radio247832 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPlaylistData(PlaylistData data) {
        // Dialog 3 is removed before the player dialog is shown.
        activity.removeDialog(PlaylistActivity.DIALOG_LOADING);
        // Runs before any field is written and before showTrackInfo, so the info appended below
        // follows the clear.
        activity.clearTrackInfo();
        // set current service-bound track state from data
        activity.trackTitle = item.title;
        // Without data, the fields are set to empty strings so values from the previous track are
        // not shown.
        if (data != null) {
            activity.trackArtist = data.artist;
            activity.trackAlbum = data.album;
            activity.trackGenre = data.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        // The comment is always cleared, whether or not data arrived.
        activity.trackComment = "";
        activity.trackUrl = item.url;
        activity.showTrackInfo();
        // Every track field is assigned before dialog 2 is shown.
        activity.showingAudioPlayer = true;
        // Unlike the no-tags runnable, progress is reset only after the info is shown, just before
        // the player dialog opens.
        activity.resetProgress();
        activity.showDialog(PlaylistActivity.DIALOG_PLAYER);
    }
}
