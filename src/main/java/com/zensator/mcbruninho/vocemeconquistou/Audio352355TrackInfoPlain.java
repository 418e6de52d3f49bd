package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352355TrackInfoPlain implements Runnable {
	final Audio352355 owner;
	final AudioItem item;

	Audio352355TrackInfoPlain(Audio352355 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as a null info in TrackInfoTagsCallback, but clearTrackInfoItem runs here
		// before the fields are filled.
		owner.removeDialog(3);
		Audio352355.clearTrackInfoTask(owner);
		Audio352355.clearTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		// Looked-up fields become empty strings, never null; only title and description come from
		// the item.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio352355.resetTrackInfoScroll(owner);
		// Set before showDialog(2), which prepares the dialog right away.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
