/*
 * Builds a TrackInfo from the tags of an asset track and hands it to a TrackInfoCallback.
 * doInBackground loads the descriptor's byte range into a MediaMetadataRetriever and reads it with
 * TrackInfo.read, then onPostExecute passes that value to the callback.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track through its file descriptor, which it closes. */
public class AssetInfoTask extends MetadataLoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... tracks) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(tracks[0].getFileDescriptor(), tracks[0].getStartOffset(), tracks[0].getLength());
            tracks[0].close();
        } catch (IOException | RuntimeException e) {
            // A failed setDataSource or close returns null, and onPostExecute passes that null on
            // to the callback.
            return null;
        }
        return TrackInfo.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
