package com.zensator.mcbruninho.vocemeconquistou;

import android.widget.Toast;

/** Simple runnable that displays a toast about not getting the track info. */
final class Audio352285TrackInfoFailure implements Runnable {
    final Audio352285 activity;

    Audio352285TrackInfoFailure(Audio352285 screen)
    {
        activity = screen;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 before the toast; the duration value 1 is Toast.LENGTH_LONG.
        activity.removeDialog(3);
        // Shown only once dialog 3 is gone; the activity serves as the toast's Context.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
