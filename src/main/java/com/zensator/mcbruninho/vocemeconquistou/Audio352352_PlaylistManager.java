/*
 * Runs playlist load, expand and save requests queued to an IntentService, one at a time on its
 * worker thread, while cancel requests are handled at once on the main thread. Each step records a
 * PlaylistStatus in a field and in shared preferences under "STATUS", so other components can poll
 * it through the static readers. Results are announced as local broadcasts carrying the filename,
 * the playlist id or the status. A successful load or expand is kept in the static loadedPlaylist,
 * and later expand and save requests work on that playlist, so they need an earlier load or
 * setLoadedPlaylist call.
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

public class Audio352352_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance; it is written by a successful load, a
   * successful expand and setLoadedPlaylist, and read by the expand and save actions.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a cancel request and not cleared anywhere in this class, so every later load or
   * expand handled by the same instance reports as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by each load and save, so a cancel reaches only the most recent loader.
   */
  private volatile Playlist.PlaylistLoader playlistStorage;
  
  public Audio352352_PlaylistManager()
  {
    super("Audio352352_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
   * gets the 86400000 ms default in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.LOAD", null, context, Audio352352_PlaylistManager.class);
    intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistStorage = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistStorage != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The clock is read before loading starts, so the time spent loading is not counted in the
        // file's age.
        long now = System.currentTimeMillis();
        this.playlistStorage.load(this, filename);
        if ((!this.playlistStorage.isCancelled()) && (!this.playlistStorage.hasFailed()))
        {
          // For example, with a timestamp of 1000, a now of 5000 and a max age of 3000, the age is
          // 4000, so the status becomes STALE and null is returned.
          long age = now - this.playlistStorage.timestamp;
          // a positive max age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // Only this path yields a non-null playlist, and it notifies AudioService before the
          // caller broadcasts.
          playlist = this.playlistStorage.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistStorage.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Both exception paths record their status and fall through to return null.
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
   * stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager", 0);
    if (prefs != null)
    {
      if (prefs.contains("STATUS"))
      {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
      }
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.";
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename skips storage entirely and goes straight to
   * ERROR_SAVING with an error broadcast, as an IOException does.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStorage = new Playlist.PlaylistLoader(playlist);
      if (this.playlistStorage == null) {
        return;
      }
      try
      {
        this.playlistStorage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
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
   * Every change is persisted through saveStatus, which uses the synchronous commit, so readStatus
   * in other components sees it as soon as this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The status extra is taken from the current field, so callers set the error status before
   * broadcasting.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here, and isSaving also counts it as saving.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast uses this manager, and onCreate runs before any onStartCommand or
    // onHandleIntent call.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // a pending save is left to finish; any other storage work is cancelled
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStorage != null)
        && ((this.playlistStorage.isLoading()) || (this.playlistStorage.isSaving())))
    {
      this.playlistStorage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
    }
    // An expander left from an earlier expand is cancelled too if it is still pending or running.
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME");
        // Defaults to one day (86400000 ms) when the extra is absent.
        long maxAgeMillis = intent.getLongExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Success requires that no cancel came from the flag, the loader or the expander; a
          // cancelled expander left from an earlier expand also blocks this path.
          if ((!this.cancelled) && ((this.playlistStorage == null) || (!this.playlistStorage.isCancelled()))
              && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            // A null result (stale, not found or failed) becomes PLAYLIST_NOT_LOADED, carrying the
            // status that loadPlaylist set.
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                loadedPlaylist = playlist;
                broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
              }
              return;
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null or empty filename is rejected before any file access.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The expand action works on a snapshot of the loaded playlist; without one it ends in
        // ERROR_EXPANDING below.
        Playlist playlist = loadedPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          int saveAfterExpanding = 0;
          // Each array id defaults to 0, which is not a valid resource id, so getStringArray
          // throws Resources.NotFoundException unless all four are supplied.
          int filesResId = intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals(filename))
          {
            if (intent.getBooleanExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
              saveAfterExpanding = 1;
            }
          }
          Playlist expandedPlaylist;
          // A cancel received before expansion starts ends the request here, and the loaded
          // playlist is not touched.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // A fresh expander is made for each request and copies the playback settings, so the
              // rebuilt playlist keeps them.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                playlistExpander.folder = playlist.folder;
                playlistExpander.activityClassName = playlist.activityClassName;
                playlistExpander.shuffleMode = playlist.shuffleMode;
                playlistExpander.repeatMode = playlist.repeatMode;
                // The four arrays are passed in matching order as per-track data.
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
          // A cancel that arrives during the build wins over a finished result, and the loaded
          // playlist is left unchanged.
          if (this.expander != null)
          {
            if (this.expander.isCancelled())
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
              return;
            }
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist from before the expansion, and loadedPlaylist is
            // replaced only afterwards.
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              loadedPlaylist = expandedPlaylist;
              broadcastIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving moves the status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding != 0)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Reached when no playlist has been loaded, so the error carries neither a filename nor an
        // id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever loadedPlaylist holds at this moment; if it is null, the result is
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      "com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel takes effect even
    // while the worker is busy. The cancel intent is still queued by super and does nothing in
    // onHandleIntent.
    if ((intent != null)
        && ("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStorage != null)
      {
        this.playlistStorage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
      }
      if (this.expander != null)
      {
        this.expander.cancel();
      }
      // Stopping the service leads to onDestroy, which cancels any loader or expander that is
      // still active.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
