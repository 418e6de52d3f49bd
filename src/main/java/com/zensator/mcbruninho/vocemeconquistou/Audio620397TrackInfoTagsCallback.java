/*
 * Puts the result of a tag lookup into an Audio620397 screen's editing fields, then replaces
 * dialog 3 with dialog 2 and sets editingTrack.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final  class Audio620397TrackInfoTagsCallback
  implements TrackInfoCallback
{
  final Audio620397 audio;
  
  final AudioItem item;
  
  Audio620397TrackInfoTagsCallback(Audio620397 screen, AudioItem audioItem)
  {
    audio = screen;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    audio.removeDialog(3);
    Audio620397.clearTrackInfoTask(audio);
    audio.selectedPath = item.path;
    // With tags, the title, artist and album come from them. A null result makes all three empty,
    // while the path and name always come from the item.
    if (info != null)
    {
      audio.trackTitle = info.title;
      audio.trackArtist = info.artist;
      audio.trackAlbum = info.album;
    }
    else
    {
      audio.trackTitle = "";
      audio.trackArtist = "";
      audio.trackAlbum = "";
    }
    audio.trackComment = "";
    audio.selectedName = item.name;
    Audio620397.resetTrackInfoScroll(audio);
    audio.editingTrack = true;
    // The item is cleared only after all fields are written.
    Audio620397.clearTrackInfoItem(audio);
    audio.showDialog(2);
  }
  
}
