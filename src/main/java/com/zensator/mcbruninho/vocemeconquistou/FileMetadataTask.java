/*
 * Reads a track's tags on a background thread and passes them to the callback on the main thread.
 * doInBackground opens the source and builds the TrackInfo, and onPostExecute hands it on, null
 * included.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a local path or an http(s) address. */
public class FileMetadataTask extends MetadataLoadTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // http and https addresses use the overload that takes request headers, here an empty
            // map; anything else is opened as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
        } catch (RuntimeException e) {
            // A source that cannot be opened gives the callback null instead of a TrackInfo.
            return null;
        }
        return TrackInfo.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
