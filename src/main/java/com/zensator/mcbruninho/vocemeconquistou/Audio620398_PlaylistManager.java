package com.zensator.mcbruninho.vocemeconquistou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zensator.mcbruninho.vocemeconquistou.Playlist.PlaylistExpander;
import com.zensator.mcbruninho.vocemeconquistou.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio620398_PlaylistManager extends IntentService {
    /** Intent action: load a playlist from local storage */
    private static final String ACTION_LOAD  = "com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.action.LOAD";
    /** Intent action: expand a playlist using string array resources. */
    private static final String ACTION_EXPAND = "com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.action.EXPAND";
    /** Intent action: save a playlist to local storage */
    private static final String ACTION_SAVE  = "com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.action.SAVE";
    /** Intent action: cancel loading or saving a playlist. */
    private static final String ACTION_CANCEL = "com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.action.CANCEL";

    /** Name of the shared preferences file holding the playlist manager status. */
    private static final String PREFS_NAME = "com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager";

    /** Instance name prefix for intent broadcasting. */
    public static String getPackagePrefix() {
        return "com.zensator.mcbruninho.vocemeconquistou" + ".Audio620398.PlaylistManager.";
    }
    /** Intent broadcast action: signals that a new playlist was properly initialised. */
    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() +  "broadcast.PLAYLIST_LOADED";
    /** Intent broadcast action: signals that playlist was not properly initialised. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Intent broadcast action: signals that a new playlist was properly resolved. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Intent broadcast action: signals that a new playlist was properly saved in local storage. */
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    /** Intent broadcast action: signals that a playlist could not be properly initialized, loaded or saved. */
    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    /** Parameter used in playlist load or save intents to specify the playlist file name. */
    private static final String EXTRA_FILENAME = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME";
    /** Parameter used in broadcasts to carry the playlist ID. */
    private static final String EXTRA_PLAYLIST_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID";
    /** Parameter used in playlist expansion intents to specify the resource ID of the file names string array. */
    private static final String EXTRA_FILES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID";
    /** Parameter used in playlist expansion intents to specify the resource ID of the track titles string array. */
    private static final String EXTRA_TITLES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID";
    /** Parameter used in playlist expansion intents to specify the resource ID of the track descriptions string array. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Parameter used in playlist expansion intents to specify the resource ID of the track types string array . */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
    /** Parameter used in playlist expansion intents to specify if the expanded playlist should be saved to local storage. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Parameter used in playlist load intents to specify the maximum age of a playlist to be loaded
     * from local storage. Age is measured in the number of milliseconds since the last save.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Parameter used in broadcasts to indicate the playlist manager status (see PlaylistStatus
     * enumeration for full list of possible status values).
     */
    private static final String EXTRA_STATUS = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS";

    /** In-memory shared playlist. */
    private static Playlist sharedPlaylist;

    // Broadcast mechanism that allows the playlist manager service to send application-wide broadcasts.
    private LocalBroadcastManager broadcaster;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Used to retrieve the current playlist status (@see PlaylistStatus)
     * without relying on the playlist manager to broadcast that information.
     * @param context the context used to obtain the shared preferences file in which the
     *                playlist manager stores its status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The status is persisted in shared preferences so that other components can query it
        // without a broadcast, and it outlives the service instance. UNKNOWN is returned when
        // nothing was saved yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored string is not a PlaylistStatus name, so only enum names
            // may be written under this key.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio620398_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so the file is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    public Audio620398_PlaylistManager() {
        super("Audio620398_PlaylistManager");
    }

    /**
     * Loads playlist from the given file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                long loadStartMillis = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // compute playlist age (in milliseconds) and reject it if older than the
                    // maximum age set by the caller
                    long ageMillis = loadStartMillis - loader.timestamp;
                    // A non-positive maximum age disables the age check, which is how
                    // createLoadIntent loads regardless of age. A negative age (save time later
                    // than load start, e.g. after a clock change) is treated as stale rather than
                    // fresh. Example: maxAgeMillis 86400000 and ageMillis 90000000 gives STALE.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist on the worker thread, before the
                        // loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfE) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioE) {
                ioE.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // no playlist to save OR no playlist file name specified
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // broadcast saving playlist
        setStatus(PlaylistStatus.SAVING);

        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // broadcast playlist successfully saved to local storage
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioE) {
            ioE.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is written to both the field and shared preferences, so readStatus and
     * the broadcasts report the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // filename the playlist was saved to
        broadcastIntent.putExtra(Audio620398_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus called right after a status change
                // sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel playlist (re)loader asynchronous tasks
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
        }

        // cancel playlist expander asynchronous tasks
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status, so setStatus must be called before
        // broadcastError to report the right failure.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            // name of the file being loaded or saved, whichever the case may be
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            // id of the playlist being expanded
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles cancel requests as soon as they arrive, outside the worker thread: flags the
     * cancellation, cancels the running loader and expander tasks and stops the service.
     * @param intent the start request.
     * @param flags additional data about this request.
     * @param startId unique identifier of this start request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the request is queued, so a cancel takes effect
        // while onHandleIntent is still busy with an earlier request. Other actions fall through
        // to the queue unchanged.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // set local status flag so asynchronous tasks know they have to cancel
            cancelled = true;

            // cancel playlist (re)loader asynchronous tasks
            if (loader != null) {
                loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
            }

            // cancel playlist expander asynchronous tasks
            if (expander != null) {
                expander.cancel();
            }
            // make sure the service is stopped
            this.stopSelf();
        }

        // The cancel intent is also queued, but onHandleIntent ignores it because no branch
        // matches ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tells whether the playlist manager is currently expanding.
     * @return true if the playlist manager is currently expanding; false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reflects the last persisted status, which may be left over from an instance that
        // was destroyed mid-task.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Tells whether the playlist manager is currently loading or expanding.
     * @return true if the playlist manager service is currently loading or expanding a playlist; false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tells whether the playlist manager is currently saving or expanding a playlist.
     * @return true if the playlist manager service is currently saving or expanding a playlist; false otherwise.
     */
    static boolean isBusy(ContextWrapper context) {
        // Loading does not count as busy here, while expanding counts as both loading and busy.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Loads, expands or saves the shared playlist, depending on the intent action, and
     * broadcasts the outcome.
     * @param intent the request to handle; its action selects the task.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean playlistLoaded;
            Playlist playlist;
            // default maximum age: one day
            final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after loading so that a cancel request arriving mid-load
                // reports CANCELLED_LOADING instead of a loaded or not-loaded result, even if a
                // playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlistLoaded = (playlist != null);
            }
            else {
                // bogus file name passed to load command by the caller
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // broadcast that playlist was successfully loaded
            if (playlistLoaded) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast is sent, so receivers
                    // calling getSharedPlaylist see the new playlist.
                    sharedPlaylist = playlist;
                    // filename currently being loaded
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // broadcast that playlist was not loaded from local storage
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status explains why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING,
                // as set by loadPlaylist.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                // filename currently being loaded
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from the playlist left by the last successful load or expansion, so
            // a load must have completed before an expand request is handled.
            Playlist crudePlaylist = sharedPlaylist;
            if (crudePlaylist == null) {
                // nothing loaded yet, so there is nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String expandedPlaylistId = crudePlaylist.id;

            // A missing resource ID defaults to 0, which getStringArray cannot resolve, so every
            // expansion intent must carry all four array IDs.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving requires the flag to be set; an empty file name turns it off here, while a
            // null name passes and is rejected later by savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Resources resources;
            Playlist expandedPlaylist;

            // The cancelled flag is never reset in this class, so once a cancel arrives every
            // later expansion on this instance is reported as cancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, crudePlaylist.id);
                return;
            }
            else if ((resources = getResources()) == null) {
                expandedPlaylist = null;
            }
            else {
                expander = new PlaylistExpander(
                        crudePlaylist.id, crudePlaylist.name);
                if (expander != null) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    PlaylistExpander playlistExpander = expander;
                    playlistExpander.folder = crudePlaylist.folder;
                    playlistExpander.activityClassName = crudePlaylist.activityClassName;
                    playlistExpander.shuffleMode = crudePlaylist.shuffleMode;
                    playlistExpander.repeatMode = crudePlaylist.repeatMode;
                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
                else {
                    expandedPlaylist = null;
                }
            }
            // was the expansion cancelled, successful or erroneous?
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandedPlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is notified with the playlist as it was before expansion, not the
                // expanded one.
                AudioService.onPlaylistExpanded(crudePlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on success, so a failed or cancelled
                    // expansion keeps the previous playlist available.
                    sharedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // save expanded playlist to local storage if requested
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(sharedPlaylist, filename);
        }
    }
}
