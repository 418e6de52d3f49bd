package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Fallback that shows dialog 2 with only the item's title and description, leaving the other
 * fields empty.
 */
final class Audio352361Closure18 implements Runnable {
	final AudioItem item;
	final Audio352361 audio;
	
    Audio352361Closure18(Audio352361 audio, AudioItem item) {
		this.audio = audio;
    	this.item = item;
	}

	@Override
	public final void run() {
    	audio.removeDialog(3);
    	Audio352361.access$5300(audio);
    	// This runs before the fields are set, unlike the callback path, where it runs after
    	// showingTrackInfo is set.
    	Audio352361.access$5500(audio);
    	audio.trackTitle = item.title;
    	audio.trackArtist = "";
    	audio.trackAlbum = "";
    	audio.trackYear = "";
    	audio.trackShoutcast = "";
    	audio.trackDescription = item.description;
    	Audio352361.access$5100(audio);
    	audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
