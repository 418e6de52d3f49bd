/*
 * Fills an Audio352361 screen's track fields from a finished tag lookup for one item, then swaps
 * dialog 3 for dialog 2.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352361TrackInfoTagsCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio352361 audio;

	Audio352361TrackInfoTagsCallback(Audio352361 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo2) {
    	audio.removeDialog(3);
    	Audio352361.clearTrackInfoTask(audio);
    	audio.trackTitle = item.title;
    	// A null lookup result leaves artist, album and year empty. Title and description still
    	// come from the item either way.
    	if (trackInfo2 != null) {
    		audio.trackArtist = trackInfo2.artist;
    		audio.trackAlbum = trackInfo2.album;
    		audio.trackYear = trackInfo2.year;
    	} else {
    		audio.trackArtist = "";
    		audio.trackAlbum = "";
    		audio.trackYear = "";
    	}
    	audio.trackShoutcast = "";
    	audio.trackDescription = item.description;
    	Audio352361.resetTrackInfoScroll(audio);
    	audio.showingTrackInfo = true;
    	// Clearing the item comes last, after every field is set and the scroll is reset.
    	Audio352361.clearTrackInfoItem(audio);
		audio.showDialog(2);
    }
    
}
