/*
 * Relays the outcome of a track-info fetch for one audio item to the Radio247837 activity. A
 * result goes to the activity's applyFetchResult together with the item fixed at construction,
 * while an error can only update the activity's fetchErrorMessage field.
 */
package com.pritafen.chinesemusic;

/**
 * Listener that applies a track info fetch result to the activity and
 * remembers the error message when certain errors are reported.
 */
final class Radio247837_FetchListener implements
        Fetcher.FetchListener {
    /** The owning activity and its audio item */
    final Radio247837 radio;
    /**
     * Kept so the fetch result is applied to the same item this listener was created for.
     */
    final AudioItem radio_audio_item;

    Radio247837_FetchListener(final Radio247837 radio, final AudioItem radio_audio_item) {
        this.radio = radio;
        this.radio_audio_item = radio_audio_item;
    }

    @Override
    public final void onResult(FetchResult result) {
        // Apply the current title fetch result
        this.radio.applyFetchResult(this.radio_audio_item, result);
    }

    /**
     * Only error codes -3 and -1 record the message. Any other code leaves fetchErrorMessage
     * holding its earlier value.
     */
    @Override
    public final void onError(String message, int errorCode) {
        // Remember the message for these two error codes
        if ((errorCode == -3) ||
                (errorCode == -1)) {
            // Written straight into the activity's field, so the latest matching error replaces
            // any earlier one.
            radio.fetchErrorMessage = message;
        }
    }
}
