/*
 * Passes one item's fetch outcome to the activity; a result goes to applyFetchResult along with
 * the item it was fetched for.
 */
package com.pritafen.chinesemusic;

final class TrackFetchListener implements Fetcher.FetchListener {
	final Radio247835 radio;
	final AudioItem item;
	TrackFetchListener(Radio247835 radioActivity, AudioItem ai) {
		radio=radioActivity;
		item=ai;
	}
	@Override
	public final void onResult(FetchResult result) {
		radio.applyFetchResult(item,result);
	}
	@Override
	public final void onError(String response, int errorState) {
		// Any other error state leaves trackInfoError unchanged.
		if (errorState==-3 || errorState==-1) {
			radio.trackInfoError=response;
		}
	}
}
