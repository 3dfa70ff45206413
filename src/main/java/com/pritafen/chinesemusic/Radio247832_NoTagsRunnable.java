/*
 * Fallback for a fetched track with no tags: it opens the player dialog for the item, showing only
 * the item's title and URL.
 */
package com.pritafen.chinesemusic;

/**
 * Shows the audio player for an audio item without track data.
 */
final class Radio247832_NoTagsRunnable implements Runnable {

    final Radio247832 activity;
    final AudioItem item;

    Radio247832_NoTagsRunnable(Radio247832 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as the data path, with every field besides title and URL left empty.
        activity.removeDialog(PlaylistActivity.DIALOG_LOADING);
        activity.clearTrackInfo();
        // Progress is reset here, before the fields are written, whereas the data listener resets
        // it after showTrackInfo; both paths end with the player dialog open.
        activity.resetProgress();
        // set current service-bound track state without data
        activity.trackTitle = item.title;
        // Cleared so nothing from the previous track carries over.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackUrl = item.url;
        activity.showTrackInfo();
        // Set after showTrackInfo and before the dialog opens, the same order the data listener
        // uses.
        activity.showingAudioPlayer = true;
        activity.showDialog(PlaylistActivity.DIALOG_PLAYER);
    }
}
