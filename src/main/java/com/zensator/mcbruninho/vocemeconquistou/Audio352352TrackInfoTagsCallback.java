/*
 * Runs on the result of a tag read for one AudioItem. It removes dialog 3 and calls
 * clearTrackInfoTask, writes trackId, artist, album, genre, extra and sourceUrl on Audio352352,
 * then sets infoLoaded, calls clearTrackInfoItem and shows dialog 2.
 */
package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Fills the track details from the received {@link TrackInfo} (or blanks when
 * none arrived) and shows the details dialog.
 */
final class Audio352352TrackInfoTagsCallback implements TrackInfoCallback {
    final Audio352352 audio;
    final AudioItem item;

    Audio352352TrackInfoTagsCallback(Audio352352 screen, AudioItem audioItem) {
        audio = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio352352.clearTrackInfoTask(audio);
        audio.trackId = item.id;
        // Only artist, album and genre come from the tags. trackId and sourceUrl come from the
        // item, and extra is blank on both branches.
        if (trackInfo != null) {
            audio.artist = trackInfo.artist;
            audio.album  = trackInfo.album;
            audio.genre  = trackInfo.genre;
        } else {
            audio.artist = "";
            audio.album  = "";
            audio.genre  = "";
        }
        audio.extra     = "";
        audio.sourceUrl = item.url;
        Audio352352.resetTrackInfoScroll(audio);
        audio.infoLoaded = true;
        Audio352352.clearTrackInfoItem(audio);
        audio.showDialog(2);
    }
}
