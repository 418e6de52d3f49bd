/*
 * Fills Audio352353's info fields from the item alone. After removing dialog 3 and calling
 * clearTrackInfoTask and clearTrackInfoItem, it copies title and path from the item, blanks
 * artist, album, genre and comment, sets editingInfo and shows dialog 2.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352353TrackInfoPlain
  implements Runnable
{
  final Audio352353 audio;
  final AudioItem item;
  
  Audio352353TrackInfoPlain(Audio352353 screen, AudioItem audioItem)
  {
    this.audio = screen;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio352353.clearTrackInfoTask(this.audio);
    Audio352353.clearTrackInfoItem(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.path;
    Audio352353.resetTrackInfoScroll(this.audio);
    this.audio.editingInfo = true;
    this.audio.showDialog(2);
  }
}
