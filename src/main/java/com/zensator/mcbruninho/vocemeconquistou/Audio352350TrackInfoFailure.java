/*
 * Removes dialog 3 from Audio352350 and shows a long toast with the unable_to_get_track_info
 * string; no info field changes.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.widget.Toast;

final class Audio352350TrackInfoFailure implements Runnable
{
    final Audio352350 audio;

    Audio352350TrackInfoFailure(Audio352350 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
