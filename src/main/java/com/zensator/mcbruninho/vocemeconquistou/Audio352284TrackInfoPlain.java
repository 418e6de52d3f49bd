/*
 * Fills Audio352284's track info fields from the item alone. After removing dialog 3 and calling
 * clearTrackInfoTask and clearTrackInfoItem, it copies title and description from the item and
 * blanks artist, album, year and shoutcast, then sets showingTrackInfo and shows dialog 2.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352284TrackInfoPlain
  implements Runnable
{
  final Audio352284 activity;
  final AudioItem item;

  Audio352284TrackInfoPlain(Audio352284 screen, AudioItem audioItem)
  {
    activity = screen;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio352284.clearTrackInfoTask(activity);
    Audio352284.clearTrackInfoItem(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio352284.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
