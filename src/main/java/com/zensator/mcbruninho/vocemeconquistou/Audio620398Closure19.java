package com.zensator.mcbruninho.vocemeconquistou;

import android.widget.Toast;

/**
 * Error path: it closes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Audio620398Closure19 implements Runnable {
	final Audio620398 this$0;
	
	Audio620398Closure19(Audio620398 audio) {
		this.this$0 = audio;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast toast = Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
