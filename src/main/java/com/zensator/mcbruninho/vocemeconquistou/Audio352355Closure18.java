package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352355Closure18 implements Runnable {
	final Audio352355 owner;
	final AudioItem item;

	Audio352355Closure18(Audio352355 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as a null info in Closure17, but access$5500 runs here before the fields are
		// filled.
		owner.removeDialog(3);
		Audio352355.access$5300(owner);
		Audio352355.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio352355.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
