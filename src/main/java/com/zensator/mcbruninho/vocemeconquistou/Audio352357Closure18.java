package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Shows track info with only the item's own title and description, clearing every looked-up field.
 */
final class Audio352357Closure18 implements Runnable {
    final Audio352357 this$0;
    final AudioItem val$item;

    Audio352357Closure18(Audio352357 audiostreamer, AudioItem audioitem) {
        this$0 = audiostreamer;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio352357.access$5300(this$0);
        Audio352357.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio352357.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
