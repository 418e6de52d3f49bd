package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Receives track info and opens dialog 2 to edit it, pre-filled for the item.
 */
final class Audio352353Closure17
  implements TrackInfoCallback
{
  final Audio352353 audio;
  final AudioItem item;
  
  Audio352353Closure17(Audio352353 paramAudio352353, AudioItem paramAudioItem)
  {
    this.audio = paramAudio352353;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before the edit dialog opens.
    this.audio.removeDialog(3);
    Audio352353.access$5300(this.audio);
    Audio352353 localAudio352353_1 = this.audio;
    String str1 = this.item.title;
    localAudio352353_1.infoTitle = str1;
    // Null info leaves artist, album and genre empty instead of keeping values from a previous
    // edit.
    if (paramTrackInfo != null)
    {
      Audio352353 localAudio352353_2 = this.audio;
      String str2 = paramTrackInfo.artist;
      localAudio352353_2.infoArtist = str2;
      Audio352353 localAudio352353_3 = this.audio;
      String str3 = paramTrackInfo.album;
      localAudio352353_3.infoAlbum = str3;
      Audio352353 localAudio352353_4 = this.audio;
      String str4 = paramTrackInfo.genre;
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
    Audio352353.access$5100(this.audio);
    // Set before the access call and showDialog so both already see edit mode.
    this.audio.editingInfo = true;
    Audio352353.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
