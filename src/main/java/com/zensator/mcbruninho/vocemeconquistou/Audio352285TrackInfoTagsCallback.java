/*
 * Writes the outcome of a tag read for one AudioItem into Audio352285 and shows dialog 2. Dialog 3
 * is removed and clearTrackInfoTask is called first, then the fields are filled, and
 * clearTrackInfoItem is called only after every field is written.
 */
package com.zensator.mcbruninho.vocemeconquistou;

/** Callback that shows the track info dialog. */
final class Audio352285TrackInfoTagsCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio352285 activity;

    Audio352285TrackInfoTagsCallback(Audio352285 screen, AudioItem audioItem)
    {
        activity = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio352285.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        // When tags are present, artist, album and year come from them; a null result blanks those
        // three. Title and description come from the item either way.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoArtist = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio352285.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio352285.clearTrackInfoItem(activity);
        activity.showDialog(2);
    }
}
