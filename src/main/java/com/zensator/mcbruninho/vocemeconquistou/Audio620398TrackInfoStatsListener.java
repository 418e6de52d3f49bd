/*
 * Forwards listener stats for one Audio620398 item to showListenerStats. Error messages are kept
 * only for certain codes.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio620398TrackInfoStatsListener implements RemoteTrackInfoTask.Listener {
	final Audio620398 activity;
	final AudioItem item;
	
	Audio620398TrackInfoStatsListener(Audio620398 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ListenerStats result) {
		Audio620398.showListenerStats(this.activity, this.item, result);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Codes -3 and -1 store the message in lastBadHtml; every other code is ignored.
		if (code == -3 || code == -1) {
			this.activity.lastBadHtml = html;
		}
	}
}
