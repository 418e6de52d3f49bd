/*
 * Runs playlist loading, expansion from string array resources, and saving as queued intents on an
 * IntentService worker thread, and announces each outcome through LocalBroadcastManager. Callers
 * start work with intents whose actions and extras come from the constants below, for example via
 * createLoadIntent. Every state change goes through setStatus, which updates the volatile field
 * and writes the name to private SharedPreferences, so the static isLoading and isExpanding
 * helpers can read it from any context. The last loaded or expanded playlist lives in a static
 * field, so ACTION_EXPAND and ACTION_SAVE act on whatever an earlier load or expand left there.
 * Cancellation arrives through onStartCommand on the main thread, ahead of the queue, and the
 * worker checks for it after each step.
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
import com.zensator.mcbruninho.vocemeconquistou.Playlist.PlaylistLoader.CancelReason;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio352282_PlaylistManager extends IntentService {

	/**
	 * Every action string is this prefix plus a suffix, so receivers must match the exact full
	 * string, such as the prefix followed by action.LOAD.
	 */
	public static String getActionPrefix() {
		return "com.zensator.mcbruninho.vocemeconquistou.Audio352282.PlaylistManager.";
	}
	/**
	 * This must be declared before the constants below, because static initializers run in textual
	 * order; placed after them, each concatenation would start with "null".
	 */
	private static String action_prefix = getActionPrefix();
    private static final String ACTION_LOAD = action_prefix+"action.LOAD";
    private static final String ACTION_SAVE = action_prefix+"action.SAVE";
    private static final String ACTION_EXPAND = action_prefix+"action.EXPAND";
    private static final String ACTION_CANCEL = action_prefix+"action.CANCEL";
    private static final String BROADCAST_ERROR = action_prefix+"broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = action_prefix+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = action_prefix+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = action_prefix+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = action_prefix+"broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys use a different prefix from the actions, with no Audio352282 segment, so senders
     * and receivers must use these constants rather than retype the strings.
     */
    private static final String EXTRA_FILENAME = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.zensator.mcbruninho.vocemeconquistou.Audio352282.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86400000; this is the load max age when a load intent omits
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
     * hence volatile; the same holds for expander, status and cancelled.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; this class never resets it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance within the process and is shared with callers
     * of getCurrentPlaylist; successful loads and expands write it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    
    static Playlist getCurrentPlaylist(){
    	
    	return Audio352282_PlaylistManager.currentPlaylist;
    }
    /**
     * Reads the status persisted by saveStatus, so it reflects the worker's latest setStatus
     * without needing a reference to the running service; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    static void setCurrentPlaylist(Playlist playlist){
    	Audio352282_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSavingOrExpanding below also includes it, so during
     * an expand both helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
	 * Helper method that reads a playlist file. A playlist older than maxAgeMillis
	 * (when maxAgeMillis is positive) is reported as stale and not returned.
	 */
    private Playlist loadPlaylist(String loadFilename, long maxAgeMillis) {
		PlaylistLoader playlistLoader = new PlaylistLoader();
		this.loader = playlistLoader;
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				// The clock is sampled before the read, so time spent loading does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				this.loader.load(this, loadFilename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// Age is stale if negative (a timestamp after now) or above the limit; e.g.
					// with the 86400000 default and a timestamp 172800000 ms old, age exceeds the
					// limit, status becomes STALE and null is returned, which onHandleIntent
					// reports as PLAYLIST_NOT_LOADED. A limit of 0 or less skips the check.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// FRESH is set and AudioService is notified only when the read was neither
					// cancelled nor failed. A failed read is recorded as ERROR_LOADING.
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled read leaves the status at LOADING and returns null; the caller
				// detects the cancellation itself.
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
    /**
     * Helper method responsible to saving the play list
     * 
     * @param playlist play list to save
     * @param saveFilename name of the file to write
     */
    private void savePlaylist(Playlist playlist, String saveFilename) {
        // A null playlist, or a null or empty name, skips the write and falls through to the
        // ERROR_SAVING path at the end.
        if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {
        	setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the shared field lets onDestroy and a cancel request
            // reach this save.
            this.loader = new PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(saveFilename);
                // Returning here keeps the success path from reaching the error status and
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or an IOException; the error broadcast carries ERROR_SAVING,
        // since status was set just before it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }
    
    /**
     * Helper to set a status type
     * 
     * @param playlistStatus
     * 		{@link PlaylistStatus}
     */
    private void setStatus(PlaylistStatus playlistStatus) {
    	// The field serves broadcastError and onDestroy in this instance, while the persisted copy
    	// serves the static query helpers.
    	this.status = playlistStatus;
        saveStatus(STATUS_KEY, playlistStatus);
    }
    
    /**
     * Broadcasts that the play list has been saved.
     * 
     * @param saveFilename
     * 		Filename of the saved play list
     */
    private void broadcastSaved(String saveFilename){
    	Intent intent = new Intent();
      	intent.setAction(BROADCAST_PLAYLIST_SAVED);
      	intent.addCategory(Intent.CATEGORY_DEFAULT);
      	intent.putExtra(Audio352282_PlaylistManager.EXTRA_FILENAME, saveFilename);
      	broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so getStatus sees the stored status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Used to broadcast an error intent
     * @param filename
     * 		Filename of play list
     * @param playlistID
     * 		ID for the play list
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status field, so callers must set the failure status first; the
        // filename and id extras are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Audio352282_PlaylistManager() {
        // The name labels the worker thread that IntentService uses to run onHandleIntent one
        // intent at a time.
        super("Audio352282_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service Context is not ready until onCreate; every broadcast
        // method depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cancels any loading or expanding that is still in progress, unless a save is running.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            	this.loader.cancelReason = CancelReason.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents queued before a cancel still arrive here and rely on
        // the cancelled flag to stop early.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	
                setStatus(PlaylistStatus.LOADING);
                final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to one day; createLoadIntent passes 0 to turn the
                // check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                
                // An empty or missing filename fails at once with ERROR_LOADING and an error
                // broadcast, without creating a loader.
                if (loadFilename == null || "".equals(loadFilename)) {
                	
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                    
                } else {
                	
                    Playlist playlist = null;
                    
                    playlist = this.loadPlaylist(loadFilename, maxAgeMillis);
                    
                    // Cancellation is checked after loading and overrides any result, so even a
                    // playlist that was read, marked FRESH and announced to AudioService is
                    // dropped here and reported as CANCELLED_LOADING.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    	
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFilename, null);
                        
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The loaded playlist becomes the static current playlist before the
                            // broadcast, so receivers that call getCurrentPlaylist see it.
                            Audio352282_PlaylistManager.setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, loadFilename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, loadFilename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion works on the playlist left by a previous load; with none, it ends in
                // ERROR_EXPANDING below with no ids.
                Playlist playlist = Audio352282_PlaylistManager.getCurrentPlaylist();
                
                if (playlist != null) {
                    String unexpandedPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each id must name a string array resource; getStringArray throws
                    // Resources.NotFoundException for one that does not, including the 0 default.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns saving off here; a missing name yields null, which
                    // passes this test and is then rejected by savePlaylist as ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Each request gets a new expander built from the playlist's id and
                            // name, and the fields copied below carry its other settings into the
                            // built playlist.
                            this.expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                // Track data comes from string array resources
                                String[] filesArray = resources.getStringArray(filesId);
                                String[] titlesArray = resources.getStringArray(titlesId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesId);
                                PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.activityClassName = playlist.activityClassName;
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel that arrived during addTracks or build discards the result, which
                    // is reported with the id of the playlist before expansion.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio352282_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        // The save runs synchronously on this worker thread after the EXPANDED
                        // broadcast, so the status then moves on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Marks SAVING before savePlaylist checks its input; the request then ends at
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio352282_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                return;
            } else {
                return;
            }
        }
    }
    
    /**
     * Handles the cancel action right away, before queued work reaches onHandleIntent.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
			// Checked here because onStartCommand runs on the main thread as soon as the intent
			// arrives, while onHandleIntent would see it only after all earlier queued work had
			// finished.
			if(ACTION_CANCEL.equals(action)) {
				
	            this.cancelled = true;
	            if (this.loader != null) {
	            	this.loader.cancelReason = CancelReason.CANCELLED;
	            }
	            if (this.expander != null) {
	                this.expander.cancel();
	            }
	            // Stopping the service leads to onDestroy, which cancels the loader and expander
	            // as well.
	            this.stopSelf();
			}

		}
		// The cancel intent is still passed on and queued, which is why onHandleIntent has a
		// branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

 
    /**
     * Helper method that creates an intent asking the Audio352282_PlaylistManager to load a play list.
     *  
     * @param context
     * @param filename
     *  full filename path
     * @return Intent set with the load action, the filename and a max age of 0
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service, and the null data URI leaves only the
        // action and extras to route the request.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio352282_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);// 0 disables the max age check
        return loadIntent;
    }

}
