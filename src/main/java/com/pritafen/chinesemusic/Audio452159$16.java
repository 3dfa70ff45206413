package com.pritafen.chinesemusic;

/**
 * Callback for one download of the given item. Results go to access$3300; only some errors are
 * recorded.
 */
final class Audio452159$16 implements Downloader.DownloadCallback {
	final Audio452159 audio;
	final AudioItem item;
	Audio452159$16(final Audio452159 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		Audio452159.access$3300(audio, item, result);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// Only error codes -3 and -1 store the message in downloadError. Every other code is
		// ignored.
		if ((errorCode == -3) || (errorCode == -1)) audio.downloadError = message;
	}
}
