/*
 * Returns the outcome of a RemoteTrackInfoTask for one AudioItem to Audio352284. Stats go with
 * that item to showListenerStats, while error text is only written to the screen's lastBadHtml
 * field and is not shown here.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352284TrackInfoStatsListener
  implements RemoteTrackInfoTask.Listener
{
  final Audio352284 activity;
  final AudioItem item;

  Audio352284TrackInfoStatsListener(Audio352284 screen, AudioItem audioItem)
  {
    activity = screen;
    item = audioItem;
  }

  @Override
  public final void onResult(ListenerStats stats)
  {
    Audio352284.showListenerStats(activity, item, stats);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only these error codes keep their message
    if ((code == -3) || (code == -1))
      activity.lastBadHtml = html;
  }
}
