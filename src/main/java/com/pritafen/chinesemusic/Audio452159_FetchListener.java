/*
 * Hands one fetch outcome back to Audio452159. A result goes on together with the item this
 * listener was made for, and an error may leave its message in the activity's fetchErrorMessage.
 */
package com.pritafen.chinesemusic;

/**
 * Callback for one fetch of the given item. Results go to applyFetchResult; only some errors are
 * recorded.
 */
final class Audio452159_FetchListener implements Fetcher.FetchListener {
	final Audio452159 audio;
	final AudioItem item;
	Audio452159_FetchListener(final Audio452159 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final FetchResult result) {
		audio.applyFetchResult(item, result);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// Only error codes -3 and -1 store the message in fetchErrorMessage. Every other code is
		// ignored.
		if ((errorCode == -3) || (errorCode == -1)) audio.fetchErrorMessage = message;
	}
}
