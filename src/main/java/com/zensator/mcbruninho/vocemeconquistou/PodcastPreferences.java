package com.zensator.mcbruninho.vocemeconquistou;

import android.content.Context;

/** The app's player settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type; the app has only STREAM. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read, so every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
