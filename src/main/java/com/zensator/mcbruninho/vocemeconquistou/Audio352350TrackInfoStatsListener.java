/*
 * Returns a RemoteTrackInfoTask outcome for one AudioItem to Audio352350. Stats go with the item
 * to showListenerStats, and an error's text is kept in errorMessage only for response codes -3 and
 * -1.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352350TrackInfoStatsListener implements RemoteTrackInfoTask.Listener
{
    final Audio352350 audio;
    final AudioItem item; 

    Audio352350TrackInfoStatsListener(Audio352350 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats)
    {
        Audio352350.showListenerStats(audio, item, stats);
    }

    @Override
    public final void onError(String message, int response)
    {
        if(response == -3 || response == -1)
            audio.errorMessage = message;
    }
}
