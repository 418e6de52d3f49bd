/*
 * Passes a finished listener-stats lookup for one item to Audio352360.showListenerStats. On error,
 * only codes -3 and -1 keep their message.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352360TrackInfoStatsListener implements RemoteTrackInfoTask.Listener {
    final Audio352360 activity;
    final AudioItem item;

    Audio352360TrackInfoStatsListener(final Audio352360 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ListenerStats stats) {
        Audio352360.showListenerStats(this.activity, this.item, stats);
    }

    @Override
    public final void onError(final String lastMessage, final int n) {
        // Any other code is dropped, so lastBadHtml keeps its earlier value.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = lastMessage;
        }
    }
}
