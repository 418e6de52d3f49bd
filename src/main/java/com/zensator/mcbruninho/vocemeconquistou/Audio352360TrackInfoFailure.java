/*
 * Removes dialog 3 from Audio352360 and shows a long toast with the unable_to_get_track_info
 * string; no track info field is changed.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.widget.Toast;

final class Audio352360TrackInfoFailure implements Runnable {
    final Audio352360 activity;

    Audio352360TrackInfoFailure(final Audio352360 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
