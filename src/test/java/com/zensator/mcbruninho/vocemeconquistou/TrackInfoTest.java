/*
 * Runs RemoteTrackInfoTask against the loopback TestServer and AssetInfoTask against Robolectric's
 * metadata shadow. Each callback appends what it receives to calls. await pumps the main looper so
 * that results posted by the tasks are delivered, then the test compares the collected entries.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Callback values are added in call order; onError adds two entries, the html and then the
     * code.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each test resets the server's answers to the defaults, so a page replaced by one test
        // does not leak into the next.
        TestServer.start();
    }

    /** Runs the main looper until the task has called back. */
    private void await() throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about five seconds, and stops at the first entry;
        // later callbacks are not waited for.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private void lookUpStream() throws InterruptedException {
        new RemoteTrackInfoTask(new RemoteTrackInfoTask.Listener() {
            @Override
            public void onResult(ListenerStats stats) {
                // A null result is stored as a marker string, so an expected list can be compared
                // in one assertion.
                calls.add(stats == null ? "no stats" : stats);
            }

            @Override
            public void onError(String html, int code) {
                calls.add(html);
                calls.add(code);
            }
        }).execute(TestServer.STREAM);
        await();
    }

    @Test
    public void readsTheStreamServersListenerFigures() throws Exception {
        lookUpStream();
        ListenerStats stats = (ListenerStats) calls.get(0);

        // The default status page is "3,1,10,100,2,128,Placeholder Song"; its first six fields map
        // in this order, and the seventh becomes the description.
        assertEquals(Arrays.asList(3, 1, 10, 100, 2, 128), Arrays.asList(stats.currentListeners, stats.status,
                stats.peakListeners, stats.maxListeners, stats.uniqueListeners, stats.bitrate));
        assertEquals("Placeholder Song", stats.getDescription());
    }

    @Test
    public void anAnswerThatIsNoStatusLineGivesItsHtmlThenNoStats() throws Exception {
        // Replaces the status page with HTML that has no comma-separated figures.
        TestServer.serve("/7.html", "text/html", "<html>not stats</html>");
        lookUpStream();
        // The expected order is onError with the page and -1, then onResult with null.
        assertEquals(Arrays.<Object>asList("<html>not stats</html>", -1, "no stats"), calls);
    }

    @Test
    public void readsAnAssetTracksTags() throws Exception {
        // Every file descriptor is mapped to the key "track_1", so metadata registered under that
        // key is returned for the opened asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "track_1");
        ShadowMediaMetadataRetriever.addMetadata("track_1", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata("track_1", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maker");
        ShadowMediaMetadataRetriever.addMetadata("track_1", MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        AssetFileDescriptor track = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio352284/playlist_1/track_1.wav");

        new AssetInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                calls.add(info);
            }
        }).execute(track);
        await();
        TrackInfo info = (TrackInfo) calls.get(0);

        // No album tag was added, so album is expected to be null.
        assertEquals(Arrays.asList("Tone", "Maker", null, "2017"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
    }
}
