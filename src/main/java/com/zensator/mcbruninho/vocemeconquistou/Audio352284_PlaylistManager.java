/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. LOAD reads a saved playlist through PlaylistLoader and keeps it in
 * a static field. EXPAND builds a new playlist from the kept one plus string-array resources
 * through PlaylistExpander, and can save it afterwards; SAVE writes the kept playlist to a file.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, which the static
 * helpers read back, and reports its outcome as a local broadcast. A CANCEL intent is acted on in
 * onStartCommand on the main thread, setting flags that the worker checks after each step.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.zensator.mcbruninho.vocemeconquistou.Playlist.PlaylistExpander;
import com.zensator.mcbruninho.vocemeconquistou.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio352284_PlaylistManager extends IntentService {

    /**
     * Volatile because the loader and expander are created on the worker thread but cancelled from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value written by setStatus; broadcastError reads it to fill the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist stays available to getLoadedPlaylist and to later EXPAND and SAVE
     * requests after this service instance is destroyed, as long as the process lives.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class, so it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Builds a LOAD intent for this service. The max age of 0 disables the staleness check in
     * loadPlaylist, so a file of any age is accepted; without the extra, onHandleIntent would fall
     * back to its 86,400,000 ms default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.action.LOAD", null,
                        context, Audio352284_PlaylistManager.class);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * not stale; every other path returns null after setting the matching status. On success it
     * sets FRESH and notifies AudioService before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the file's age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.hasFailed()
                    || playlistLoader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            final long savedAtMillisecs = playlistLoader.timestamp;
            // Example: with maxAgeMillisecs 86,400,000 and a file saved 90,000,000 ms ago, the age
            // exceeds the limit and the result is STALE; a timestamp later than now gives a
            // negative age, which is also STALE.
            final long ageMillisecs = now - savedAtMillisecs;
            // A non-positive maximum age disables the staleness check.
            if (maxAgeMillisecs > 0
                    && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so any component holding a ContextWrapper can
     * query progress without reaching this service instance. Returns UNKNOWN when nothing was
     * stored yet; a stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusPrefs =
                context.getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null
                && statusPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(statusPrefs
                    .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The same string as the preferences file name used for the status, followed by a dot.
     */
    public static String getKeyPrefix() {
        return "com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.";
    }

    static void setLoadedPlaylist(final Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Writes the playlist with a new PlaylistLoader. Success sets SAVED and sends PLAYLIST_SAVED.
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the error handling below from running after a successful
                // save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the persisted copy together, so readStatus and broadcastError agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences statusPrefs =
                getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            final SharedPreferences.Editor statusEditor =
                    statusPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so the new status is stored before
                // setStatus returns.
                statusEditor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast whose STATUS extra is the current status field, so callers set the
     * specific error status first. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from outside the
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audio352284_PlaylistManager() {
        super("Audio352284_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay within this app's process. This is set before any intent is handled,
        // since onCreate runs before onStartCommand.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so destroying the service does not
        // cut off a save; a load in progress is cancelled through its cancelReason.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.cancelReason =
                    PlaylistLoader.CancelReason.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the default is 86,400,000 ms, a limit of 24 hours.
            long maxAgeMillisecs = intent.getLongExtra(
                    "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation takes precedence over a returned playlist, so no LOADED broadcast
                // follows a cancel.
                if (cancelled ||
                        (playlistLoader != null
                                && playlistLoader.isCancelled() )
                        || (playlistExpander != null
                                && playlistExpander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p != null) {
                    if (p != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is kept before the broadcast is sent, so receivers that
                        // call getLoadedPlaylist find it.
                        loadedPlaylist = p;
                        broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null result is broadcast as PLAYLIST_NOT_LOADED with the status
                    // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            }
            // Reached only for a null or empty filename.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works from the playlist kept by an earlier LOAD, EXPAND or setLoadedPlaylist.
            // With none, it ends with ERROR_EXPANDING and an ERROR broadcast that carries neither
            // a filename nor an id.
            Playlist p = loadedPlaylist;
            if (p != null) {
                final String playlistId = p.id;
                // Each id names a string-array resource read below; an absent extra gives 0.
                final int filesResId = intent.getIntExtra(
                        "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID",
                        0);
                final int titlesResId = intent.getIntExtra(
                        "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                final String filename = intent.getStringExtra(
                        "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME");
                // A missing filename is null, which passes the empty-string test, so a save is
                // still attempted and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename))
                                && intent.getBooleanExtra(
                                "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                Playlist playlist = null;
                // A CANCEL that arrived before this intent ran stops the expansion before any work
                // starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and name from the kept playlist. The folder,
                        // shuffle mode, activity class name and repeat mode are copied over before
                        // the tracks are added.
                        playlistExpander = new PlaylistExpander(p.id, p.name);
                        if (playlistExpander != null) {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final PlaylistExpander expander = playlistExpander;
                            expander.folder = p.folder;
                            expander.shuffleMode = p.shuffleMode;
                            expander.activityClassName = p.activityClassName;
                            expander.repeatMode = p.repeatMode;
                            playlist = expander
                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel during the build wins over any returned playlist; a null playlist
                // without a cancel is an ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the playlist that the expansion started from, while
                    // the built playlist replaces the kept one below.
                    AudioService.onPlaylistExpanded(p);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and then SAVED or an ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again and then sets SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist,
                    intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME"));
        } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null&&
                "com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelReason =
                        PlaylistLoader.CancelReason.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
