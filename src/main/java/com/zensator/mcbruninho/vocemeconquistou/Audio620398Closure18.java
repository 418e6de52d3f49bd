package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Fallback for when no track info can be fetched: it shows the dialog with only the item's own
 * title and description.
 */
final class Audio620398Closure18 implements Runnable {
	final Audio620398 this$0;
	final AudioItem item;
	
	Audio620398Closure18(Audio620398 audio, AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio620398.access$5300(this.this$0);
		// Unlike Closure17, this calls access$5500 before the fields are filled in, not after
		// access$5100.
		Audio620398.access$5500(this.this$0);
		
		// No track info available: show what the playlist item itself provides
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Audio620398.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
