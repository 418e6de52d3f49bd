/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the isXxx helpers without binding to the service. The loaded or expanded playlist is kept in a
 * static field that the SAVE and EXPAND actions read later, so a load or a setCurrentPlaylist call
 * must come before them. A CANCEL intent is caught in onStartCommand on the main thread and flags
 * the work running on the worker thread.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService queues intents and passes them to onHandleIntent one by one on a single
 * background thread, so the load, expand and save paths never overlap within one service instance.
 */
public class Audio352355_PlaylistManager extends IntentService {
    public Audio352355_PlaylistManager() {
        super("Audio352355_PlaylistManager");
    }

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * get them; every one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED     =
            "com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED     =
            "com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED     =
            "com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            "com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.ERROR";

    /**
     * Actions accepted by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD     =
            "com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE     =
            "com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by the incoming action intents and the outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before being
     * widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Static, so it outlives a single service instance and is shared with any caller of
     * getCurrentPlaylist or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy cancel whichever one is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Builds an intent that loads the playlist from the given file, whatever its age.
    static Intent withFilename(final Context context, final String filename) {
        // A maxAge of 0 makes loadPlaylist skip its freshness test, since that test only runs when
        // maxAgeMillis > 0.
        final Intent i = new Intent(
                ACTION_LOAD,
                null, // data
                context,
                Audio352355_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    // Possibly slow; do not call from UI thread.
    // If loaded from disk, return the loaded playlist; otherwise return null.
    // Does not broadcast any event.
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;

        }
        try {
            // Taken before the load, so time spent reading the file is not counted as age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load leaves the status at LOADING; onHandleIntent then sees the
            // cancellation and sets CANCELLED_LOADING.
            if (this.loader.isCancelled()) {
                return null;
            }
            if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // For example, with the default maxAge of 86,400,000 and a file stamped two days ago,
            // age is 172,800,000 and the playlist is rejected as STALE; a stamp later than now
            // gives a negative age and is rejected the same way.
            final long age = now - this.loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the PLAYLIST_LOADED broadcast, which onHandleIntent
            // sends only after this method returns.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND instead of ERROR_LOADING, so receivers of
            // PLAYLIST_NOT_LOADED can tell the two apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so any ContextWrapper can check progress from
     * outside the service; with no stored value it returns UNKNOWN, and a stored name that matches
     * no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs =
                c.getSharedPreferences(
                        "com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null && (prefs.contains("STATUS")))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Returns the same name as the preferences file used here, followed by a dot.
     */
    public static String getPrefsKeyPrefix() {
        return "com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.";
    }

    /**
     * Both writes are needed: the field feeds the EXTRA_STATUS of broadcasts from this instance,
     * and the preference feeds readStatus in other components.
     */
    private void setStatus(final PlaylistStatus s) {
        this.status = s;
        saveStatusPref("STATUS", s);
    }

    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    private void saveStatusPref(final String key, final PlaylistStatus val) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(
                        "com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously, so the new status is on disk before the caller
                // sends its broadcast.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return
                status == PlaylistStatus.SAVING ||
                        status == PlaylistStatus.EXPANDING;
    }

