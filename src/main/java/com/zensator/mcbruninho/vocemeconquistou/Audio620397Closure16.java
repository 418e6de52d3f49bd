package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Track-info listener for one item that forwards results to the activity.
 */
final  class Audio620397Closure16 implements RemoteTrackInfoTask.Listener
{
  final Audio620397 audio;
  final AudioItem item;
  
  Audio620397Closure16(Audio620397 outerClass, AudioItem paramMp3File)
  {
    audio = outerClass;
    item = paramMp3File;
  }
  
  @Override
  public final void onResult(ListenerStats paramListenerStats)
  {
    Audio620397.access$3300(audio, item, paramListenerStats);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the message; any other error code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      audio.trackInfoError = paramString;
    }
  }
  
}
