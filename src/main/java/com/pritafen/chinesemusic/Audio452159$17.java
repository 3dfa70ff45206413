package com.pritafen.chinesemusic;

final class Audio452159$17 implements InfoCallback {
	final Audio452159 audio;
	final AudioItem item;
	Audio452159$17(final Audio452159 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(final TrackInfo ti) {
		audio.removeDialog(3);
		Audio452159.access$5300(audio);

		audio.tagTitle = item.title;
		if (ti != null) {
			audio.tagArtist = ti.artist;
			audio.tagAlbum = ti.album;
			audio.tagGenre = ti.genre;
		} else {
			audio.tagArtist = "";
			audio.tagAlbum = "";
			audio.tagGenre = "";
		}
		audio.tagComment = "";
		audio.tagFileName = item.fileName;

		Audio452159.access$5100(audio);
		// Here savePending is set before access$5500 runs; the Runnable variant runs it first.
		audio.savePending = true;
		Audio452159.access$5500(audio);

		// Dialog 2 opens only after every tag field is filled.
		audio.showDialog(2);
	}
}
