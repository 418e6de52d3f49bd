/*
 * Writes a tag read for one AudioItem into Audio352355's track info fields and ends by showing
 * dialog 2. Before any field is written, it removes dialog 3 and calls clearTrackInfoTask.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352355TrackInfoTagsCallback implements TrackInfoCallback {
	final Audio352355 owner;
	final AudioItem item;

	Audio352355TrackInfoTagsCallback(Audio352355 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio352355.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year. Title and description still come from the
		// item, and shoutcast is blank on both branches.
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
		Audio352355.resetTrackInfoScroll(owner);
		// The ready flag is set before clearTrackInfoItem and before dialog 2 is shown.
		owner.showingTrackInfo = true;
		Audio352355.clearTrackInfoItem(owner);
		owner.showDialog(2);
	}
}
