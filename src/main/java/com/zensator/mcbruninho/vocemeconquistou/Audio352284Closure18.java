package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Runnable that shows the track info dialog with only the item's title and description. All other
 * fields are empty.
 */
final class Audio352284Closure18
  implements Runnable
{
  final Audio352284 activity;
  final AudioItem item;

  Audio352284Closure18(Audio352284 paramAudio352284, AudioItem paramAudioItem)
  {
    activity = paramAudio352284;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio352284.access$5300(activity);
    Audio352284.access$5500(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio352284.access$5100(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
