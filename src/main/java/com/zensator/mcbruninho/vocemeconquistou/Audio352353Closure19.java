package com.zensator.mcbruninho.vocemeconquistou;

import android.content.Context;
import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio352353Closure19
  implements Runnable
{
  final Audio352353 audio;
  
  Audio352353Closure19(Audio352353 paramAudio352353)
  {
    this.audio = paramAudio352353;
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
