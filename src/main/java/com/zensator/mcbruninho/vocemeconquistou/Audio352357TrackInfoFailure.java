/*
 * Removes dialog 3 from Audio352357 and shows a long toast with the unable_to_get_track_info
 * string; the track info fields stay unchanged.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.widget.Toast;

final class Audio352357TrackInfoFailure implements Runnable {
    final Audio352357 activity;

    Audio352357TrackInfoFailure(Audio352357 screen) {
        activity = screen;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
