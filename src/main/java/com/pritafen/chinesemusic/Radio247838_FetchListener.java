/*
 * Passes a fetch result for the item captured at construction to Radio247838.applyFetchResult;
 * errors can only set fetchErrorMessage.
 */
package com.pritafen.chinesemusic;

final class Radio247838_FetchListener implements Fetcher.FetchListener {
    final Radio247838 owner;
    final AudioItem item;

    Radio247838_FetchListener(Radio247838 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(FetchResult fetchResult) {
        owner.applyFetchResult(item, fetchResult);
    }

    // Error codes -3 and -1 keep the message
    @Override
    public final void onError(String message, int code)
    {
        // Any other code leaves the earlier message in place.
        if (code == -3 || code == -1)
            owner.fetchErrorMessage = message;
    }
}
