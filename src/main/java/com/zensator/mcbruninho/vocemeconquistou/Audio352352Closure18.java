package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Shows the details dialog for an item with empty metadata.
 */
final class Audio352352Closure18 implements Runnable {
    final Audio352352 audio;
    final AudioItem item;

    Audio352352Closure18(Audio352352 audioItem, AudioItem pendingItem) {
        audio = audioItem;
        item = pendingItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The helpers run here in a different order than in Audio352352Closure17, before the
        // fields are filled.
        Audio352352.access$5300(audio);
        Audio352352.access$5500(audio);
        audio.trackId   = item.id;
        audio.artist    = "";
        audio.album     = "";
        audio.genre     = "";
        audio.extra     = "";
        audio.sourceUrl = item.url;
        Audio352352.access$5100(audio);
        audio.infoLoaded = true;
        audio.showDialog(2);
    }
}
