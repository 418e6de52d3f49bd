package com.zensator.mcbruninho.vocemeconquistou;

/** Receives a track's tags from AssetInfoTask or FileMetadataTask on the main thread. */
public interface TrackInfoCallback {
    /** @param info the tags, or null when they can't be read */
    void onTrackInfo(TrackInfo info);
}
