package com.zensator.mcbruninho.vocemeconquistou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into a new map, registers the map with
 * AudioCacheService under the file's name, then tells the service how the load went. The reply
 * carries the request's extras: the file name and whether the load is a merge-and-delete.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The map is registered only when read succeeds; on either failure nothing is registered.
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = AudioCacheService.LOADER_BROADCAST_LOADED;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = AudioCacheService.LOADER_BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = AudioCacheService.LOADER_BROADCAST_ERROR;
        }
        // putExtras copies the request's extras, so the reply carries the file name and merge flag
        // back unchanged.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
