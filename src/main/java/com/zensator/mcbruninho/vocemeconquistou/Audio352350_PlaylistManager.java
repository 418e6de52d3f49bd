/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so static helpers like readStatus and isExpanding
 * can check progress from any context without a running instance. A loaded or expanded playlist is
 * kept in the static currentPlaylist, and EXPAND and SAVE work on it, so a LOAD or
 * setCurrentPlaylist must come first. Cancellation arrives through onStartCommand on the main
 * thread, which flags the running loader or expander before the worker thread checks them.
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

import static com.zensator.mcbruninho.vocemeconquistou.PlaylistStatus.*;
import static com.zensator.mcbruninho.vocemeconquistou.Playlist.PlaylistLoader.CancelReason.CANCELLED;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio352350_PlaylistManager extends IntentService {
	/**
	 * Request actions matched in onHandleIntent; CANCEL is also checked in onStartCommand so that
	 * it takes effect before queued work runs.
	 */
	private static final String ACTION_LOAD = "com.zensator.mcbruninho.vocemeconquistou.Audio352350.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.zensator.mcbruninho.vocemeconquistou.Audio352350.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.zensator.mcbruninho.vocemeconquistou.Audio352350.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.zensator.mcbruninho.vocemeconquistou.Audio352350.PlaylistManager.action.CANCEL";

	// Broadcast Notifications
	private static final String ACTION_PLAYLIST_LOADED = "com.zensator.mcbruninho.vocemeconquistou.Audio352350.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcasts sent through LocalBroadcastManager, so only this app's receivers get them; each
	 * carries CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = "com.zensator.mcbruninho.vocemeconquistou.Audio352350.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zensator.mcbruninho.vocemeconquistou.Audio352350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.zensator.mcbruninho.vocemeconquistou.Audio352350.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.zensator.mcbruninho.vocemeconquistou.Audio352350.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and outgoing broadcasts; STATUS holds a PlaylistStatus
     * name, and the RES_ID extras are string-array resource ids used by EXPAND.
     */
    private static final String EXTRA_STATUS = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives the service instance, which the IntentService stops once its queue is
     * empty; EXPAND and SAVE read it, and LOAD and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist = null;

	/**
	 * Used only when a LOAD intent has no max-age extra; createLoadIntent always puts 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private	volatile	Playlist.PlaylistLoader
                        loader;
	private	volatile	Playlist.PlaylistExpander
                        expander;
	/**
	 * Mirrors the persisted preference; broadcastError and the not-loaded broadcast send its name
	 * so receivers can tell which failure happened.
	 */
	private	volatile	PlaylistStatus
                        status = UNKNOWN;
    private             android.support.v4.content.LocalBroadcastManager
                        broadcaster;
    /**
     * Set only by a CANCEL request and never cleared in this code, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Creates an intent that starts this service to perform action LOAD with
     * the given filename and no age limit.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing the class makes the intent explicit, so it starts this service no matter what
        // its action is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio352350_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	public Audio352350_PlaylistManager() {
		super("Audio352350_PlaylistManager");
	}

	/**
	 * Returns null on cancel, failure, stale data or a missing file, and sets a status for each
	 * case except cancel; the caller reads that status to choose its broadcast.
	 */
	private Playlist loadPlaylist(String filenameWithoutExtension, long maxAgeMillis) {
		Playlist playlist = null;

		// Assigned to the field before loading so that a CANCEL arriving meanwhile can set
		// cancelReason on this loader.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
            try {
                long now, age;
                // The time is taken before load, so the age is measured from when the request
                // started.
                now = System.currentTimeMillis();
                loader.load(this, filenameWithoutExtension);
                // A loader that was cancelled or has failed gives no playlist. A failed load is
                // recorded as ERROR_LOADING; for a cancelled one the caller sets the status.
                if(loader.isCancelled() || loader.hasFailed()) {
                    if(!loader.isCancelled()) {
                        setStatus(ERROR_LOADING);
                    }
                    return null;
                }
                age = now - loader.timestamp;
                // Example: maxAgeMillis 86400000 and a timestamp 30 hours old gives an age of
                // 108000000, which is larger, so STALE. A negative age, from a timestamp in the
                // future, also counts as stale. A limit of 0 or less accepts any age.
                if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(FRESH);
                // AudioService is told only about a fresh, accepted playlist, before the LOADED
                // broadcast goes out.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		// The same preference file putStatusPref writes to; its name plus a dot is what
		// getPreferencePrefix returns.
		SharedPreferences prefs = context.getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.Audio352350.PlaylistManager", Context.MODE_PRIVATE);

		if(prefs != null) {
			if(prefs.contains(PREF_STATUS)) {
				// Stores are written with enum names, so valueOf turns them back into constants;
				// with no stored value the result is UNKNOWN.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPreferencePrefix() {
		return "com.zensator.mcbruninho.vocemeconquistou.Audio352350.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename still goes into the error broadcast, where broadcastError
		// leaves out a null filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(SAVING);

		// This loader wraps the given playlist for writing and replaces the field, so a later
		// onDestroy sees a saving loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, so the field and the preference always move together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, this.status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bc = new Intent();
		bc.setAction(ACTION_PLAYLIST_SAVED);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bc);
	}

	private void putStatusPref(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.Audio352350.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit writes synchronously, so a readStatus on another thread sees the new
				// status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent bc = new Intent();
		bc.setAction(ACTION_ERROR);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
        // setStatus is called before every broadcastError, so this carries the status that
        // explains the error.
        bc.putExtra(EXTRA_STATUS, status.name());
        if(playlistFilename != null) {
            bc.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if(playlistId != null) {
            bc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bc);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == LOADING || s == EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == SAVING || s == EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // A save that is under way, with status SAVING, is left to finish; only loading or saving
        // loaders in other states are marked cancelled.
        if(status != SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelReason = CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 *
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, the 24-hour default applies; createLoadIntent puts 0, which means no
            // limit.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist p = loadPlaylist(filename, maxAgeMillis);
            // A cancel that arrived during loading, by the flag, the loader or the expander, sends
            // CANCELLED_LOADING below and no playlist broadcast.
            if (!cancelled && (loader == null || !loader.isCancelled())) {
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (p != null) {
                        if (p != null) {
                            Intent bc = new Intent();
                            bc.setAction(ACTION_PLAYLIST_LOADED);
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            bc.putExtra(EXTRA_FILENAME, filename);
                            bc.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(bc);
                        }
                        return;
                    }

                    // p is null here, and status already holds the reason from loadPlaylist, such
                    // as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent bc = new Intent();
                    bc.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    bc.putExtra(EXTRA_STATUS, status.name());
                    bc.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bc);
                    return;
                }
            }

            setStatus(CANCELLED_LOADING);
            broadcastError(filename, null);
            return;

        }

        if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);
			// Expansion reads the shared currentPlaylist and sets no new loader; with none present
			// the request fails at once with ERROR_EXPANDING.
			Playlist p = null, in = currentPlaylist;
            String inPlaylistId = null;
            boolean saveAfter = false;
            int filesResId = 0, titlesResId = 0, descsResId = 0, typesResId = 0;
            String filename = null;

            if (in == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            inPlaylistId = in.id;
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty string turns saving off here; a null filename passes, and savePlaylist
            // then sets ERROR_SAVING after EXPANDED has already been broadcast.
            saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, in.id);
                return;
            } else {
                p = expandPlaylist(in, filesResId, titlesResId, descsResId, typesResId);
            }
            // expandPlaylist creates a new expander, so this reads its cancel state after the
            // build; a cancel during the build turns the result into a cancel error.
            if(this.expander != null && this.expander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, inPlaylistId);
                return;
            }

            if (p != null) {
				setStatus(EXPANDED);
                // AudioService gets the input playlist; currentPlaylist becomes the expanded one
                // just after.
                AudioService.onPlaylistExpanded(in);
                if(p != null) {
                    Intent bc = new Intent();
                    bc.setAction(ACTION_PLAYLIST_EXPANDED);
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    bc.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcaster.sendBroadcast(bc);
                }

                if(saveAfter) {
					// Runs after the EXPANDED broadcast, so receivers can get that broadcast and
					// then a SAVED or ERROR one for the same playlist.
					savePlaylist(p, filename);
				}
			} else {
				setStatus(ERROR_EXPANDING);
                broadcastError(null, inPlaylistId);
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {
			setStatus(SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist LOAD, EXPAND or setCurrentPlaylist last stored; null gives
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;

            savePlaylist(playlist, filename);
            return;

        }

        if (ACTION_CANCEL.equals(action)) {
            // Do nothing. All the real work was done in onStartCommand()
            return;
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can flag a load or
        // expansion that is running on the worker thread now.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.cancelReason = CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels a loader or expander that is still
            // running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descsResId, int typesResId) {
        Playlist expandedPlaylist = null;
        Resources res = null;

        if(playlist == null) {
            return null;
        }

        res = getResources();

        if(res == null) {
            return null;
        }

        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        if(expander == null) {
            return null;
        }

        // Each of the four ids must name a string-array resource; getStringArray throws
        // Resources.NotFoundException for any other id, and that includes the default 0.
        final String[] files = res.getStringArray(filesResId);
        final String[] titles = res.getStringArray(titlesResId);
        final String[] descriptions = res.getStringArray(descsResId);
        final String[] types = res.getStringArray(typesResId);

        // These fields are copied from the input so the expanded playlist keeps the same place,
        // activity and modes.
        expander.folder = playlist.folder;
        expander.activityClassName = playlist.activityClassName;
        expander.shuffleMode = playlist.shuffleMode;
        expander.repeatMode = playlist.repeatMode;

        // The four arrays go to addTracks as given, with no length check here, and build gives the
        // playlist that the caller stores as currentPlaylist.
        expandedPlaylist = expander.addTracks(files, titles, descriptions, types)
                .build();

        return expandedPlaylist;
    }
}
