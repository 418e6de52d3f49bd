/*
 * Loads a playlist from a file, expands the loaded playlist with tracks from string-array
 * resources, and saves it, handling one request intent at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus both in a field and in SharedPreferences, so the
 * static query methods can read progress from any context, and reports the outcome through local
 * broadcasts carrying the filename, playlist id or status. The current playlist lives in a static
 * field, so EXPAND and SAVE need an earlier LOAD or setLoadedPlaylist call. CANCEL is caught in
 * onStartCommand on the main thread, ahead of the queue, and flags the active loader and expander.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio352360_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes these fields, while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand and never cleared here, so once a CANCEL arrives it stays true
	 * for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	static final String ACTION_PREFIX =
    		"com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager.";
	static final String ACTION_LOAD =
    		ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND =
    		ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE =
    		ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL =
    		ACTION_PREFIX + "action.CANCEL";
	private LocalBroadcastManager broadcaster;
	static final String BROADCAST_PLAYLIST_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
    		ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_PLAYLIST_ID =
    		"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
    		"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
    		"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME =
    		"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS";
	private static final String PREF_NAME = "com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance while the process lives and is shared with
	 * the static accessors below.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio352360_PlaylistManager() {
		super("Audio352360_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent returnIntent = new Intent(Audio352360_PlaylistManager.ACTION_LOAD, null, context, 
				Audio352360_PlaylistManager.class);
		returnIntent.putExtra(Audio352360_PlaylistManager.EXTRA_FILENAME, filename);
		returnIntent.putExtra(Audio352360_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, ((long) 0));
        return returnIntent;
	}
	
	/**
	 * Returns the playlist only when loading succeeds and passes the age check; in every other
	 * case it returns null and records the reason in the status. A cancelled load that has not
	 * failed leaves the status at LOADING, and onHandleIntent then reports it as
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so a slow read does not add to the measured
				// age.
				long current = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
			        // Nothing loaded
			        if (playlistLoader.hasFailed()) {
			        	setStatus(PlaylistStatus.ERROR_LOADING);
			        }
				} else {
					long age = current - playlistLoader.timestamp;
			        // A negative age means the stored timestamp is in the future, which is treated
			        // as stale too. Example: with a max age of 500 and a timestamp 1000 ms old,
			        // the age is 1000 > 500, so the status is STALE and null is returned.
			        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
			        	setStatus(PlaylistStatus.STALE);
			        } else {
			    		playlist = playlistLoader.getPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(playlist);
			        }
				}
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
	 * Reads the persisted status, so the value stays readable after the service stops and shows
	 * the last state written. A stored string that is not a PlaylistStatus name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0);
    	if (pref != null) {
    		if (pref.contains(PREF_STATUS)) {
    			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, 
    					PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE request will use, without a
	 * LOAD.
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the in-memory field and the preferences together, so the static query methods see
	 * the same state as this instance.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio352360_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio352360_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PREF_NAME, 0);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast runs.
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set the status first, so the STATUS extra tells receivers which failure happened;
	 * the null filename or id extras are simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio352360_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio352360_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio352360_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio352360_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read only the persisted status, so they can be called without a running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus thisStatus = getStatus(context);
		return (thisStatus == PlaylistStatus.LOADING ||
    			thisStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus thisStatus = getStatus(context);
		return (thisStatus == PlaylistStatus.SAVING ||
    			thisStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this local manager, so it must be set before any intent is
		// handled; receivers in the same app process get the broadcasts.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load or save in progress is marked cancelled on destroy, except while the status is
		// SAVING, so an ongoing save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A load intent without a max-age extra defaults to 24 hours, which is 86,400,000
				// ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
		        // The result counts as cancelled if the CANCEL flag, the loader or an expander
		        // from an earlier request reports cancellation; a cancelled outcome becomes
		        // CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
		        if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && 
		        		(playlistExpander == null || !playlistExpander.isCancelled())) {
		        	if (playlist != null) {
			    		if (playlist != null) {
			    			Intent playlistLoadedIntent = new Intent();
			    			playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			loadedPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			broadcaster.sendBroadcast(playlistLoadedIntent);
			    		}
		        	} else {
		        		// Sent for a null result that was not cancelled, such as STALE, NOT_FOUND
		        		// or ERROR_LOADING, with that status in the extra.
		        		Intent playlistNotLoadedIntent = new Intent();
		        		playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		        		playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		        		broadcaster.sendBroadcast(playlistNotLoadedIntent);
		        	}
		        } else {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
		        }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				if (loadedPlaylist != null) {
					String playlistId = loadedPlaylist.id;
					boolean saveAfterExpanding = false;
			        // A missing resource extra leaves the ID at 0, which is not a valid resource
			        // ID, so getStringArray below throws Resources.NotFoundException.
			        int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] track_types;
					// A null filename passes this check, so a true save flag with no filename
					// later leads savePlaylist to report ERROR_SAVING.
					if (!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
			        if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, loadedPlaylist.id);
			        	return;
			        } else if (loadedPlaylist != null) {
				        Resources res = getResources();
				        if (res != null) {
				        	// The new expander copies the id, name, folder, activity class and
				        	// shuffle and repeat modes from the loaded playlist, so the built
				        	// playlist keeps those settings alongside the added tracks.
				        	playlistExpander = new Playlist.PlaylistExpander(
				        			loadedPlaylist.id, loadedPlaylist.name);
				            if (playlistExpander != null) {
					            files = res.getStringArray(resIdFiles);
					            titles = res.getStringArray(resIdTitles);
					            descriptions = res.getStringArray(resIdDescriptions);
					            track_types = res.getStringArray(resIdTrackTypes);
					            playlistExpander.folder = loadedPlaylist.folder;
					            playlistExpander.activityClassName = loadedPlaylist.activityClassName;
					            playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
					            playlistExpander.repeatMode = loadedPlaylist.repeatMode;
					            Playlist.PlaylistExpander addingStations = playlistExpander.addTracks(
					            		files, titles, descriptions, track_types);
					            playlist = addingStations.build();
				            }
				        }
			        }
		            // A cancel can arrive while the tracks are being added; checking the expander
		            // here reports that as CANCELLED_EXPANDING even when a playlist was built.
		            if (playlistExpander != null && playlistExpander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            } else if (playlist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	AudioService.onPlaylistExpanded(loadedPlaylist);
			    		if (playlist != null) {
			    			Intent playlistExpandedIntent = new Intent();
			    			playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The expanded playlist replaces the stored one, so later EXPAND and
			    			// SAVE requests use it.
			    			loadedPlaylist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			broadcaster.sendBroadcast(playlistExpandedIntent);
			    		}
			    		// Saving runs only after the EXPANDED broadcast, so receivers hear of the
			    		// expansion first and of the save result afterwards.
			    		if (saveAfterExpanding) {
			    			savePlaylist(playlist, filename);
			    		}
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
		        } else {
			        // No playlist loaded
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		        }
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then replaces it with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// reaches the current load or expansion without waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent still goes to the superclass, so it is queued and later reaches
		// onHandleIntent, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
