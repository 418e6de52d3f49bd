package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352355Closure17 implements TrackInfoCallback {
	final Audio352355 owner;
	final AudioItem item;

	Audio352355Closure17(Audio352355 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio352355.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left empty.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio352355.access$5100(owner);
		// The ready flag is set before access$5500 and before dialog 2 is shown.
		owner.showingTrackInfo = true;
		Audio352355.access$5500(owner);
		owner.showDialog(2);
	}
}
