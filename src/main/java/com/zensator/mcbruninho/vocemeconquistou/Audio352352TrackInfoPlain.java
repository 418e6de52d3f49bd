package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Shows the details dialog for an item with empty metadata.
 */
final class Audio352352TrackInfoPlain implements Runnable {
    final Audio352352 audio;
    final AudioItem item;

    Audio352352TrackInfoPlain(Audio352352 screen, AudioItem audioItem) {
        audio = screen;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The helpers run here in a different order than in Audio352352TrackInfoTagsCallback,
        // before the fields are filled.
        Audio352352.clearTrackInfoTask(audio);
        Audio352352.clearTrackInfoItem(audio);
        // Only the id and URL come from the item; artist, album, genre and extra are empty
        // strings, never null.
        audio.trackId   = item.id;
        audio.artist    = "";
        audio.album     = "";
        audio.genre     = "";
        audio.extra     = "";
        audio.sourceUrl = item.url;
        Audio352352.resetTrackInfoScroll(audio);
        // Set before showDialog(2), which prepares the dialog at once from these fields.
        audio.infoLoaded = true;
        audio.showDialog(2);
    }
}
