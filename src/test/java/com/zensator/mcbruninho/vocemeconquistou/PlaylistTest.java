/*
 * Exercises Playlist on its own. A two-asset playlist built through PlaylistExpander is saved and
 * read back by PlaylistLoader, a missing file makes the load throw, next and previous are walked
 * under each advance reason, and an unreachable remote playlist entry makes build return null.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Two asset tracks with ALL_TRACKS repeat, built fresh on each call so that a change made in
     * one test never reaches another.
     */
    private Playlist assets() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio352285/playlist_0", "Tones");
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.addTracks(new String[] {"track_1.wav", "track_2.wav"}, new String[] {"One", "Two"},
                new String[] {"First", "Second"}, new String[] {"asset", "asset"}).build();
    }

    @Test
    public void savedPlaylistReadsBackWithItsTracksAndModes() throws Exception {
        Playlist saved = assets();
        // Current index 1 is set before saving so the reload can show that the index is kept.
        saved.setCurrentIndex(1);
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        saver.save(context, "Audio352285_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio352285_playlist.json");
        Playlist loaded = loader.getPlaylist(context);

        // The loader reads back the timestamp the saver wrote, so the two match after the round
        // trip.
        assertEquals(saver.timestamp, loader.timestamp);
        assertFalse(loader.hasFailed());
        assertTrue(loaded.matches(saved));
        assertEquals("Tones", loaded.name);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Second", loaded.getItem(1).description);
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws Exception {
        new Playlist.PlaylistLoader().load(context, "Audio352352_playlist.json");
    }

    @Test
    public void manualNextWrapsButAnEndedLastTrackStopsWithoutRepeat() {
        Playlist playlist = assets();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, a manual next from index 1, the last of two tracks, still wraps to 0;
        // previous from 0 wraps back to 1; a track ending at 1 sets the index to -1.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void anUnreachableRemotePlaylistFailsTheBuild() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio352285/playlist_0", null);
        // Port 1 on localhost gives the fetch of the playlist entry nothing to reach, so build
        // returns null instead of a playlist.
        assertEquals(null, expander.addTracks(new String[] {"http://localhost:1/none.m3u"}, new String[] {"x"},
                new String[] {"x"}, new String[] {"playlist"}).build());
        // Checked on the Audio352285 arrays from resources, separately from the failed build
        // above.
        assertTrue(Playlist.isExpandable(context, R.array.Audio352285_track_types, R.array.Audio352285_track_files));
    }
}
