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

/**
 * IntentService that loads, expands and saves Playlists on its worker thread, one Intent at a
 * time, and reports each outcome by local broadcast. The last status is also persisted to
 * SharedPreferences so other components can read it through getStatus.
 */
public class Audio352357_PlaylistManager extends IntentService {
	/** @brief status of the most recent attempt to load or expand a Playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** @brief the Playlist being loaded or saved */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set from onStartCommand on the main thread while onHandleIntent runs on the worker thread,
	 * so it must stay volatile to be seen between steps.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/** @brief the most recently loaded or expanded Playlist */
	private static Playlist currentPlaylist;

	/** creates a new Intent for loading a Playlist */
	static Intent createLoadIntent(Context context,
			final String playlistFilename) {
		Intent intent = new Intent(
				"com.zensator.mcbruninho.vocemeconquistou.Audio352357.PlaylistManager.action.LOAD",
				null,
				context,
				Audio352357_PlaylistManager.class);
		intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
				playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so Intents built here load
		// the file regardless of when it was saved.
		intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long)0);
		return intent;
	}

	/**
	 * @brief loads the specified Playlist from a File if it exists and
	 *        isn't "stale" according to the maxMillisSinceLastUpdate.
	 * @param playlistFilename the filename of the Playlist to load
	 * @param maxMillisSinceLastUpdate the maximum number of milliseconds that
	 *        can pass after the Playlist is saved before the Playlist should
	 *        be considered "stale"
	 * @return the loaded Playlist or null if the loading operation failed*/
	private Playlist loadPlaylist(
			final String playlistFilename,
			final long maxMillisSinceLastUpdate) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load() so that time spent reading the file does not count toward
				// the Playlist's age.
				final long startOfLoad = System.currentTimeMillis();
				playlistFile.load(this, playlistFilename);
				
				// A failure is reported here as ERROR_LOADING; onHandleIntent reports a
				// cancelled load as CANCELLED_LOADING.
				if (playlistFile.hasFailed() || playlistFile.isCancelled()) {
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Example: saved at 1000 and load starting at 87,401,000 gives an age of
				// 87,400,000, which is over the 86,400,000 default, so the Playlist is STALE. A
				// negative age, meaning a save time in the future, is also treated as stale.
				final long age =
						startOfLoad - playlistFile.timestamp; 
				if (maxMillisSinceLastUpdate > 0
						&& (age < 0 || age > maxMillisSinceLastUpdate)) {
					setStatus(PlaylistStatus.STALE);
					// don't try to load the Playlist if it is stale
					return null;
				}

				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @brief returns the status of the most recent Playlist loading or
	 *        saving operation
	 * @param context a ContextWrapper, like a Service or Activity
	 * @return a PlaylistStatus value describing the status of the
	 *         most recent Playlist loading or saving operation
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.zensator.mcbruninho.vocemeconquistou.Audio352357.PlaylistManager", MODE_PRIVATE);
		if (preferences != null
				&& preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Same string as the SharedPreferences file name and the action and broadcast names, followed
	 * by a trailing dot.
	 */
	public static String getPrefix() {
		return "com.zensator.mcbruninho.vocemeconquistou.Audio352357.PlaylistManager.";
	}

	/**
	 * @brief sets the current Playlist
	 * @param playlist the Playlist to make the current Playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Static state with no synchronization; the worker thread writes it and other threads may read
	 * it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @brief determines whether a Playlist is being expanded
	 * @param context a ContextWrapper, like a Service or Activity
	 * @return whether a Playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @brief determines whether a Playlist is being loaded or expanded
	 * @param context a ContextWrapper, like a Service or Activity
	 * @return whether a Playlist is being loaded or expanded
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @brief determines whether a Playlist is being saved or expanded
	 * @param context a ContextWrapper, like a Service or Activity
	 * @return whether a Playlist is being saved or expanded
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	public Audio352357_PlaylistManager() {
		super("Audio352357_PlaylistManager");
	}
	
	@Override	
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * @brief cancels any unfinished loading or expanding before the
	 *        Service is destroyed
	 */
	@Override
	public void onDestroy() {
		// A save already in progress is left to finish; only a load still in progress or waiting
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * @brief performs the operative task of the Service, as requested by
	 *        Intents sent to it
	 * @param intent the Intent that was passed to {@link #startService(Intent)}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may pass a null Intent when the process is restarted, so null is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			
			// handle the Intent that asks to load a Playlist
			if ("com.zensator.mcbruninho.vocemeconquistou.Audio352357.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename= intent.getStringExtra(
						"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME");
				// A LOAD Intent without this extra uses a one-day limit of 86,400,000 ms;
				// createLoadIntent always sends 0, which means no limit.
				final long maxMillisSinceLastUpdate = intent.getLongExtra(
						"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				// The status is set to an error before the broadcast because broadcastError copies
				// the current status into the Intent.
				if (playlistFilename == null
						|| "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// load the Playlist file
				final Playlist playlist = loadPlaylist(
						playlistFilename,
						maxMillisSinceLastUpdate);

				// if this Service was cancelled, stop everything
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// STALE, NOT_FOUND and ERROR_LOADING all end up here; receivers tell them apart by
				// the STATUS extra.
				if (playlist == null) {
					Intent responseIntent = new Intent();
					responseIntent.setAction(
							"com.zensator.mcbruninho.vocemeconquistou.Audio352357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent.putExtra(
							"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS", status.name());
					responseIntent.putExtra(
							"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
							playlistFilename);
					localBroadcastManager.sendBroadcast(responseIntent);
					return;
				}
				else {
					// if the load was successful, broadcast the new Playlist
					if (playlist != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction(
								"com.zensator.mcbruninho.vocemeconquistou.Audio352357.PlaylistManager.broadcast.PLAYLIST_LOADED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast goes out so receivers calling
						// getCurrentPlaylist get the new Playlist.
						currentPlaylist = playlist;
						responseIntent.putExtra(
								"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
								playlistFilename);
						responseIntent.putExtra(
								"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						localBroadcastManager.sendBroadcast(responseIntent);
					}
					return;
				}
			}
			else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352357.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;

				// there is no Playlist to expand
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// extract data from the Intent
				int filesId = intent.getIntExtra(
						"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID",
						0);
				int titlesId = intent.getIntExtra(
						"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID",
						0);
				int descriptionsId = intent.getIntExtra(
						"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				int trackTypesId = intent.getIntExtra(
						"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				String filename = intent.getStringExtra(
						"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveExpandedPlaylist = (
						(!"".equals(filename))
						&& intent.getBooleanExtra(
							"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false));

				// Captured before expansion so error broadcasts can still name the Playlist.
				String playlistId = playlist.id;
					
				// expand the Playlist
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
						if (expander != null) {
							String[] filesArray = res.getStringArray(filesId);
							String[] titlesArray = res
									.getStringArray(titlesId);
							String[] descriptionsArray = res
									.getStringArray(descriptionsId);
							String[] trackTypesArray = res
									.getStringArray(trackTypesId);
							// The expander keeps the current Playlist's folder, activity and modes, and
							// the resource arrays are passed to addTracks().
							expander.folder = playlist.folder;
							expander.activityClassName = playlist.activityClassName;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expandedPlaylist = expander.addTracks(
									filesArray,
									titlesArray,
									descriptionsArray,
									trackTypesArray)
									.build();
						}
					}
				}
				
				// if this Service was cancelled, stop everything
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// if the Expander didn't produce a Playlist, report an error
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					setStatus(PlaylistStatus.EXPANDED);
					// This passes the Playlist as it was before expansion, not expandedPlaylist.
					AudioService.onPlaylistExpanded(playlist);
				}

				// if the expansion was successful, broadcast the new Playlist
				if (expandedPlaylist != null) {
					Intent responseIntent = new Intent();
					responseIntent.setAction(
							"com.zensator.mcbruninho.vocemeconquistou.Audio352357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded Playlist replaces the current one before the broadcast, so a
					// later SAVE writes the expanded form.
					currentPlaylist = expandedPlaylist;
					responseIntent.putExtra(
							"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(responseIntent);
				}

				if (saveExpandedPlaylist) {
					savePlaylist(expandedPlaylist, filename);
				}
				return;
			}
			else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352357.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(
								"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME"));
				return;
			}
			else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352357.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * CANCEL is handled here on the main thread, because onHandleIntent would only see it after
	 * the running Intent had finished. The flag set here is never reset within this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.zensator.mcbruninho.vocemeconquistou.Audio352357.PlaylistManager.action.CANCEL".equals(
						intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * @brief saves a Playlist to a file
	 * @param playlist the Playlist to save
	 * @param filename the file to save the Playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// if the wrong data was passed...
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistFile means onDestroy and CANCEL now act on the save rather than on
			// an earlier load.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * @brief updates the Playlist loading status.
	 * @param updatedStatus the updated status
	 */
	private void setStatus(PlaylistStatus updatedStatus) {
		// The field is updated first because broadcastError reads status for its STATUS extra.
		status = updatedStatus;
		savePreference("STATUS", updatedStatus);
	}
	
	/** @brief broadcasts news that a Playlist has been saved */
	private void broadcastSaved(final String playlistFilename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(
				"com.zensator.mcbruninho.vocemeconquistou.Audio352357.PlaylistManager.broadcast.PLAYLIST_SAVED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(
				"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", playlistFilename);
		localBroadcastManager.sendBroadcast(responseIntent);
	}

	private void savePreference(final String key, final PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				"com.zensator.mcbruninho.vocemeconquistou.Audio352357.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so another process or component reading getStatus
				// right after the broadcast sees this value.
				editor.commit();
			}
		}
	}

	/** @brief broadcasts news that an operation on a Playlist failed */
	private void broadcastError(final String playlistFilename,
			final String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(
				"com.zensator.mcbruninho.vocemeconquistou.Audio352357.PlaylistManager.broadcast.ERROR");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(
				"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			responseIntent.putExtra(
					"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
					playlistFilename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(
					"com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		localBroadcastManager.sendBroadcast(responseIntent);
	}
}
