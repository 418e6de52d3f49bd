package com.zensator.mcbruninho.vocemeconquistou;

/**
 * Fills the track-info fields from the lookup and shows dialog 2 in place of dialog 3.
 */
final class Audio352357Closure17 implements TrackInfoCallback {
    final Audio352357 this$0;
    final AudioItem val$item;

    Audio352357Closure17(Audio352357 audiostreamer, AudioItem audioitem) {
        this$0 = audiostreamer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio352357.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The fields are all set before access$5100 runs and before the dialog is shown.
        Audio352357.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio352357.access$5500(this$0);
        this$0.showDialog(2);
    }
}
