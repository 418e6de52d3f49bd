package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Receives the outcome of a track request made for an {@link AudioItem}.
 */
final class Audio352352TrackInfoStatsListener implements TrackRequest.Listener {
    final Audio352352 audio;
    final AudioItem item;

    Audio352352TrackInfoStatsListener(Audio352352 screen, AudioItem audioItem) {
        audio = screen;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // Passes the result with the item captured at construction, not the item current when it
        // arrives.
        Audio352352.showListenerStats(audio, item, trackResult);
    }

    @Override
    public final void onError(String errorMessage, int code) {
        // Only error codes -3 and -1 keep their message
        if (code == -3 || code == -1) {
            audio.errorMessage = errorMessage;
        }
    }
}
