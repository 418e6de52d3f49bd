package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Listener for a track request on one AudioItem. Results are passed back to the owning
 * Audio620398.
 */
final class Audio620398Closure16 implements RemoteTrackInfoTask.Listener {
	final Audio620398 this$0;
	final AudioItem item;
	
	Audio620398Closure16(Audio620398 audio, AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ListenerStats result) {
		Audio620398.access$3300(this.this$0, this.item, result);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML. Every other error code is dropped silently.
		if (code == -3 || code == -1) {
			this.this$0.lastBadHtml = html;
		}
	}
}
