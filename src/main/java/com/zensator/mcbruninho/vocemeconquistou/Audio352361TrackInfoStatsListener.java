package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Listener that forwards parsed stats and records the HTML for failure codes.
 */
final class Audio352361TrackInfoStatsListener implements RemoteTrackInfoTask.Listener {
	final Audio352361 audio;
	final AudioItem item;
	
	Audio352361TrackInfoStatsListener(Audio352361 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		// The item is fixed at construction, so the stats are shown against the item this request
		// was made for.
		Audio352361.showListenerStats(audio, item, stats);
	}
	
	@Override
	public final void onError(String html, int httpResponseCode) {
		// Only responses with codes -3 and -1 are kept as lastHtml; all other codes leave it
		// unchanged.
		if (httpResponseCode == -3 || httpResponseCode == -1) {
			audio.lastHtml = html;
		}
	}
}
