/*
 * Returns a TrackRequest outcome for one AudioItem to Audio352353. A TrackResult goes with the
 * item to showListenerStats, and error text is kept in trackErrorMessage only for codes -3 and -1.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352353TrackInfoStatsListener
  implements TrackRequest.Listener
{
  final Audio352353 audio;
  final AudioItem item;
  
  Audio352353TrackInfoStatsListener(Audio352353 screen, AudioItem audioItem)
  {
    this.audio = screen;
    this.item = audioItem;
  }
  
  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.audio.trackErrorMessage = html;
    }
  }
  
  @Override
  public final void onTrackResult(TrackResult result)
  {
    Audio352353.showListenerStats(this.audio, this.item, result);
  }
}
