/*
 * Builds each of the nine Audio<number>_PlaylistManager services by reflection, one parameterized
 * run per number, and calls its onHandleIntent directly on the test thread. A receiver registered
 * with LocalBroadcastManager collects the manager's broadcasts, and handle turns them into short
 * "name status" strings so that each test can compare the whole sequence at once. The tests cover
 * a load with no saved file, an expansion that saves and is then loaded while fresh and later
 * stale, and a cancel that arrives before the expansion is handled.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The nine screens' playlist managers, driven through their intents as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String APP = "com.zensator.mcbruninho.vocemeconquistou.";
    /**
     * Extra keys share a single PlaylistManager prefix, while action and broadcast names carry the
     * screen number through prefix.
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> managers() {
        List<Object[]> numbers = new ArrayList<>();
        // Each number picks the manager class, its four resource arrays and its saved file name.
        for (String n : "352284 352285 352352 352353 352355 352357 352360 352361 620398".split(" ")) {
            numbers.add(new Object[] {n});
        }
        return numbers;
    }

    private final String number;
    private final String prefix;
    private final List<Intent> received = new ArrayList<>();
    private Service manager;

    public PlaylistManagerTest(String number) {
        this.number = number;
        // Actions and broadcasts are named under APP + Audio<number>.PlaylistManager., and handle
        // strips this back off so that names read as broadcast.X.
        this.prefix = APP + "Audio" + number + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // create() runs only onCreate; intents never go through the service's own queue but are
        // handed straight to onHandleIntent by handle.
        manager = Robolectric.buildService(Class.forName(APP + "Audio" + number + "_PlaylistManager").asSubclass(Service.class))
                .create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are appended in delivery order; handle reads the list and then clears
                // it, so each call sees only its own broadcasts.
                received.add(intent);
            }
        }, filter);
    }

    /** Handles the intent on this thread and gives the broadcasts it sent, by name and status. */
    private List<String> handle(Intent intent) throws Exception {
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Every handled intent gets the same FILENAME extra, Audio<number>_playlist.json, so
        // saving and loading within a test use one file.
        onHandleIntent.invoke(manager, intent.putExtra(EXTRA + "FILENAME", "Audio" + number + "_playlist.json"));
        // Local broadcasts are delivered through the main looper, so it is idled before the list
        // is read.
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : received) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // For example, prefix + broadcast.PLAYLIST_NOT_LOADED with status NOT_FOUND becomes
            // "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"; without a status only the name is kept.
            names.add(broadcast.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
        }
        received.clear();
        return names;
    }

    /** The manager's static method that takes (or, with null, gives) the screen's playlist. */
    private Object playlistField(Playlist seed) throws Exception {
        for (Method method : manager.getClass().getDeclaredMethods()) {
            // With a seed it looks for a static method taking exactly one Playlist; with null, a
            // static method taking no arguments and returning Playlist; the first match in
            // getDeclaredMethods order is invoked.
            if (Modifier.isStatic(method.getModifiers()) && (seed != null
                    ? Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})
                    : method.getParameterCount() == 0 && method.getReturnType() == Playlist.class)) {
                return seed != null ? method.invoke(null, seed) : method.invoke(null);
            }
        }
        throw new AssertionError("no static playlist method");
    }

    private Intent expand() throws Exception {
        // The seed is given ALL_TRACKS so the test can see that the expanded playlist keeps the
        // repeat mode of the one the manager already held.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander("Audio" + number + "/playlist", "Seed");
        seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlistField(seed.build());
        // Resource ids are read from R.array by field name, because each number has its own four
        // arrays.
        Class<?> array = R.array.class;
        // SAVE_AFTER_EXPANDING makes the handled expansion send PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array.getField("Audio" + number + "_track_files").getInt(null))
                .putExtra(EXTRA + "TITLES_RES_ID", array.getField("Audio" + number + "_track_titles").getInt(null))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array.getField("Audio" + number + "_track_descriptions").getInt(null))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array.getField("Audio" + number + "_track_types").getInt(null))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void aMissingFileIsNotLoadedSoTheScreenExpands() throws Exception {
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"),
                handle(new Intent(prefix + "action.LOAD")));
    }

    @Test
    public void expandsAndSavesThenLoadsTheFileWhileItIsFresh() throws Exception {
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), handle(expand()));
        Playlist expanded = (Playlist) playlistField(null);
        assertEquals(4, expanded.size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        // A max age of 86400000 ms, one day, accepts the file that was just saved.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"),
                handle(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
        // The FRESH status is stored under STATUS in preferences named by prefix without its
        // trailing dot.
        assertEquals(PlaylistStatus.FRESH.name(), manager.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                Context.MODE_PRIVATE).getString("STATUS", null));

        // Sleeping 5 ms makes the file older than the 1 ms max age given next, so the same file is
        // now reported as STALE.
        Thread.sleep(5);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED STALE"),
                handle(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
    }

    @Test
    public void aCancelledExpansionIsReportedOnce() throws Exception {
        Intent expand = expand();
        // CANCEL goes through onStartCommand before the expansion is handled; the expansion then
        // yields a single ERROR with CANCELLED_EXPANDING and no EXPANDED or SAVED broadcast.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING"), handle(expand));
    }
}
