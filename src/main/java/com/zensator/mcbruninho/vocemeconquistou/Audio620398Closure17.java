package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Fills the track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio620398Closure17 implements TrackInfoCallback {
	final Audio620398 this$0;
	final AudioItem item;
	
	Audio620398Closure17(Audio620398 audio, AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		this.this$0.removeDialog(3);
		Audio620398.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		// With no TrackInfo the fields are set to empty strings rather than null, so the dialog
		// still shows the item's own title and description.
		if (ti != null) {
			this.this$0.trackInfoArtist = ti.artist;
			this.this$0.trackInfoAlbum = ti.album;
			this.this$0.trackInfoYear = ti.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// This callback never has a Shoutcast value, so the field is always cleared.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Audio620398.access$5100(this.this$0);
		// The flag is set before showDialog, so dialog creation sees that track info is being
		// shown.
		this.this$0.showingTrackInfo = true;
		Audio620398.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
