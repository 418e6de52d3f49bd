/*
 * Opens dialog 2 on an Audio352361 screen for an item without tags. It shows the item's title and
 * description and blanks artist, album, year and shoutcast.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352361TrackInfoPlain implements Runnable {
	final AudioItem item;
	final Audio352361 audio;
	
    Audio352361TrackInfoPlain(Audio352361 audio, AudioItem item) {
		this.audio = audio;
    	this.item = item;
	}

	@Override
	public final void run() {
    	audio.removeDialog(3);
    	Audio352361.clearTrackInfoTask(audio);
    	// The item is cleared before the fields are filled. The reads below go through this
    	// object's own item reference.
    	Audio352361.clearTrackInfoItem(audio);
    	audio.trackTitle = item.title;
    	audio.trackArtist = "";
    	audio.trackAlbum = "";
    	audio.trackYear = "";
    	audio.trackShoutcast = "";
    	audio.trackDescription = item.description;
    	Audio352361.resetTrackInfoScroll(audio);
    	audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
