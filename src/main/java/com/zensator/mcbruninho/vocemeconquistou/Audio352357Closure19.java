package com.zensator.mcbruninho.vocemeconquistou;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio352357Closure19 implements Runnable {
    final Audio352357 this$0;

    Audio352357Closure19(Audio352357 audiostreamer) {
        this$0 = audiostreamer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
