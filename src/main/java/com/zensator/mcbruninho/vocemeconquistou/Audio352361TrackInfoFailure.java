/*
 * Run when track info cannot be had for an Audio352361 screen: removes dialog 3 and shows a long
 * toast.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.widget.Toast;

final class Audio352361TrackInfoFailure implements Runnable {
	final Audio352361 audio;
	
	Audio352361TrackInfoFailure(Audio352361 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
    	audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
