package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Fills the track info fields from the lookup result and swaps dialog 3 for dialog 2.
 */
final class Audio352361Closure17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio352361 audio;

	Audio352361Closure17(Audio352361 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo2) {
    	audio.removeDialog(3);
    	Audio352361.access$5300(audio);
    	audio.trackInfoTitle = item.title;
    	// A null result still shows the dialog, with empty artist, album and year in place of the
    	// lookup fields.
    	if (trackInfo2 != null) {
    		audio.trackInfoArtist = trackInfo2.artist;
    		audio.trackInfoAlbum = trackInfo2.album;
    		audio.trackInfoYear = trackInfo2.year;
    	} else {
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	Audio352361.access$5100(audio);
    	audio.showingTrackInfo = true;
    	Audio352361.access$5500(audio);
		audio.showDialog(2);
    }
    
}
