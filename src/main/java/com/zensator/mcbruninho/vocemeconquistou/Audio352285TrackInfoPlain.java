/*
 * Fills Audio352285's track info fields from the item alone. After removing dialog 3 and calling
 * clearTrackInfoTask and clearTrackInfoItem, run copies title and description from the item,
 * blanks album, year, artist and shoutcast, calls resetTrackInfoScroll, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.zensator.mcbruninho.vocemeconquistou;

/** Simple version of a Runnable that shows track info. */
final class Audio352285TrackInfoPlain implements Runnable {
    final AudioItem item;

    final Audio352285 activity;

    Audio352285TrackInfoPlain(Audio352285 screen, AudioItem audioItem)
    {
        activity = screen;
        item = audioItem;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run()
    {
        activity.removeDialog(3);
        Audio352285.clearTrackInfoTask(activity);
        Audio352285.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoArtist = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio352285.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
