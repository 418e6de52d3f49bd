/*
 * Shows Audio352360's dialog 2 for an item with no tag read. Dialog 3 is removed and
 * clearTrackInfoTask is called, then title and description are copied from the item while artist,
 * album, year and shoutcast are blanked.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352360TrackInfoPlain implements Runnable {
    final Audio352360 activity;
    final AudioItem item;

    Audio352360TrackInfoPlain(final Audio352360 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio352360.clearTrackInfoTask(this.activity);
        // Unlike the callback path, clearTrackInfoItem runs here before the fields are filled in.
        Audio352360.clearTrackInfoItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll is reset and showingTrackInfo is set only after every field is written, just
        // before showDialog(2).
        Audio352360.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
