package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Fills the activity's track info fields for one item and then shows the track info dialog.
 */
final class Audio352284Closure17
  implements TrackInfoCallback
{
  final Audio352284 activity;
  final AudioItem item;

  Audio352284Closure17(Audio352284 paramAudio352284, AudioItem paramAudioItem)
  {
    activity = paramAudio352284;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    activity.removeDialog(3);
    Audio352284.access$5300(activity);
    activity.trackInfoTitle = item.title;
    // With no track info, the fields are set to empty strings rather than null, so later readers
    // never see null.
    if (paramTrackInfo != null)
    {
      activity.trackInfoArtist = paramTrackInfo.artist;
      activity.trackInfoAlbum = paramTrackInfo.album;
      activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared here, even when info was loaded.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio352284.access$5100(activity);
    activity.showingTrackInfo = true;
    Audio352284.access$5500(activity);
    activity.showDialog(2);
  }
}
