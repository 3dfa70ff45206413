/*
 * Relays a fetch's outcome to Radio247833: a result goes to applyFetchResult together with the
 * bound item, and only selected error codes reach fetchErrorMessage.
 */
package com.pritafen.chinesemusic;

/**
 * Fetch listener bound to one radio and item; results are passed on to the radio together with
 * that item.
 */
final class Radio247833_FetchListener implements Fetcher.FetchListener {
	final Radio247833 radio;
	final AudioItem item;
	
	Radio247833_FetchListener(Radio247833 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(FetchResult fetchResult) {
		radio.applyFetchResult(item, fetchResult);
	}
	
	@Override
	public final void onError(String error, int errorCode) {
		// Only codes -3 and -1 record the message; all other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				// Case -3 falls through to this assignment with no break; no later case follows,
				// so nothing else runs.
				radio.fetchErrorMessage = error;
		}
	}
}
