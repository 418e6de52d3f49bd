/*
 * Hands an Audio620397 item's listener stats to showListenerStats. On error, it keeps the message
 * in trackInfoError.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final  class Audio620397TrackInfoStatsListener implements RemoteTrackInfoTask.Listener
{
  final Audio620397 audio;
  final AudioItem item;
  
  Audio620397TrackInfoStatsListener(Audio620397 screen, AudioItem audioItem)
  {
    audio = screen;
    item = audioItem;
  }
  
  @Override
  public final void onResult(ListenerStats stats)
  {
    Audio620397.showListenerStats(audio, item, stats);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 are stored; other codes leave trackInfoError as it was.
    if ((code == -3) || (code == -1)) {
      audio.trackInfoError = html;
    }
  }
  
}