    /**
     * The broadcast manager must exist before onHandleIntent runs, because every result path sends
     * through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager =
                android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left to finish so the file is not cut off partway; a loader that
        // is only loading is marked cancelled.
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null &&
                (this.loader.isLoading() ||
                        this.loader.isSaving())) {
            this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        // Pending expansions are cancelled too, so a queued one does not start after the service
        // goes away.
        if (this.expander != null &&
                (this.expander.isRunning() ||
                        this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name, so callers must call setStatus before this to report the
     * right failure; filename and playlistId are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and never
     * reaches the loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Overwrites this.loader, so a later cancel or onDestroy acts on this save and not on an
        // earlier load.
        this.loader =
                new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, playlists older than one day are rejected; withFilename passes 0
            // to accept any age.
            final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after the load returns, so a CANCEL that arrives mid-load is
            // still reported as CANCELLED_LOADING and not as NOT_LOADED.
            final boolean loading = this.loader != null && this.loader.isCancelled();
            final boolean expanding = this.expander != null && this.expander.isCancelled();
            if (this.cancelled || loading || expanding) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the status carried
            // in EXTRA_STATUS tells which one.
            if (playlist == null) {
                final Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, this.status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(i);
            }
            else {
                broadcastPlaylistLoaded(playlist, filename);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Expansion rebuilds the current playlist with tracks taken from four parallel
            // string-array resources, keeping its id, name and playback settings.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist preExpandPlaylist = getCurrentPlaylist();
            if (preExpandPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Saved before any work so the failure broadcasts below can still name the playlist.
            final String derivedPlaylistId = preExpandPlaylist.id;
            // Each array id defaults to 0 when the extra is missing, and getStringArray throws
            // Resources.NotFoundException for an id that does not exist.
            final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveAfterExpandingFilename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag to be true and the filename to be non-empty; a null filename
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(saveAfterExpandingFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, preExpandPlaylist.id);
                return;
            }
            else if (preExpandPlaylist == null) {
                expandedPlaylist = null;
            }
            else {
                final Resources r = getResources();
                if (r == null) {
                    expandedPlaylist = null;
                }
                else {
                    this.expander =
                            new Playlist.PlaylistExpander(
                                    preExpandPlaylist.id,
                                    preExpandPlaylist.name);
                    if (this.expander != null) {
                        final String[] files = r.getStringArray(filesResId);
                        final String[] titles = r.getStringArray(titlesResId);
                        final String[] descriptions = r.getStringArray(descriptionsResId);
                        final String[] trackTypeStrs = r.getStringArray(trackTypesResId);
                        // These playback settings are copied from the old playlist, so only the
                        // track list changes.
                        this.expander.activityClassName = preExpandPlaylist.activityClassName;
                        this.expander.folder = preExpandPlaylist.folder;
                        this.expander.shuffleMode = preExpandPlaylist.shuffleMode;
                        this.expander.repeatMode = preExpandPlaylist.repeatMode;
                        expandedPlaylist =
                                this.expander.addTracks(files, titles, descriptions, trackTypeStrs).build();
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
            }
            // Checked after build so a cancel that arrived during addTracks wins over a successful
            // result.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, derivedPlaylistId);
                return;
            }
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, derivedPlaylistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion; the expanded one is
            // published as current by the broadcast call on the next line.
            AudioService.onPlaylistExpanded(preExpandPlaylist);
            broadcastPlaylistExpanded(expandedPlaylist);
            // The save runs after the EXPANDED broadcast, so listeners hear about the expansion
            // first and then a separate SAVED or ERROR broadcast.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static current playlist holds; if nothing was loaded or set,
            // savePlaylist reports ERROR_SAVING.
            final Playlist currentPlaylist = getCurrentPlaylist();
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
            ;
        }
    }

    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so any receiver that calls getCurrentPlaylist gets the expanded
            // playlist.
            setCurrentPlaylist(expandedPlaylist);
            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist,
                                         final String filename) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before the broadcast so receivers see the new playlist when they handle
            // PLAYLIST_LOADED.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        final String action = intent.getAction();
        if (!ACTION_CANCEL.equals(action)) {
            return super.onStartCommand(intent, flags, startId);
        }
        // This flag is read by the LOAD and EXPAND paths of onHandleIntent, and the loader and
        // expander are flagged as well so their own cancellation checks see it.
        this.cancelled = true;
        if (loader != null) {
            this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (expander != null) {
            this.expander.cancel();
        }
        // Stopping the service also runs onDestroy, which repeats the loader and expander
        // cancellation under its own conditions.
        stopSelf();
        // The CANCEL intent is still handed to the superclass and queued, where onHandleIntent
        // treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
