/*
 * Success path for a tapped Radio247837 item. It closes the loading dialog, clears the old info,
 * and writes a header from the item's track type. It then fills four lines (artist, album and
 * genre from the data or empty, then always empty) and a description from the item. Last, it shows
 * the info, marks it shown, resets progress and opens the player dialog.
 */
package com.pritafen.chinesemusic;

/**
 * This class defines a listener for fetched track data that
 * updates the displayed track information.
 *
 */
final class Radio247837_DataListener implements PlaylistDataListener {
    final Radio247837 radio;
    /**
     * Captured at construction; only its trackType and description are used, never its title or
     * URL.
     */
    final AudioItem radio_audio_item;

    Radio247837_DataListener (final Radio247837 radio, final AudioItem radio_audio_item) {
        this.radio = radio;
        this.radio_audio_item = radio_audio_item;
    }

    /**
     * Fields are set after clearTrackInfo and before showTrackInfo, so the screen shows the values
     * assigned here.
     */
    @Override
    public final void onPlaylistData(final PlaylistData playlistData) {

        // Remove the "Loading..." dialog (id 3)
        radio.removeDialog(PlaylistActivity.DIALOG_LOADING);

        // Update the display
        radio.clearTrackInfo();

        // Update the track type header
        radio.trackTypeText =
                radio_audio_item.trackType;

        // Update the line area of the display
        if (playlistData != null) {
            // A null result leaves the first three lines blank. Line four is always cleared.
            radio.infoLine1 =
                    playlistData.artist;
            radio.infoLine2 =
                    playlistData.album;
            radio.infoLine3 =
                    playlistData.genre;
        } else {
            radio.infoLine1 = "";
            radio.infoLine2 = "";
            radio.infoLine3 = "";
        }
        radio.infoLine4 =
                "";

        // Set the description
        radio.descriptionText =
                radio_audio_item.description;
        // Called after all six fields are assigned, so appendTrackInfo receives header, four lines
        // and description in that order.
        radio.showTrackInfo();

        // Set only after showTrackInfo has run with the new values.
        radio.trackInfoShown = true;

        // Reset the progress bar
        radio.resetProgress();

        // Revert to the track info screen (dialog id 2)
        radio.showDialog(PlaylistActivity.DIALOG_PLAYER);
    }
}
