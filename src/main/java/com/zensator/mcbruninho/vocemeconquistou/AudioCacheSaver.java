package com.zensator.mcbruninho.vocemeconquistou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to the app's private file
 * of that name, then tells the service how it went; with no such map it saves nothing and
 * replies CANCELLED. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground promptly, or the
        // system stops the app. On API 26 and later, the "audio_cache" channel must exist.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles one intent at a time on its worker thread, so saves never run at
        // the same time.
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // With no registered map, the file is neither written nor touched.
        String result = AudioCacheService.SAVER_BROADCAST_CANCELLED;
        if (cacheMap != null) {
            try {
                // write holds the map's lock while writing. Because the file is truncated when
                // opened, a failure part way through can leave it partly written, and ERROR is
                // replied.
                cacheMap.write(this, filename);
                result = AudioCacheService.SAVER_BROADCAST_SAVED;
            } catch (IOException e) {
                result = AudioCacheService.SAVER_BROADCAST_ERROR;
            }
        }
        reply(result, intent);
    }

    /** Tells AudioCacheService the result, with the request's extras. */
    void reply(String result, Intent request) {
        // putExtras copies the request's extras, so the reply carries the file name, or the
        // updater's key and path, back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
