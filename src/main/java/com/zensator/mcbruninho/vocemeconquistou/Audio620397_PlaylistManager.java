/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action: a load reads a stored playlist and checks its age, an expand rebuilds the
 * in-memory playlist from four string-array resources and may then save it, and a save writes the
 * in-memory playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers can query progress from any ContextWrapper. Cancel requests
 * are acted on in onStartCommand, before the worker reaches them.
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

public class Audio620397_PlaylistManager extends IntentService {
	/**
	 * Prefixes both the action names and the broadcast actions; getPrefix returns it, letting
	 * other classes build the same action strings.
	 */
	private static final String PREFIX = "com.zensator.mcbruninho.vocemeconquistou.Audio620397.PlaylistManager.";
	private static final String PREFS_NAME = "com.zensator.mcbruninho.vocemeconquistou.Audio620397.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/**
	 * Extra keys use a different prefix from the actions, without the Audio620397 segment, so
	 * senders must use these exact keys.
	 */
	private static final String EXTRA_PREFIX = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// One day
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Mirrors the last value written by setStatus; volatile because onStartCommand and onDestroy
	 * read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set when a cancel arrives and never cleared in this instance, so every later load or expand
	 * handled by the same instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the current loader and expander so the main-thread cancel and destroy paths can flag
	 * them while the worker is using them.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives the service instance; written only by a successful load or expand and
	 * read by expand and save.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio620397_PlaylistManager() {
		super("Audio620397_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for a load with no age limit; passing it to startService queues it
	 * for onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String sourceFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio620397_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, sourceFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the age check
		return intent;
	}
	
	/**
	 * Returns the playlist only when it loaded and passed the age check; every other outcome
	 * returns null and leaves the reason in status, such as ERROR_LOADING, STALE or NOT_FOUND.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		// Create the playlist storage object
		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return result;
		}
		
		// Read the stored data and its timestamp
		try {
			// Taken before the read, so time spent loading does not count toward the data's age.
			long now = System.currentTimeMillis();
			storage.load(this, filename);
			
			// If cancelled or aborted, leave now!
			if (storage.isCancelled() || storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			
			// If the data is NOT older than the maximum allowed, set the status to FRESH
			long dataAge = now - storage.timestamp;
			// With the one-day default, data stored 3600000 ms ago gives dataAge 3600000 and is
			// FRESH; data stored 90000000 ms ago is STALE, and a timestamp later than now gives a
			// negative age and is STALE too.
			if (maxAgeMillis <= 0 || (dataAge >= 0 && dataAge <= maxAgeMillis)) {
				// Build the Playlist object from the stored data
				result = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(result);
				
			// Else, set the status as STALE
			} else {
				setStatus(PlaylistStatus.STALE);
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Any failure, including a null playlist or a null or empty filename, falls through to
	 * ERROR_SAVING and an error broadcast with no playlist id.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(p);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// The success path returns here so the error handling after the if block is
				// skipped.
				broadcastPlaylistSaved(filename);
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
				// Status is set below
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The preference, not the field, is what readStatus and the other static helpers see.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				e.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so status must be set before this is called;
	 * a null filename or id is simply left out of the extras.
	 */
	private void broadcastError(String sourceFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (sourceFilename != null) {
			intent.putExtra(EXTRA_FILENAME, sourceFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expand in progress makes
	 * all three helpers return true.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per instance and used by every broadcast method; the broadcasts stay within
		// this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (storage != null) {
					storage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save that is in progress while status is SAVING is left to run; otherwise a loader
		// that is still loading or saving is flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isLoading() || storage.isSaving())) {
				storage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist p = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Mark the status as LOADING and start loading the file
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without the max-age extra gets the one-day default; createLoadIntent
				// always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// If not cancelled, broadcast the result
				if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (p != null) {
						// Broadcast a success message
						if (p != null) {
							Intent intentResult = new Intent();
							intentResult.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							
							loadedPlaylist = p;
							intentResult.putExtra(EXTRA_FILENAME, filename);
							intentResult.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(intentResult);
						}
					} else {
						Intent intentResult = new Intent();
						intentResult.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						// status here is whatever loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why no playlist came back.
						intentResult.putExtra(EXTRA_STATUS, status.name());
						intentResult.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentResult);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				
			// EXPAND the in-memory playlist using resource arrays
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldP = loadedPlaylist;
				if (oldP == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String propertiesFileId = oldP.id;
				// Get all the resource IDs sent by the UI
				int playlistFilesId =           intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int playlistTitlesId =          intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int playlistDescriptionsId =    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int playlistTrackTypesId =      intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, which passes the empty-string test; savePlaylist
				// then rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(saveFilename));
				
				// Update if NOT cancelled
				if (!cancelled) {
					Resources res = this.getResources();
					if (res != null) {
						// Create the PlaylistExpander object
						expander = new Playlist.PlaylistExpander(oldP.id, oldP.name);
						if (expander != null) {
							// Get the arrays from the resources IDs
							String[] playlistFiles =           res.getStringArray(playlistFilesId);
							String[] playlistTitles =          res.getStringArray(playlistTitlesId);
							String[] playlistDescriptions =    res.getStringArray(playlistDescriptionsId);
							String[] playlistTrackTypes =      res.getStringArray(playlistTrackTypesId);
							
							// Copy the properties of the old playlist into the expander
							expander.folder = oldP.folder;
							expander.activityClassName = oldP.activityClassName;
							expander.shuffleMode = oldP.shuffleMode;
							expander.repeatMode = oldP.repeatMode;
							
							// Expand the playlist and build the result
							p = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldP.id);
					return;
				}
				
				// The expander may be cancelled from the main thread while addTracks runs; the
				// built playlist is then discarded and CANCELLED_EXPANDING is reported.
				if (expander == null || !expander.isCancelled()) {  // Not cancelled
					// Replace the old playlist in memory with the expanded one
					if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldP);
						// Broadcast a success message
						if (p != null) {
							Intent intentResult = new Intent();
							intentResult.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							
							// loadedPlaylist is replaced only on success, so a failed or cancelled
							// expand keeps the old playlist available.
							loadedPlaylist = p;
							intentResult.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(intentResult);
						}
							
						// Save the new playlist if the UI sent a filename
						// and requested the operation
						if (saveAfterExpanding) {
							// Runs after the PLAYLIST_EXPANDED broadcast, so receivers hear of the
							// expansion before any save result or save error.
							savePlaylist(p, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, propertiesFileId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, propertiesFileId);
				}
				
			// SAVE the in-memory playlist
			} else if (ACTION_SAVE.equals(action)) {
				// A null loadedPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
