/*
 * Completes a tag lookup for an Audio620398 item. It removes dialog 3, clears the task, fills the
 * track info fields and shows dialog 2.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio620398TrackInfoTagsCallback implements TrackInfoCallback {
	final Audio620398 activity;
	final AudioItem item;
	
	Audio620398TrackInfoTagsCallback(Audio620398 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		this.activity.removeDialog(3);
		Audio620398.clearTrackInfoTask(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year. The title and description come from the
		// item in both branches.
		if (ti != null) {
			this.activity.trackInfoArtist = ti.artist;
			this.activity.trackInfoAlbum = ti.album;
			this.activity.trackInfoYear = ti.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio620398.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		// The item is cleared last, after the fields and scroll are set, right before
		// showDialog(2).
		Audio620398.clearTrackInfoItem(this.activity);
		this.activity.showDialog(2);
	}
}
