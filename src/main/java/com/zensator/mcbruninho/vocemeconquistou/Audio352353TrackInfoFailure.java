package com.zensator.mcbruninho.vocemeconquistou;

import android.content.Context;
import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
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
    Context localContext = this.audio;
    int i = R.string.unable_to_get_track_info;
    // 1 is Toast.LENGTH_LONG.
    int j = 1;
    Toast.makeText(localContext, i, j).show();
  }
}
