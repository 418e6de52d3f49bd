/*
 * Writes a tag read for one AudioItem into Audio352353's info fields and shows dialog 2 after
 * removing dialog 3. clearTrackInfoItem is called only after editingInfo is set.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352353TrackInfoTagsCallback
  implements TrackInfoCallback
{
  final Audio352353 audio;
  final AudioItem item;
  
  Audio352353TrackInfoTagsCallback(Audio352353 screen, AudioItem audioItem)
  {
    this.audio = screen;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    Audio352353.clearTrackInfoTask(this.audio);
    this.audio.infoTitle = this.item.title;
    // Artist, album and genre come from the tags, or are blanked when info is null. Title and path
    // come from the item, and comment is blank either way.
    if (info != null)
    {
      this.audio.infoArtist = info.artist;
      this.audio.infoAlbum = info.album;
      this.audio.infoGenre = info.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.path;
    Audio352353.resetTrackInfoScroll(this.audio);
    this.audio.editingInfo = true;
    Audio352353.clearTrackInfoItem(this.audio);
    this.audio.showDialog(2);
  }
}
