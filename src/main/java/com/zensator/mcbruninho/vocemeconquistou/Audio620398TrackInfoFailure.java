/*
 * Run when an Audio620398 screen fails to get track info: drops dialog 3 and shows a long toast.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.widget.Toast;

final class Audio620398TrackInfoFailure implements Runnable {
	final Audio620398 activity;
	
	Audio620398TrackInfoFailure(Audio620398 audio) {
		this.activity = audio;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast toast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
