package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Fallback that shows the info dialog with only the item's title and description and empty artist,
 * album and year.
 */
final class Audio352360Closure18 implements Runnable {
    final Audio352360 activity;
    final AudioItem item;

    Audio352360Closure18(final Audio352360 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio352360.access$5300(this.activity);
        // Unlike the callback path, access$5500 runs here before the fields are filled in.
        Audio352360.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio352360.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
