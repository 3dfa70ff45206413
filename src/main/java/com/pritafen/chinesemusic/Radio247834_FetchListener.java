/*
 * Hands one fetch's outcome back to Radio247834 with the item it was started for; errors only
 * store a message in trackInfo state.
 */
package com.pritafen.chinesemusic;

final class Radio247834_FetchListener implements Fetcher.FetchListener {
	final Radio247834 radio;
	final AudioItem item;

	Radio247834_FetchListener(
			Radio247834 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(FetchResult fetchResult) {
		radio.applyFetchResult(item, fetchResult);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message on the activity; all others are ignored.
		if (code == -3
				|| code == -1) {
			radio.fetchErrorMessage = message;
		}
	}
}
