/*
 * Copies a track into the public ringtone, notification or alarm folder, registers the copy with
 * the media store flagged for that sound type, and makes it the default for that type.
 * onHandleIntent runs on the IntentService worker thread: it picks the folder from the type extra,
 * removes any media-store row already held for the target path, streams the bytes from open(),
 * then inserts the new row and sets the default. An IOException or RuntimeException at any step
 * switches the result to the error action. A local broadcast without extras is sent in both cases.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Sets a track as the default ringtone, notification or alarm sound, and broadcasts RINGTONE_SET or ERROR. */
public class SetRingtoneService extends IntentService {
    /**
     * The service's full class name plus a dot, so these extra and action names cannot clash with
     * those of other components.
     */
    private static final String PREFIX = "com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the ringtone; the same value also picks the folder
        // and the flags below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = BROADCAST_RINGTONE_SET;

        try {
            // TYPE_NOTIFICATION picks Notifications and TYPE_ALARM picks Alarms; any other value,
            // TYPE_RINGTONE or not, falls back to Ringtones.
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                            : Environment.DIRECTORY_RINGTONES);
            // Only the last path segment of the uri is kept, so "songs/track.mp3" becomes
            // "track.mp3", and two tracks with the same file name overwrite each other's copy.
            File file = new File(dir, new File(item.uri).getName());
            // The result of mkdirs is ignored; if the folder can't be made, the FileOutputStream
            // below throws and the error broadcast follows.
            dir.mkdirs();
            // Deletes any earlier row for this path first, so that writing the same file again
            // does not leave an old row behind next to the one inserted below.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});

            // Both streams are closed on leaving this block, which flushes the copy before the
            // media store is told about it.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three known types exactly one of these flags is true; for any other type
            // value none is, although the file still lands in Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A missing uri is turned into an IOException, so that it takes the same error path as
            // a failed copy.
            if (uri == null) {
                throw new IOException("Media store insert returned no uri");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // Only the action changes; the broadcast below is still sent.
            result = BROADCAST_ERROR;
        }

        // Sent through LocalBroadcastManager, so only receivers registered there hear it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** Opens an asset under the playlist's folder, a file path or an http address. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is joined to the asset name with a slash: folder "tracks" and uri
            // "a.mp3" open "tracks/a.mp3".
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        // Any item that is neither an asset nor remote is read as a local file path.
        return item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }
}
