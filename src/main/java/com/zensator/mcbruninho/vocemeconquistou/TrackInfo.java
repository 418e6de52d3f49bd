package com.zensator.mcbruninho.vocemeconquistou;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of an asset, file or remote track. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the track the retriever was given, then releases the retriever. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();

        try {
            // extractMetadata gives null for a missing tag, so any field may be null.
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // The retriever is released only after all four reads, since a released retriever
            // can't be read.
            retriever.release();
        } catch (IOException e) {
            // Released or not, the tags are read.
        }
        return info;
    }
}
