/*
 * Returns a RemoteTrackInfoTask outcome for one AudioItem to Audio352357. Stats go with the item
 * to showListenerStats, and error text s is kept in lastBadHtml only when code i is -3 or -1.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352357TrackInfoStatsListener implements RemoteTrackInfoTask.Listener {
    final Audio352357 activity;
    final AudioItem item;

    Audio352357TrackInfoStatsListener(Audio352357 screen, AudioItem audioItem) {
        activity = screen;
        item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        Audio352357.showListenerStats(activity, item, stats);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
