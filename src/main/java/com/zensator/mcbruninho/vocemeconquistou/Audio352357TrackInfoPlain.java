/*
 * Fills Audio352357's track info fields from the item alone. Once dialog 3 is removed and
 * clearTrackInfoTask and clearTrackInfoItem are called, title and description come from the item
 * and artist, album, year and shoutcast are blanked; then showingTrackInfo is set and dialog 2 is
 * shown.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352357TrackInfoPlain implements Runnable {
    final Audio352357 activity;
    final AudioItem item;

    Audio352357TrackInfoPlain(Audio352357 screen, AudioItem audioItem) {
        activity = screen;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio352357.clearTrackInfoTask(activity);
        Audio352357.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio352357.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
