/*
 * Robolectric tests of AudioCacheService that run its helper services by hand. Each test starts
 * the service or calls its methods, takes the FileDownloader, AudioCacheLoader or AudioCacheSaver
 * start intents from the shadow application, calls onHandleIntent on the test thread, then idles
 * the main looper so that local broadcasts reach the receiver. The receiver records each of the
 * listed actions, and the tests check which were sent. TestServer is started before each test and
 * supplies the track addresses. Together the tests cover downloading, finding and deleting a
 * cached file, refusing an HTML answer, cancelling before the download runs, and saving, loading
 * and merging cache files.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are written by hand from this prefix, such as PREFIX +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String PREFIX = "com.zensator.mcbruninho.vocemeconquistou.";
    private static final String URI = TestServer.REMOTE_TRACK;

    /**
     * Filled on the main looper as broadcasts are delivered; a test may clear it to check only
     * what comes after.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Only created; the tests call onStartCommand or the service's methods directly instead of
        // starting it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // Lets broadcasts that carry the default category match too; intents without categories
        // still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADING,
                AudioCacheService.DOWNLOADER_BROADCAST_PROGRESS, AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED}) {
            filter.addAction(action);
        }
        // Local broadcasts are delivered on the main looper, which is why the tests idle it before
        // checking received.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Each test gets a new service, destroyed here.
        controller.destroy();
    }

    /** The next service start for the class, skipping starts of other services. */
    private Intent next(Class<?> serviceClass) {
        // getNextStartedService takes each start off the queue, so the starts of other services
        // skipped on the way are lost to later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + serviceClass.getSimpleName());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Runs the main looper until the action arrives, for at most two seconds. */
    private void await(String action) throws InterruptedException {
        // 200 rounds of a 10 ms sleep make two seconds; each round idles the main looper so that a
        // broadcast posted meanwhile is delivered. On timeout it returns without failing, and the
        // next assertion fails instead.
        for (int i = 0; i < 200 && !actions().contains(action); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private FileDownloader downloader() {
        // A new FileDownloader, only created, so onHandleIntent can be run synchronously on the
        // test thread.
        return Robolectric.buildService(FileDownloader.class).create().get();
    }

    private void runLoader() {
        // Runs the loader synchronously on the next AudioCacheLoader start, then delivers its
        // broadcasts.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadsIntoTheCacheFolderThenFindsItThereAndDeletesIt() throws Exception {
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", URI), 0, 1);
        // The item is QUEUED as soon as the start is handled, before the downloader has run.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(URI).state);
        downloader().onHandleIntent(next(FileDownloader.class));
        ShadowLooper.idleMainLooper();

        assertTrue(actions().containsAll(Arrays.asList(AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADING,
                AudioCacheService.DOWNLOADER_BROADCAST_PROGRESS, AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED)));
        File file = new File(service.getFilePath(URI));
        assertEquals(service.getCacheDirectory(), file.getParent());
        // The cached file must hold all 4096 bytes the test server sends for the track.
        assertEquals(4096, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(URI).state);
        assertTrue(service.getItem(URI).cached);
        // The service must leave the foreground once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second download finds the file and leaves the foreground alone
        received.clear();
        // download returns true for a file already cached, but sends only ALREADY_IN_CACHE and
        // starts no service.
        assertTrue(service.download(URI));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_ALREADY_IN_CACHE), actions());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", URI), 0, 2);
        // Waits on the loop instead of a single idle, since the test leaves room for the delete to
        // finish later.
        await(AudioCacheService.BROADCAST_DELETED);
        assertFalse(file.exists());
        assertFalse(service.isFileCached(URI));
        // After the delete the item is kept but goes back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(URI).state);
    }

    @Test
    public void refusesAnHtmlAnswerWithItsMessage() {
        // The track's address now answers with HTML, which must be refused instead of saved.
        TestServer.serve("/remote.wav", "text/html", "<html>Not found</html>");
        assertTrue(service.download(URI));
        downloader().onHandleIntent(next(FileDownloader.class));
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(URI).state);
        assertFalse(new File(service.getFilePath(URI)).exists());
        // indexOf gives -1 when no error was broadcast, and get(-1) then throws, failing the test.
        Intent error = received.get(actions().indexOf(AudioCacheService.BROADCAST_ERROR));
        // The error names the track's address in its FILE extra, and its message mentions the
        // content type.
        assertEquals(URI, error.getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownloadAtOnce() {
        assertTrue(service.download(URI));
        service.cancelDownload(URI);
        // download and cancelDownload each started FileDownloader: the first intent is the
        // download, the second the cancel.
        Intent download = next(FileDownloader.class);
        FileDownloader downloader = downloader();
        // The cancel is handled through onStartCommand before the download runs, so the download
        // must stop without writing a file.
        downloader.onStartCommand(next(FileDownloader.class), 0, 1);
        downloader.onHandleIntent(download);
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(URI).state);
        assertFalse(new File(service.getFilePath(URI)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savesACacheFileThenLoadsItBackToMergeAndDeleteIt() throws Exception {
        String other = TestServer.BASE + "other.wav";
        // Loading a cache file that does not exist yet must send only the error broadcast.
        service.switchToFile("old");
        runLoader();
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_ERROR), actions());

        // A changed position alone makes the cache count as changed
        service.setItemProgress(URI, 5);
        // With ONLY_IF_CHANGED the save goes ahead only because of the progress change just made.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 1);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        // The saver must run in the foreground as soon as it is created.
        assertTrue(shadowOf(saver).getLastForegroundNotification() != null);
        saver.onHandleIntent(next(AudioCacheSaver.class));
        ShadowLooper.idleMainLooper();
        assertTrue(actions().contains(AudioCacheService.BROADCAST_SAVED));
        // Cache files are kept in the app's private files folder, as getFileStreamPath shows.
        assertTrue(app.getFileStreamPath("old").exists());

        service.switchToFile("new");
        runLoader();
        // The other track is known only in the "new" cache, so after the merge it must still be
        // there.
        service.setItemStatus(other, CacheItem.CacheState.READY);
        // Starts a loader run that reads "old" into the current cache and then deletes that file;
        // the runLoader below carries it out.
        service.mergeAndDelete("old");
        runLoader();
        await(AudioCacheService.BROADCAST_DELETED);

        // The progress of 5 saved in "old" must survive the merge.
        assertEquals(5, service.getItem(URI).progress);
        assertTrue(service.hasItem(other));
        assertFalse(app.getFileStreamPath("old").exists());
        // With "old" gone, a second merge starts no service.
        service.mergeAndDelete("old");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
