package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Fills the track-info fields from the lookup and shows dialog 2 in place of dialog 3.
 */
final class Audio352357TrackInfoTagsCallback implements TrackInfoCallback {
    final Audio352357 activity;
    final AudioItem item;

    Audio352357TrackInfoTagsCallback(Audio352357 audiostreamer, AudioItem audioitem) {
        activity = audiostreamer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio352357.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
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
