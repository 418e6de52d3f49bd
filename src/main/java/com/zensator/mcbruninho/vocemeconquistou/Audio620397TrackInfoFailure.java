/*
 * Run when an Audio620397 screen cannot get track info: removes dialog 3 and shows a long
 * unable-to-get-track-info toast.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.widget.Toast;

final  class Audio620397TrackInfoFailure
  implements Runnable
{
  final Audio620397 audio;
  
  Audio620397TrackInfoFailure(Audio620397 screen)
  {
    audio = screen;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
}
