/*
 * Removes dialog 3 from Audio352353 and shows a long toast with the unable_to_get_track_info
 * string, leaving its info fields as they were.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.widget.Toast;

final class Audio352353TrackInfoFailure
  implements Runnable
{
  final Audio352353 audio;
  
  Audio352353TrackInfoFailure(Audio352353 screen)
  {
    this.audio = screen;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
