/*
 * Bridges fetcher callbacks for one Radio247840 item. A result is passed with that item to
 * applyFetchResult, and an error may store its message in the activity's fetchMessage, where an
 * earlier message otherwise stays.
 */
package com.pritafen.chinesemusic;

/**
 * Forwards fetch results to the activity for the item given at construction.
 */
final class Radio247840_FetchListener implements Fetcher.FetchListener {
    final Radio247840 radio;
    final AudioItem item;

    Radio247840_FetchListener(Radio247840 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult fetchResult) {
        this.radio.applyFetchResult(this.item, fetchResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only status codes -3 and -1 record the message; all other codes are ignored.
        if (code == -3 || code == -1) {
            this.radio.fetchMessage = message;
        }
    }
}
