/*
 * Hands a RemoteTrackInfoTask outcome for one AudioItem back to Audio352285. onSuccess passes the
 * stats and the item to showListenerStats; onError keeps the error text in lastBadHtml only for
 * codes -3 and -1 and drops it for any other code.
 */
package com.zensator.mcbruninho.vocemeconquistou;

/** Listener for a RemoteTrackInfoTask. */
final class Audio352285TrackInfoStatsListener implements RemoteTrackInfoTask.Listener{
    final AudioItem item;
    final Audio352285 activity;

    Audio352285TrackInfoStatsListener(Audio352285 screen, AudioItem audioItem)
    {
        activity = screen;
        item = audioItem;
    }

    @Override
    public final void onError(String badHtml, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = badHtml;
    }

    @Override
    public final void onSuccess(ListenerStats listenerStats)
    {
        Audio352285.showListenerStats(activity, item, listenerStats);
    }
}
