/*
 * Removes dialog 3 from Audio352284 and shows a long toast with the unable_to_get_track_info
 * string; no track info field is touched.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.widget.Toast;

final class Audio352284TrackInfoFailure
  implements Runnable
{
  final Audio352284 activity;

  Audio352284TrackInfoFailure(Audio352284 screen)
  {
    activity = screen;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
