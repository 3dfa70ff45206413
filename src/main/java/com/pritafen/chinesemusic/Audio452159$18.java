package com.pritafen.chinesemusic;

final class Audio452159$18 implements Runnable {
	final Audio452159 audio;
	final AudioItem item;
	Audio452159$18(final Audio452159 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio452159.access$5300(audio);

		// Runs before the tags are set, unlike the InfoCallback path.
		Audio452159.access$5500(audio);

		audio.tagTitle = item.title;
		audio.tagArtist = "";
		audio.tagAlbum = "";
		audio.tagGenre = "";
		audio.tagComment = "";
		audio.tagFileName = item.fileName;

		Audio452159.access$5100(audio);
		audio.savePending = true;
		audio.showDialog(2);
	}
}
