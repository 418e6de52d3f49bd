package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Receives track info and opens dialog 2 to edit it, pre-filled for the item.
 */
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
    // Dialog 3 is closed before the edit dialog opens.
    this.audio.removeDialog(3);
    Audio352353.clearTrackInfoTask(this.audio);
    Audio352353 localAudio352353_1 = this.audio;
    String str1 = this.item.title;
    localAudio352353_1.infoTitle = str1;
    // Null info leaves artist, album and genre empty instead of keeping values from a previous
    // edit.
    if (info != null)
    {
      Audio352353 localAudio352353_2 = this.audio;
      String str2 = info.artist;
      localAudio352353_2.infoArtist = str2;
      Audio352353 localAudio352353_3 = this.audio;
      String str3 = info.album;
      localAudio352353_3.infoAlbum = str3;
      Audio352353 localAudio352353_4 = this.audio;
      String str4 = info.genre;
      localAudio352353_4.infoGenre = str4;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    Audio352353 localAudio352353_5 = this.audio;
    String str5 = this.item.path;
    localAudio352353_5.infoPath = str5;
    Audio352353.resetTrackInfoScroll(this.audio);
    // Set before the access call and showDialog so both already see edit mode.
    this.audio.editingInfo = true;
    Audio352353.clearTrackInfoItem(this.audio);
    this.audio.showDialog(2);
  }
}
