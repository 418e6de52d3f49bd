/*
 * Turns a tag read for one AudioItem into Audio352284's track info fields and shows dialog 2 once
 * dialog 3 is removed. Title and description come from the item on both branches; only artist,
 * album and year come from the tags.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352284TrackInfoTagsCallback
  implements TrackInfoCallback
{
  final Audio352284 activity;
  final AudioItem item;

  Audio352284TrackInfoTagsCallback(Audio352284 screen, AudioItem audioItem)
  {
    activity = screen;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    Audio352284.clearTrackInfoTask(activity);
    activity.trackInfoTitle = item.title;
    // A null info sets artist, album and year to empty strings, so values left by an earlier item
    // are overwritten.
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio352284.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    Audio352284.clearTrackInfoItem(activity);
    activity.showDialog(2);
  }
}
