/*
 * Runnable that shows the Radio247837 track-info dialog when no tag data is available. It removes
 * the loading dialog, clears the display and refills the activity's fields from the audio item
 * alone, then opens the player dialog. All fields must be set before showTrackInfo reads them, and
 * trackInfoShown is set before showDialog is called.
 */
package com.pritafen.chinesemusic;

/**
 * This class shows the track info screen without fetched track data,
 * using only the values of the audio item.
 *
 */
final class Radio247837_NoTagsRunnable implements Runnable {
    final Radio247837 radio;
    final AudioItem radio_audio_item;

    Radio247837_NoTagsRunnable (final Radio247837 radio, final AudioItem radio_audio_item) {
        this.radio = radio;
        this.radio_audio_item = radio_audio_item;
    }

    /**
     * The same screen as the data listener shows, built only from the audio item. Here the
     * progress bar is reset before the display is shown.
     */
    @Override
    public final void run() {

        // Remove the "Loading..." dialog (id 3)
        radio.removeDialog(PlaylistActivity.DIALOG_LOADING);

        // Update the display
        radio.clearTrackInfo();
        radio.resetProgress();
        radio.trackTypeText =
                radio_audio_item.trackType;
        // All four info lines are blanked because there is no fetched data to fill them.
        radio.infoLine1 = "";
        radio.infoLine2 = "";
        radio.infoLine3 = "";
        radio.infoLine4 = "";
        radio.descriptionText =
                radio_audio_item.description;
        // Reads the fields assigned just above, so it must stay after them.
        radio.showTrackInfo();

        radio.trackInfoShown = true;

        // Revert to the track info screen (dialog id 2)
        radio.showDialog(PlaylistActivity.DIALOG_PLAYER);
    }
}
