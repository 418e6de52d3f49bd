/*
 * Runs playlist loading, saving and expansion on a background worker thread, one request at a
 * time. It records each step's status in SharedPreferences and reports outcomes to other
 * components through local broadcasts. Callers send intents (createLoadIntent builds the load
 * one), and onHandleIntent dispatches them by action to loadPlaylist, savePlaylist or the inline
 * expansion code, which use Playlist.PlaylistLoader and Playlist.PlaylistExpander. The static
 * currentPlaylist links the steps: a successful load or expansion sets it, and save and expand
 * read it. That means a load, or setCurrentPlaylist, must come before them. A cancel intent is
 * handled in onStartCommand on the main thread, setting volatile flags that the worker checks
 * between steps.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio352361_PlaylistManager extends IntentService
{
  /**
   * Preferences file holding the status under the key "STATUS"; it lets the static getStatus
   * helpers read progress from any context, even after this service instance is gone.
   */
  private static final String PREFS_NAME = "com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager";
  static final String PREFIX = "com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager.";
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  static final String EXTRA_FILENAME = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS";
  static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  /**
   * Assigned in onCreate, so every broadcast method depends on onCreate having run first.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile com.zensator.mcbruninho.vocemeconquistou.Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent; checked after loading and before expansion starts.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts send
   * its name as EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so the playlist outlives this instance, because an IntentService stops itself when its
   * queue empties.
   */
  private static Playlist currentPlaylist;

  public Audio352361_PlaylistManager() {
    super("Audio352361_PlaylistManager");
  }

  /**
   * Max age 0 switches off the staleness test in loadPlaylist, which applies only when
   * maxAgeMillis > 0; an intent without the extra would get a one-day limit instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio352361_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null when the playlist is stale, cancelled, failed or unreadable, and each case except
   * cancellation sets its own status. On cancellation the status stays LOADING, and onHandleIntent
   * then records CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before load so the age is measured from when loading began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          long age = now - loader.timestamp;
          // Example with maxAgeMillis 86400000: a timestamp 90000000 ms before now gives age
          // 90000000 > 86400000, so STALE is set and null returned. A timestamp in the future
          // gives a negative age, which also counts as stale.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the new playlist before onHandleIntent sends the loaded
          // broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // Caught ahead of IOException because it is a subclass; in the other order NOT_FOUND could
        // never be set.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, not the instance field, so it works without a running service.
   * Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
   */
  static PlaylistStatus getStatus(android.content.ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs;
    if ((prefs = context.getSharedPreferences(PREFS_NAME, 0)) != null)
    {
      status = prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return PREFIX;
  }
  
  /**
   * A null playlist, or a null or empty filename, skips the try block and ends in ERROR_SAVING
   * plus an error broadcast, the same result as an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Updates the field and the preferences together, so broadcasts and the static readers agree.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * commit writes synchronously, so the value is on disk before the next broadcast goes out.
   */
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs;
    if ((prefs = getSharedPreferences(PREFS_NAME, 0)) != null)
    {
      SharedPreferences.Editor editor;
      if ((editor = prefs.edit()) != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Receivers can tell failure causes apart by EXTRA_STATUS; a null filename or playlist id is
   * left out of the intent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * These helpers go by the persisted status, so they reflect the last step recorded by any
   * instance.
   */
  static boolean isExpanding(android.content.ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(android.content.ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(android.content.ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A loader that is saving is left alone so the file write can finish; a load in progress is
   * marked cancelled, and a running or pending expansion is cancelled.
   */
  @Override
  public void onDestroy()
  {
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
      loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * IntentService calls this on its worker thread with queued intents one after another, so steps
   * never overlap.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the extra is absent.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
          // Any of the three cancellation sources turns the result into CANCELLED_LOADING, even if
          // a playlist was loaded.
          if (!(cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = loadedPlaylist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              return;
            }
            // Reached with no playlist and no cancellation; the status from loadPlaylist (STALE,
            // NOT_FOUND or ERROR_LOADING, or LOADING if the loader neither failed nor was
            // cancelled) tells receivers why.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null or empty filename is treated as a load error.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on the playlist left by an earlier load or expansion.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // Missing resource extras default to 0, and getStringArray throws
          // Resources.NotFoundException for an id that names no string array, so callers must
          // supply all four.
          int res_id_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int res_id_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int res_id_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int res_id_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test when the flag is set, but savePlaylist then rejects
          // it and reports ERROR_SAVING.
          boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) ? true : false;
          Playlist expandedPlaylist;
          // Checked before any resources are read, so a cancel queued ahead of this intent stops
          // the expansion early.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources;
            if ((resources = getResources()) != null)
            {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null)
              {
                String[] files = resources.getStringArray(res_id_files);
                String[] titles = resources.getStringArray(res_id_titles);
                String[] descriptions = resources.getStringArray(res_id_descriptions);
                String[] trackTypes = resources.getStringArray(res_id_track_types);
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.folder = playlist.folder;
                playlistExpander.activityClassName = playlist.activityClassName;
                playlistExpander.shuffleMode = playlist.shuffleMode;
                playlistExpander.repeatMode = playlist.repeatMode;
                // The expander copies folder, activity and modes from the source playlist
                // so the expanded playlist keeps them.
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Catches a cancel from onStartCommand or onDestroy that arrived while build was
          // running.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the source playlist; currentPlaylist is replaced with the
            // expanded one just after.
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving comes after the expanded broadcast, so receivers see EXPANDED before SAVED or
            // a save error.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // No current playlist, so there is nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else
      {
        if (ACTION_SAVE.equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          // Saves whatever currentPlaylist holds at this point; savePlaylist handles null.
          savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
          return;
        }
        // The result is discarded, so a cancel intent does nothing here; the work was already done
        // in onStartCommand.
        ACTION_CANCEL.equals(action);
      }
    }
  }

  /**
   * Runs on the main thread as soon as an intent arrives, so cancellation takes effect at once
   * instead of waiting behind queued work. The intent is still passed to super and queued.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.cancelReason = (com.zensator.mcbruninho.vocemeconquistou.Playlist.PlaylistLoader.CancelReason.CANCELLED);
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping the service leads to onDestroy, which repeats the cancel checks.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
