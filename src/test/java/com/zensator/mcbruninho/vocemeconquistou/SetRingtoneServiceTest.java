/*
 * Runs SetRingtoneService's intent handler for an asset track and checks four results: a copy in
 * the public Ringtones folder, the row it inserts into the media store, the default ringtone URI,
 * and a single local broadcast. A fake media-store provider and a broadcast receiver are both
 * registered before the service runs. The looper is idled afterwards so that the queued broadcast
 * reaches the receiver before the assertions.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The extras and the awaited action are built from this prefix plus a suffix, so they reach
     * the service and its broadcast only if the service uses the same full names.
     */
    private static final String PREFIX = "com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.";

    /**
     * The media store of a device the app targets (SDK 28), which takes a file's path; Robolectric's
     * own follows later SDKs' scoped storage.
     */
    static final class MediaStoreOfSdk28 extends ContentProvider {
        /**
         * Keeps every inserted row in arrival order; the list size doubles as the id handed back,
         * so the first insert gets id 1.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // For example, a first insert into the external audio URI returns that URI with "/1"
            // appended, which is the value checked for the default ringtone.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        /**
         * Only insert records anything; query, getType, delete and update answer null or 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void copiesAnAssetTrackAndSetsItAsTheDefaultRingtone() {
        Context context = RuntimeEnvironment.getApplication();
        MediaStoreOfSdk28 mediaStore = new MediaStoreOfSdk28();
        // Registering under the media-store authority sends the application resolver's media-store
        // calls to this provider for the duration of the test.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        final List<String> broadcasts = new ArrayList<>();
        // Records each received action, so the test can count how many times the service reported
        // success.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(PREFIX + "RINGTONE_SET"));

        // onHandleIntent is called directly on the test thread, so the copy and insert finish
        // before the next line runs.
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("track_1.wav", "Track one", null, AudioItem.Type.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio352284/playlist_1")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so without idling
        // it the receiver list would still be empty.
        ShadowLooper.idleMainLooper();

        // The service is expected to copy the asset under its own file name; a length above zero
        // shows that bytes were actually written.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track_1.wav");
        assertTrue(copy.length() > 0);
        // Only the first inserted row is examined, and it must point at the copied file's absolute
        // path.
        ContentValues values = mediaStore.inserted.get(0);
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Id 1 can only come from the fake provider, so this shows that the default ringtone was
        // set to the URI returned by the insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(1, broadcasts.size());
    }
}
