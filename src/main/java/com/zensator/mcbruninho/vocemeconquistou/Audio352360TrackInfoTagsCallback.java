/*
 * Runs when a tag lookup for one Audio352360 item finishes. It removes dialog 3, clears the
 * screen's lookup task, fills the track info fields and opens dialog 2.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352360TrackInfoTagsCallback implements TrackInfoCallback {
    final Audio352360 activity;
    final AudioItem item;

    Audio352360TrackInfoTagsCallback(final Audio352360 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio352360.clearTrackInfoTask(this.activity);
        // The title and description always come from the item, even when tags were found.
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio352360.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // The item is cleared only after every field is set and the scroll is reset, just before
        // showDialog(2).
        Audio352360.clearTrackInfoItem(this.activity);
        this.activity.showDialog(2);
    }
}
