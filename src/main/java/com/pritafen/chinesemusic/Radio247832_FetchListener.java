/*
 * Carries one fetch's outcome back to the Radio247832 activity. A result is tagged with the item
 * the fetch was started for, so applyFetchResult knows which track it belongs to. An error only
 * leaves a message in fetchErrorMessage.
 */
package com.pritafen.chinesemusic;

/**
 * Listener for a fetch started for an audio item.
 */
final class Radio247832_FetchListener implements Fetcher.FetchListener {

    final Radio247832 activity;
    final AudioItem item;

    Radio247832_FetchListener(Radio247832 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult playlistDataResult) {
        // Passes the fetched result and this item on to the activity.
        activity.applyFetchResult(item, playlistDataResult);
    }

    @Override
    public final void onError(String message, int retCode) {
        // Only these two codes keep the message on the activity; other codes are ignored here.
        if (retCode == -3 || retCode == -1) {
            activity.fetchErrorMessage = message;
        }
    }
}
