/*
 * Removes dialog 3 from Audio352355 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.widget.Toast;

final class Audio352355TrackInfoFailure implements Runnable {
	final Audio352355 owner;

	Audio352355TrackInfoFailure(Audio352355 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
