/*
 * Opens dialog 2 in editing mode for an item with no tags. It keeps the item's path and name and
 * blanks the title, artist, album and comment.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final  class Audio620397TrackInfoPlain
  implements Runnable
{
  final Audio620397 audio;
  
  final AudioItem item;
  
  Audio620397TrackInfoPlain(Audio620397 screen, AudioItem audioItem)
  {
    audio = screen;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio620397.clearTrackInfoTask(audio);
    Audio620397.clearTrackInfoItem(audio);
    audio.selectedPath = item.path;
    // Unlike the tag callback, the title is empty here, not taken from the item.
    audio.trackTitle = "";
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackComment = "";
    audio.selectedName = item.name;
    Audio620397.resetTrackInfoScroll(audio);
    audio.editingTrack = true;
    audio.showDialog(2);
  }
  
}
