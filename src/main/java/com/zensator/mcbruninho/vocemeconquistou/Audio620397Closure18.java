package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Opens the edit dialog for the item with every field blank.
 */
final  class Audio620397Closure18
  implements Runnable
{
  final Audio620397 audio;
  
  final AudioItem item;
  
  Audio620397Closure18(Audio620397 paramMainActivity, AudioItem paramMp3File)
  {
    audio = paramMainActivity;
    item = paramMp3File;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio620397.access$5300(audio);
    // Called earlier here than in the track-info callback.
    Audio620397.access$5500(audio);
    audio.selectedPath = item.path;
    audio.trackTitle = "";
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackComment = "";
    audio.selectedName = item.name;
    Audio620397.access$5100(audio);
    audio.editingTrack = true;
    audio.showDialog(2);
  }
  
}
