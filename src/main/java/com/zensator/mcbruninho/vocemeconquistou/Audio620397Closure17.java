package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Opens the track edit dialog for the item, filled from the fetched info or left blank.
 */
final  class Audio620397Closure17
  implements TrackInfoCallback
{
  final Audio620397 audio;
  
  final AudioItem item;
  
  Audio620397Closure17(Audio620397 paramMainActivity, AudioItem paramMp3File)
  {
    audio = paramMainActivity;
    item = paramMp3File;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    audio.removeDialog(3);
    Audio620397.access$5300(audio);
    audio.selectedPath = item.path;
    if (paramTrackInfo != null)
    {
      audio.trackTitle = paramTrackInfo.title;
      audio.trackArtist = paramTrackInfo.artist;
      audio.trackAlbum = paramTrackInfo.album;
    }
    else
    {
      // When no info comes back, the fields are blanked so values from a previously edited track
      // do not carry over.
      audio.trackTitle = "";
      audio.trackArtist = "";
      audio.trackAlbum = "";
    }
    // The comment is always cleared, because track info supplies no comment.
    audio.trackComment = "";
    audio.selectedName = item.name;
    Audio620397.access$5100(audio);
    audio.editingTrack = true;
    Audio620397.access$5500(audio);
    audio.showDialog(2);
  }
  
}
