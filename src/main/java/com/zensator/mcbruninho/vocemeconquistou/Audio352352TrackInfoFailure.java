package com.zensator.mcbruninho.vocemeconquistou;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and tells the user that the track info could
 * not be fetched.
 */
final class Audio352352TrackInfoFailure implements Runnable {
    final Audio352352 audio;

    Audio352352TrackInfoFailure(Audio352352 screen) {
        audio = screen;
    }

    @Override
    public final void run() {
        // removeDialog also discards the stored dialog, so showDialog(3) builds a fresh one next
        // time.
        audio.removeDialog(3);
        // The progress dialog is closed first, so only the message stays on screen.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
