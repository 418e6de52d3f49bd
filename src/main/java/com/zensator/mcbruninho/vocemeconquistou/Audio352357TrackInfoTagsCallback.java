/*
 * Writes a tag read for one AudioItem into Audio352357 and shows dialog 2. Dialog 3 is removed and
 * clearTrackInfoTask is called before any field is written, and clearTrackInfoItem is called only
 * after showingTrackInfo is set.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352357TrackInfoTagsCallback implements TrackInfoCallback {
    final Audio352357 activity;
    final AudioItem item;

    Audio352357TrackInfoTagsCallback(Audio352357 screen, AudioItem audioItem) {
        activity = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio352357.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        // Artist, album and year are taken from the tags when info is present and set to empty
        // strings when it is null, so no value from an earlier item is left in these fields.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields are all set before resetTrackInfoScroll runs and before the dialog is shown.
        Audio352357.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio352357.clearTrackInfoItem(activity);
        activity.showDialog(2);
    }
}
