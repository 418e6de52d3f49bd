package com.zensator.mcbruninho.vocemeconquistou;

import android.content.Intent;

import java.io.IOException;

/**
 * Marks a downloaded track as downloaded in the cache file its download was made for, once that
 * file is no longer AudioCacheService's current one, and saves that file. Its map is the one
 * registered for the file, else the file's contents. The reply carries the request's extras: the
 * key, the path and the autoplay extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = AudioCacheService.UPDATER_BROADCAST_SAVED;
        try {
            // A registered map is used first, so its in-memory changes are kept. Otherwise the
            // file is read; a missing file throws an IOException and gives ERROR.
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                cacheMap = AudioCacheMap.read(this, filename);
            }
            // Each setter notifies statusCallback when the map has one, so a registered map
            // reports twice here.
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The map is written even when it was read from disk, since that copy is registered
            // nowhere else.
            cacheMap.write(this, filename);
        } catch (IOException e) {
            result = AudioCacheService.UPDATER_BROADCAST_ERROR;
        }
        // reply comes from AudioCacheSaver, as does the foreground start in onCreate.
        reply(result, intent);
    }
}
