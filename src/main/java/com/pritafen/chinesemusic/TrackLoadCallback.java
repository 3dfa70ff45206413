/*
 * Forwards a fetch result for one item to applyFetchResult on audio. An error only stores its text
 * in fetchErrorMessage, and only for status -3 or -1, so other codes leave it unchanged.
 */
package com.pritafen.chinesemusic;

/**
 * 
 * Receives the result of a track fetch.
 * 
 *
 */
final class TrackLoadCallback implements Fetcher.FetchListener {
	
	final Audio452152 audio;
	final AudioItem item;
	
	TrackLoadCallback(final Audio452152 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final FetchResult result) {
		audio.applyFetchResult(item, result);
	}
	
	@Override
	public final void onError(final String text, final int status) {
		if (status == -3 || status == -1) {
			audio.fetchErrorMessage = text;
		}
	}
}
