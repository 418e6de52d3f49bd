package com.zensator.mcbruninho.vocemeconquistou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and tells AudioCacheService how
 * it goes; every reply carries the request's extras. A response of an unacceptable MIME type is
 * refused. A CANCEL acts at once, in onStartCommand: it stops the download of its address that
 * runs or waits, if that was requested before the cancel.
 */
public class FileDownloader extends IntentService {
    /** The time of the last cancel request for each address. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives. onHandleIntent takes
        // requests one at a time on a worker thread. Recording the cancel here lets it reach a
        // download that is already running.
        if (intent != null && AudioCacheService.DOWNLOADER_ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
        }
        // The cancel intent is still queued, and onHandleIntent ignores it because it has an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A request counts as cancelled only if the cancel's time is at or after its own, so an
        // old cancel does not stop a later request for the same address. A missing time reads as
        // 0.
        return cancelTime != null && cancelTime >= request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A download request has no action; a cancel was handled in onStartCommand
        if (intent == null || intent.getAction() != null) {
            return;
        }
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            // String.valueOf turns a null content type into "null". Parameters after ";" are
            // dropped, so "audio/mpeg; charset=x" is checked as "audio/mpeg".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(type)) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            reply(new Intent(AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADING), intent);
            // This is -1 when the length is unknown. Then done never equals total, and only the
            // half-second rule sends progress.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a progress reply.
            long shown = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel is checked before each read, so stopping waits for at most one
                // buffer.
                for (int n; !isCancelled(intent) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress replies a second, and the last one
                    if (done == total || System.currentTimeMillis() - shown >= 500) {
                        shown = System.currentTimeMillis();
                        reply(new Intent(AudioCacheService.DOWNLOADER_BROADCAST_PROGRESS)
                                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total), intent);
                    }
                }
            }
            // A cancel that lands during the last chunk still counts: the file is deleted and the
            // reply is CANCELLED, not DOWNLOADED.
            if (isCancelled(intent)) {
                file.delete();
                reply(new Intent(AudioCacheService.DOWNLOADER_BROADCAST_CANCELLED), intent);
            } else {
                reply(new Intent(AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED), intent);
            }
        } catch (IOException e) {
            // The partial file is removed so it is never taken as a downloaded track.
            file.delete();
            reply(new Intent(AudioCacheService.DOWNLOADER_BROADCAST_ERROR)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()), intent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void reply(Intent reply, Intent request) {
        // The request's extras are copied last, so the receiver can tell which download this is.
        // They overwrite any reply extra with the same name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                reply.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
