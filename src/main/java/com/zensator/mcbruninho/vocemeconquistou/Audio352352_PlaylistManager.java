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
 * IntentService that loads, expands and saves one playlist at a time on its worker thread,
 * reporting through local broadcasts and a status persisted in shared preferences.
 */
public class Audio352352_PlaylistManager
  extends IntentService
{
  /**
   * Static so the loaded playlist outlives each service instance; LOAD and EXPAND replace it, SAVE
   * reads it.
   */
  private static Playlist loadedPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
   * never reset, so it lasts for the life of this instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistStorage;
  
  public Audio352352_PlaylistManager()
  {
    super("Audio352352_PlaylistManager");
  }
  
  /**
   * Builds a LOAD intent with max age 0, which disables the age check; an intent without the extra
   * gets one day instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.LOAD", null, paramContext, Audio352352_PlaylistManager.class);
    localIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", paramString);
    long l = 0L;
    localIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
    return localIntent;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or in error; every outcome
   * except a cancel or error reported by the loader also records a status.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    // The loader is kept in a field so onStartCommand and onDestroy can cancel it while open or
    // read runs.
    this.playlistStorage = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.playlistStorage;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistStorage.load(this, paramString);
        if ((!this.playlistStorage.isCancelled()) && (!this.playlistStorage.hasFailed()))
        {
          // File age against the time taken before open; for example opened at 1,000,000 with
          // timestamp 400,000 gives an age of 600,000 ms.
          long l3 = l1 - this.playlistStorage.timestamp;
          // a positive max age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((l3 < 0L) || (l3 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          // The status is set to FRESH only after read returns, so a read failure leaves it at
          // LOADING until the IOException catch sets ERROR_LOADING.
          localPlaylist = this.playlistStorage.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.playlistStorage.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Reads the status another process step wrote; a missing key yields UNKNOWN. A stored name that
   * matches no enum constant makes valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      boolean bool = localSharedPreferences.contains("STATUS");
      if (bool)
      {
        String str = localPlaylistStatus1.name();
        String localString = localSharedPreferences.getString("STATUS", str);
        localPlaylistStatus1 = PlaylistStatus.valueOf(localString);
      }
    }
    return localPlaylistStatus1;
  }
  
  public static String getActionPrefix()
  {
    return "com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.";
  }
  
  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty filename skips saving and reports ERROR_SAVING with the
   * filename.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      PlaylistStatus localPlaylistStatus1 = PlaylistStatus.SAVING;
      setStatus(localPlaylistStatus1);
      Playlist.PlaylistLoader localPlaylistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      this.playlistStorage = localPlaylistLoader;
      if (this.playlistStorage == null) {
        return;
      }
      try
      {
        Playlist.PlaylistLoader localPlaylistLoader2 = this.playlistStorage;
        localPlaylistLoader2.save(this, paramString);
        PlaylistStatus localPlaylistStatus2 = PlaylistStatus.SAVED;
        setStatus(localPlaylistStatus2);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached both on invalid input and after an IOException from save.
    PlaylistStatus localPlaylistStatus3 = PlaylistStatus.ERROR_SAVING;
    setStatus(localPlaylistStatus3);
    broadcastError(paramString, null);
  }
  
  /**
   * Every status change is also committed to shared preferences so the static is-methods can see
   * it from outside this instance.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", paramString);
    LocalBroadcastManager localBroadcastManager = this.broadcastManager;
    localBroadcastManager.sendBroadcast(localIntent);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    String str = "com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager";
    SharedPreferences localSharedPreferences = getSharedPreferences(str, 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        String str1 = paramPlaylistStatus.name();
        localEditor.putString(paramString, str1);
        // commit writes synchronously on the worker thread, so a later readStatus sees the value.
        localEditor.commit();
      }
    }
  }
  
  /**
   * Carries the current status so receivers can tell which step failed; either extra is omitted
   * when null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    String str2 = this.status.name();
    localIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS", str2);
    if (paramString1 != null) {
      localIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as loading here and also as saving in isSaving, so callers see both as busy
    // during expansion.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.broadcastManager = localBroadcastManager;
  }
  
  @Override
  public void onDestroy()
  {
    // a pending save is left to finish; any other storage work is cancelled
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStorage != null)
        && ((this.playlistStorage.isLoading()) || (this.playlistStorage.isSaving())))
    {
      Playlist.PlaylistLoader localPlaylistLoader3 = this.playlistStorage;
      Playlist.PlaylistLoader.CancelReason localCancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
      localPlaylistLoader3.cancelReason = localCancelReason;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
    {
      Playlist.PlaylistExpander localPlaylistExpander2 = this.expander;
      localPlaylistExpander2.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str3 = paramIntent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME");
        String str4 = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS";
        // Default max age of one day: 86,400,000 ms = 24 × 60 × 60 × 1000.
        long l = 86400000L;
        long l2 = paramIntent.getLongExtra(str4, l);
        if ((str3 != null) && (!"".equals(str3)))
        {
          Playlist localPlaylist1 = loadPlaylist(str3, l2);
          // A cancel from any source wins over the load result and turns it into
          // CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.playlistStorage == null) || (!this.playlistStorage.isCancelled()))
              && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist1 != null)
            {
              if (localPlaylist1 != null)
              {
                Intent localIntent1 = new Intent();
                localIntent1.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent1.addCategory("android.intent.category.DEFAULT");
                // Published before the broadcast so receivers calling getLoadedPlaylist already
                // see the new playlist.
                loadedPlaylist = localPlaylist1;
                localIntent1.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", str3);
                String str6 = localPlaylist1.id;
                localIntent1.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID", str6);
                LocalBroadcastManager localBroadcastManager = this.broadcastManager;
                localBroadcastManager.sendBroadcast(localIntent1);
              }
              return;
            }
            // Reached for stale, missing or unreadable files; the status extra tells which.
            Intent localIntent2 = new Intent();
            localIntent2.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent2.addCategory("android.intent.category.DEFAULT");
            String str11 = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS";
            String str12 = this.status.name();
            localIntent2.putExtra(str11, str12);
            String str14 = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME";
            localIntent2.putExtra(str14, str3);
            LocalBroadcastManager localBroadcastManager2 = this.broadcastManager;
            localBroadcastManager2.sendBroadcast(localIntent2);
            return;
          }
          PlaylistStatus localPlaylistStatus2 = PlaylistStatus.CANCELLED_LOADING;
          setStatus(localPlaylistStatus2);
          broadcastError(str3, null);
          return;
        }
        // A null or empty filename fails without touching storage.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str3, null);
        return;
      }
      if ("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.EXPAND".equals(str1))
      {
        PlaylistStatus localPlaylistStatus3 = PlaylistStatus.EXPANDING;
        setStatus(localPlaylistStatus3);
        // Expands whatever LOAD or setLoadedPlaylist last stored; with none, it fails with no ids.
        Playlist localPlaylist3 = loadedPlaylist;
        if (localPlaylist3 != null)
        {
          String str16 = localPlaylist3.id;
          int i = 0;
          String str21 = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID";
          // Resource ids default to 0 when the extra is missing; getStringArray then throws for
          // that id.
          int j = paramIntent.getIntExtra(str21, 0);
          String str22 = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID";
          int k = paramIntent.getIntExtra(str22, 0);
          String str23 = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
          int m = paramIntent.getIntExtra(str23, 0);
          String str24 = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID";
          int n = paramIntent.getIntExtra(str24, 0);
          String str25 = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME";
          String str26 = paramIntent.getStringExtra(str25);
          String str27 = "";
          // Saving after expansion needs a filename other than the empty string.
          if (!str27.equals(str26))
          {
            String str28 = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
            boolean bool3 = paramIntent.getBooleanExtra(str28, false);
            if (bool3) {
              i = 1;
            }
          }
          Playlist localPlaylist4;
          if (this.cancelled)
          {
            PlaylistStatus localPlaylistStatus4 = PlaylistStatus.CANCELLED_EXPANDING;
            setStatus(localPlaylistStatus4);
            String str29 = null;
            String str30 = localPlaylist3.id;
            broadcastError(str29, str30);
            return;
          }
          else if (localPlaylist3 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              Playlist.PlaylistExpander localPlaylistExpander2 = new Playlist.PlaylistExpander(localPlaylist3.id, localPlaylist3.name);
              this.expander = localPlaylistExpander2;
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(j);
                String[] arrayOfString2 = localResources.getStringArray(k);
                String[] arrayOfString3 = localResources.getStringArray(m);
                String[] arrayOfString4 = localResources.getStringArray(n);
                Playlist.PlaylistExpander localPlaylistExpander3 = this.expander;
                localPlaylistExpander3.folder = localPlaylist3.folder;
                localPlaylistExpander3.activityClassName = localPlaylist3.activityClassName;
                localPlaylistExpander3.shuffleMode = localPlaylist3.shuffleMode;
                localPlaylistExpander3.repeatMode = localPlaylist3.repeatMode;
                localPlaylist4 = localPlaylistExpander3.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist4 = null;
              }
            }
            else
            {
              localPlaylist4 = null;
            }
          }
          else
          {
            localPlaylist4 = null;
          }
          // Checked after expansion so a cancel during expand wins over its result.
          if (this.expander != null)
          {
            boolean bool4 = this.expander.isCancelled();
            if (bool4)
            {
              PlaylistStatus localPlaylistStatus5 = PlaylistStatus.CANCELLED_EXPANDING;
              setStatus(localPlaylistStatus5);
              broadcastError(null, str16);
              return;
            }
          }
          if (localPlaylist4 != null)
          {
            PlaylistStatus localPlaylistStatus6 = PlaylistStatus.EXPANDED;
            setStatus(localPlaylistStatus6);
            AudioService.onPlaylistExpanded(localPlaylist3);
            if (localPlaylist4 != null)
            {
              Intent localIntent3 = new Intent();
              localIntent3.setAction("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent3.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the loaded one before the broadcast and the
              // optional save.
              loadedPlaylist = localPlaylist4;
              localIntent3.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
              LocalBroadcastManager localBroadcastManager3 = this.broadcastManager;
              localBroadcastManager3.sendBroadcast(localIntent3);
            }
            if (i != 0)
            {
              savePlaylist(localPlaylist4, str26);
              return;
            }
          }
          else
          {
            PlaylistStatus localPlaylistStatus7 = PlaylistStatus.ERROR_EXPANDING;
            setStatus(localPlaylistStatus7);
            broadcastError(null, str16);
          }
          return;
        }
        PlaylistStatus localPlaylistStatus8 = PlaylistStatus.ERROR_EXPANDING;
        setStatus(localPlaylistStatus8);
        broadcastError(null, null);
        return;
      }
      if ("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.SAVE".equals(str1))
      {
        PlaylistStatus localPlaylistStatus10 = PlaylistStatus.SAVING;
        setStatus(localPlaylistStatus10);
        Playlist localPlaylist7 = loadedPlaylist;
        String str34 = "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME";
        String str35 = paramIntent.getStringExtra(str34);
        savePlaylist(localPlaylist7, str35);
        return;
      }
      // cancelling is handled in onStartCommand
      "com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.CANCEL".equals(str1);
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null)
        && ("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStorage != null)
      {
        Playlist.PlaylistLoader localPlaylistLoader = this.playlistStorage;
        Playlist.PlaylistLoader.CancelReason localCancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        localPlaylistLoader.cancelReason = localCancelReason;
      }
      if (this.expander != null)
      {
        Playlist.PlaylistExpander localPlaylistExpander = this.expander;
        localPlaylistExpander.cancel();
      }
      // Stops the service; onDestroy then cancels any loader or expander still pending or running.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
