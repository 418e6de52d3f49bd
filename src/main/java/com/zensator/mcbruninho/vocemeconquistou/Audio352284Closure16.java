package com.zensator.mcbruninho.vocemeconquistou;

/**
 * A track request listener that passes results for one item back to the activity.
 */
final class Audio352284Closure16
  implements RemoteTrackInfoTask.Listener
{
  final Audio352284 activity;
  final AudioItem item;

  Audio352284Closure16(Audio352284 paramAudio352284, AudioItem paramAudioItem)
  {
    activity = paramAudio352284;
    item = paramAudioItem;
  }

  @Override
  public final void onResult(ListenerStats paramListenerStats)
  {
    Audio352284.access$3300(activity, item, paramListenerStats);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only these error codes keep their message
    if ((paramInt == -3) || (paramInt == -1))
      activity.lastBadHtml = paramString;
  }
}
