/*
 * Returns a RemoteTrackInfoTask outcome for one AudioItem to Audio352355. Results go to
 * showListenerStats, and error text lands in lastHtml only for codes -3 and -1.
 */
package com.zensator.mcbruninho.vocemeconquistou;

final class Audio352355TrackInfoStatsListener implements RemoteTrackInfoTask.Listener {
	final Audio352355 owner;
	final AudioItem item;

	Audio352355TrackInfoStatsListener(Audio352355 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats result) {
		Audio352355.showListenerStats(owner, item, result);
	}

	@Override
	public final void onError(String msg, int code) {
		if (code == -3 || code == -1) {
			owner.lastHtml = msg;
		}
	}
}
