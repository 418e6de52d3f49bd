/*
 * Drives AudioService directly under Robolectric, using a playlist expanded from the Audio352284
 * resource arrays. ShadowMediaPlayer reports every source as 1000 ms long, and each player the
 * service creates is recorded in creation order. Commands reach the service as started intents
 * that carry a track index, and each send idles the main looper so that posted work has run before
 * the assertions. The tests cover the expanded playlist's contents, the play, pause, seek and stop
 * cycle, advancing on completion under each repeat mode, next and previous in shuffled order, and
 * a play request for another playlist that waits for that playlist's manager.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled by the create listener set in setUp; tests fire a completion on a player chosen by
     * its position here, so each new player the service makes moves the later indices up by one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The expanded playlist's remote item points at TestServer.REMOTE_TRACK, so the server is
        // started before the expander builds.
        TestServer.start();
        // The second MediaInfo argument is the preparation delay, set to 0; the 1000 ms length is
        // the duration read back, and seekTo(500) falls within it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // The key set here is what the built playlist reports as its folder.
        expander.key = "Audio352284/playlist_1";
        playlist = expander.withResources(RuntimeEnvironment.getApplication(),
                R.array.Audio352284_track_files, R.array.Audio352284_track_titles,
                R.array.Audio352284_track_descriptions, R.array.Audio352284_track_types).build();

        service = Robolectric.setupService(AudioService.class);
        // The service built by setupService is swapped for the instance taken out of the binder's
        // serviceRef, so the test talks to the same object a bound client gets.
        service = ((ServiceBinder<AudioService>) service.onBind(new Intent())).serviceRef.get();
        service.setPlaylist(playlist);
    }

    /**
     * Puts index under the TRACK_INDEX extra, with -1 where the action needs no track, then idles
     * the main looper so that work the command posted has run.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(
                "com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", index), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void expandsTheRemotePlaylistIntoItsTracks() {
        assertEquals(4, playlist.size());
        assertEquals(AudioItem.Type.REMOTE, playlist.getItem(2).type);
        assertEquals(TestServer.REMOTE_TRACK, playlist.getItem(2).uri);
        assertEquals("Remote track", playlist.getItem(2).title);
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertEquals("Audio352284/playlist_1", playlist.folder);
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Track two", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // Pausing and then playing the same index resumes the existing player rather than making a
        // new one, so only one player exists.
        assertEquals(1, players.size());

        service.seekTo(500);
        // The idle lets any seek work the shadow player posted reach the service before the
        // position is read.
        ShadowLooper.idleMainLooper();
        assertEquals(500, service.getPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After a stop there is no track, and getPosition gives -1 rather than the last position.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextFollowsRepeatModeWhenATrackEnds() {
        send(service.getPlayAction(), 3);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the completion of index 3 replays index 3 on a new player, which is why
        // the next completion is fired on players.get(1).
        Shadows.shadowOf(players.get(0)).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last of four tracks wraps to index 0 and keeps playing
        // on a third player.
        Shadows.shadowOf(players.get(1)).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        // No idle is needed: with OFF, the end of the last track stops the service and clears its
        // current item within the completion call.
        Shadows.shadowOf(players.get(3)).invokeCompletionListener();
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void nextAndPreviousWalkTheShuffledOrder() {
        // Shuffle is set on the playlist itself, so the service walks the playlist's shuffled
        // order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 0);
        AudioItem first = service.getCurrentItem();
        // Shuffling again moves the playing item, and the assertion checks that the current index
        // follows the item to its new position.
        playlist.shuffle();
        int index = playlist.indexOf(first);
        assertEquals(index, playlist.getCurrentIndex());

        send(service.getNextAction(), -1);
        // Next takes one step in the shuffled order and wraps at four tracks; from index 3 it goes
        // to (3 + 1) % 4 = 0.
        assertEquals((index + 1) % 4, playlist.getCurrentIndex());
        assertTrue(AudioItem.areSame(playlist.getCurrentItem(), service.getCurrentItem()));
        send(service.getPrevAction(), -1);
        assertTrue(AudioItem.areSame(first, service.getCurrentItem()));
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        // A service intent for the Audio352285 manager, wrapped below in an immutable
        // PendingIntent and passed as the load intent for the requested playlist id.
        Intent load = new Intent().setClassName(RuntimeEnvironment.getApplication(), "Audio352285_PlaylistManager");
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", 1)
                .putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_ID", "Audio352285/playlist_0")
                .putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(RuntimeEnvironment.getApplication(), 0, load, PendingIntent.FLAG_IMMUTABLE)),
                0, 1);
        // The service does not play the other playlist at once: it starts the load intent, seen as
        // the next started service, and stays stopped.
        assertEquals(load.getComponent(), Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
        assertTrue(service.isStopped());

        playlist.id = "Audio352285/playlist_0";
        // Once the playlist carries the requested id and is announced, the service plays the
        // pending index 1, whose title is Track two.
        AudioService.onPlaylistLoaded(playlist);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());
        assertEquals("Track two", service.getNowPlayingText());
    }
}
