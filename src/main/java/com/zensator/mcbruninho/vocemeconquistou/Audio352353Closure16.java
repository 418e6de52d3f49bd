package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Listener for a track request made for one item of the owning screen.
 */
final class Audio352353Closure16
  implements TrackRequest.Listener
{
  final Audio352353 audio;
  final AudioItem item;
  
  Audio352353Closure16(Audio352353 paramAudio352353, AudioItem paramAudioItem)
  {
    this.audio = paramAudio352353;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep their message; other errors are ignored here.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.audio.trackErrorMessage = paramString;
    }
  }
  
  @Override
  public final void onTrackResult(TrackResult paramTrackResult)
  {
    Audio352353 localAudio352353 = this.audio;
    AudioItem localAudioItem = this.item;
    Audio352353.access$3300(localAudio352353, localAudioItem, paramTrackResult);
  }
}
