package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Fallback for when no track info can be fetched: it shows the dialog with only the item's own
 * title and description.
 */
final class Audio620398TrackInfoPlain implements Runnable {
	final Audio620398 activity;
	final AudioItem item;
	
	Audio620398TrackInfoPlain(Audio620398 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio620398.clearTrackInfoTask(this.activity);
		// Unlike TrackInfoTagsCallback, this calls clearTrackInfoItem before the fields are filled
		// in, not after resetTrackInfoScroll.
		Audio620398.clearTrackInfoItem(this.activity);
		
		// No track info available: show what the playlist item itself provides
		this.activity.trackInfoTitle = this.item.title;
		// Artist, album, year and Shoutcast are always blank here, so nothing from an earlier
		// lookup stays in dialog 2.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio620398.resetTrackInfoScroll(this.activity);
		// The flag is set before showDialog(2), as on the callback path.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
