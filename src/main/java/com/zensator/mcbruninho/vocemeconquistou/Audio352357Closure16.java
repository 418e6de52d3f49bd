package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Forwards a track lookup result to the owning Audio352357 for the item captured at creation.
 */
final class Audio352357Closure16 implements RemoteTrackInfoTask.Listener {
    final Audio352357 this$0;
    final AudioItem val$item;

    Audio352357Closure16(Audio352357 audiostreamer, AudioItem audioitem) {
        this$0 = audiostreamer;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        Audio352357.access$3300(this$0, val$item, stats);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
