package com.pritafen.chinesemusic;

/**
 * Forwards fetch results to the activity for the item given at construction.
 */
final class Radio247840_FetchListener implements Fetcher.FetchListener {
    final Radio247840 outer;
    final AudioItem item;

    Radio247840_FetchListener(Radio247840 radio, AudioItem audioItemparam) {
        this.outer = radio;
        this.item = audioItemparam;
    }

    @Override
    public final void onResult(FetchResult fetchResult) {
        this.outer.applyFetchResult(this.item, fetchResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Only status codes -3 and -1 record the message; all other codes are ignored.
        if (i == -3 || i == -1) {
            this.outer.fetchMessage = str;
        }
    }
}
