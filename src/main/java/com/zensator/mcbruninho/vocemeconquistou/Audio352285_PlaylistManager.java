/*
 * Handles playlist load, expand and save requests on an IntentService worker thread and reports
 * each outcome through local broadcasts. A load reads a playlist file through
 * Playlist.PlaylistLoader, accepts it only if its timestamp is within a maximum age, and publishes
 * it in the static currentPlaylist. An expand rebuilds currentPlaylist with tracks from
 * string-array resources through Playlist.PlaylistExpander and can chain into a save. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus and its helpers. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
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
 * Queued intents run one at a time in onHandleIntent, so the load, expand and save branches never
 * overlap within one instance; only onStartCommand and onDestroy run alongside them, on the main
 * thread.
 */
public class Audio352285_PlaylistManager extends IntentService {   
   
   /**
    * Shared process-wide through the static accessors; LOAD and EXPAND replace it on success, SAVE
    * reads it, and nothing in this class clears it.
    */
   private static Playlist currentPlaylist;   
   /**
    * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
    * on the main thread to cancel; loadPlaylist and savePlaylist each replace loader with a new
    * instance.
    */
   private volatile Playlist.PlaylistLoader loader;   
   private volatile Playlist.PlaylistExpander expander;
      
   /**
    * Set only by a CANCEL intent; LOAD and EXPAND check it between steps.
    */
   private volatile boolean cancelled;   
   /**
    * Broadcast extras read this field, so setStatus has to run before any broadcast that reports
    * the status.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;   
   
   private android.support.v4.content.LocalBroadcastManager broadcaster;   
   
   public Audio352285_PlaylistManager() {     
      super("Audio352285_PlaylistManager");     
   }       
   
   private static final String ACTION_PREFIX =       
      "com.zensator.mcbruninho.vocemeconquistou.Audio352285.PlaylistManager.";   
   private static final String ITEM_ACTION_PREFIX = ACTION_PREFIX + "action.";      
   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";   
   /**
    * Extra keys use their own prefix, so they must be read through these constants rather than
    * rebuilt from ACTION_PREFIX.
    */
   private static final String EXTRA_PREFIX =       
      "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.";      
      
   private static final String ACTION_LOAD = ITEM_ACTION_PREFIX + "LOAD";   
   private static final String ACTION_CANCEL = ITEM_ACTION_PREFIX + "CANCEL";   
   private static final String ACTION_EXPAND = ITEM_ACTION_PREFIX + "EXPAND";   
   private static final String ACTION_SAVE = ITEM_ACTION_PREFIX + "SAVE";      
      
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";   
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";   
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";   
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";   
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";   
   private static final String EXTRA_DESCRIPTIONS_RES_ID=      
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";   
   private static final String EXTRA_TRACK_TYPES_RES_ID=      
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";   
   private static final String EXTRA_SAVE_AFTER_EXPANDING=      
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";   
   private static final String EXTRA_MAX_AGE_MILLISECS=      
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   
   private static final String BROADCAST_PLAYLIST_LOADED=      
      BROADCAST_PREFIX + "PLAYLIST_LOADED";
   
   private static final String BROADCAST_PLAYLIST_NOT_LOADED=      
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   
   private static final String BROADCAST_PLAYLIST_EXPANDED=      
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   
   private static final String BROADCAST_PLAYLIST_SAVED=      
      BROADCAST_PREFIX + "PLAYLIST_SAVED";
   
   private static final String BROADCAST_ERROR=      
      BROADCAST_PREFIX + "ERROR";      

   /**
    * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before it is widened to long.
    */
   private static final long ONE_DAY_MSECS = 24 * 60 * 60 * 1000;

   /**
    * Applies only when a LOAD intent has no max-age extra; createLoadIntent always supplies one.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = ONE_DAY_MSECS;
   
   private static final String SHARED_PREFS_NAME =      
      "com.zensator.mcbruninho.vocemeconquistou.Audio352285.PlaylistManager";
   
   private static final String SHARED_PREF_STATUS = "STATUS";
   
   public static String getActionPrefix() {     
      return ACTION_PREFIX;     
   }

   /**
    * Max age 0 makes loadPlaylist accept the file however old it is; a caller that wants the
    * one-day default has to remove that extra.
    */
   static Intent createLoadIntent(Context context, String filename) { 
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio352285_PlaylistManager.class);
      
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return intent;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }
   
   /**
    * Reads the persisted status, so callers need no running service. A missing key yields UNKNOWN;
    * a stored string matching no PlaylistStatus name would make valueOf throw, and saveStatus
    * writes only name() values.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {      
      PlaylistStatus status = PlaylistStatus.UNKNOWN;      
      SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
      
      if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {      
         status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      
      return status;     
   }
   
   /**
    * These checks see the last committed status, which stays in the preferences until the next
    * setStatus call.
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;   
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;   
   }  
   
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;   
   }

   @Override   
   public void onCreate() {      
      super.onCreate();      
      // Broadcasts reach only receivers registered with this LocalBroadcastManager in the same
      // process.
      broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);      
   }   
      
   @Override   
   public void onDestroy() {   
      // Flags an active load or save as cancelled when the service is torn down, except while the
      // status is SAVING, in which case the loader is not flagged.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {   
         loader.cancelReason = com.zensator.mcbruninho.vocemeconquistou.Playlist.PlaylistLoader.CancelReason.CANCELLED;   
      }   
   
      if (expander != null && (expander.isRunning() || expander.isPending())) {   
         expander.cancel();   
      }   
      
      super.onDestroy();      
   }   
      
   @Override   
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {      
         final String action = intent.getAction();
         
         if (ACTION_LOAD.equals(action)) {      
            // LOADING is persisted first so pollers see it even when the request fails at once.
            this.setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME); 
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // Fails before any loader is created; when filename is null the error broadcast
            // carries no filename.
            if (filename == null || "".equals(filename)) { 
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
               
            } else {
               // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns a
               // playlist only from its FRESH branch.
               Playlist playlist = this.loadPlaylist(filename, maxAge);
               
               // Checked after the load returns, so a playlist read before a CANCEL arrived is
               // discarded and CANCELLED_LOADING overwrites the status loadPlaylist set; the
               // expander check also catches an expansion cancelled earlier in this instance.
               if (cancelled 
                     || (loader != null && loader.isCancelled()) 
                     || (expander != null && expander.isCancelled())) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  
               } else {
                  // The not-loaded broadcast carries the status set by loadPlaylist, letting
                  // receivers tell STALE from NOT_FOUND or ERROR_LOADING.
                  if (playlist == null) {
                     Intent playlistNotLoadedIntent = new Intent();
                     playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                     playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                     broadcaster.sendBroadcast(playlistNotLoadedIntent);
                     
                  } else {
                     if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Published before the broadcast, so a receiver calling getCurrentPlaylist
                        // sees the new playlist.
                        Audio352285_PlaylistManager.currentPlaylist = playlist;
      
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        broadcaster.sendBroadcast(loadedIntent);
                     }
                  }
               }
            }
            
         } else if (ACTION_EXPAND.equals(action)) {      
            this.setStatus(PlaylistStatus.EXPANDING);
            
            int filesResId = 0;
            int titlesResId = 0;  
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            boolean save = false;
            String filename = null;
            String playlistId = null;   
            Playlist playlist = null;   
            
            // Expansion works on whatever a previous LOAD or setCurrentPlaylist left here; with
            // nothing there, it reports ERROR_EXPANDING.
            final Playlist source = Audio352285_PlaylistManager.currentPlaylist;
      
            if (source == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               
            } else {
               playlistId = source.id;   
               Resources res = this.getResources();   
               
               // Resource-ID extras that are absent default to 0, and that value is passed
               // straight to getStringArray below.
               filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);   
               titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);   
               descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);   
               trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
               filename = intent.getStringExtra(EXTRA_FILENAME); 
               
               // A null filename passes this empty-string test, so save can still be true;
               // savePlaylist then reports ERROR_SAVING for it.
               save = !"".equals(filename) 
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               
               // A CANCEL that arrived before expansion began ends the request here without
               // building anything.
               if (cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               
               } else if (source != null && res != null) {  
                  expander = new Playlist.PlaylistExpander(source.id, source.name);   
               
                  if (expander != null) {         
                     String[] files = res.getStringArray(filesResId);   
                     String[] titles = res.getStringArray(titlesResId);   
                     String[] descriptions = res.getStringArray(descriptionsResId);   
                     String[] trackTypes = res.getStringArray(trackTypesResId);   
                     // Playback settings are copied from the source so the expanded playlist keeps
                     // its shuffle and repeat modes, folder and activity.
                     expander.shuffleMode = source.shuffleMode;   
                     expander.folder = source.folder;   
                     expander.repeatMode = source.repeatMode;   
                     expander.activityClassName = source.activityClassName;   
                     
                     playlist = expander    
                        .addTracks(files, titles, descriptions, trackTypes) 
                        .build(); 
                  } 
               }   
               
               // The expander can be cancelled from the main thread while build runs, so its state
               // is checked again after build returns.
               if (expander != null && expander.isCancelled()) {   
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  
               } else if (playlist != null) {   
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the source playlist, before currentPlaylist is replaced
                  // by the expanded one.
                  AudioService.onPlaylistExpanded(source);
                  
                  if (playlist != null) {
                     Intent expandedIntent = new Intent();           
                     expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      
                     Audio352285_PlaylistManager.currentPlaylist = playlist;
         
                     expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     
                     broadcaster.sendBroadcast(expandedIntent);
                  }
                  
                  // Runs in the same worker call, so the status moves from EXPANDED to SAVING and
                  // then to SAVED or ERROR_SAVING.
                  if (save) {
                     this.savePlaylist(playlist, filename);
                  }
                  
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }   
            }   
            
         } else if (ACTION_SAVE.equals(action)) {   
            this.setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME); 
            // Saves whatever currentPlaylist holds now; a null playlist or filename ends in
            // ERROR_SAVING.
            this.savePlaylist(Audio352285_PlaylistManager.currentPlaylist, filename);
               
         } else if (ACTION_CANCEL.equals(action)) {        
            // cancellation is handled in onStartCommand
         }
      }
   }      
   
   @Override   
   public int onStartCommand(Intent intent, int flags, int startId) {      
      if (intent != null) {      
         final String action = intent.getAction();
         
         // Runs on the main thread before the intent is queued, so it can reach a load or expand
         // already running in onHandleIntent; the intent still goes to super and later reaches the
         // empty CANCEL branch.
         if (ACTION_CANCEL.equals(action)) {     
            this.cancelled = true;
            
            if (loader != null) {   
               loader.cancelReason = com.zensator.mcbruninho.vocemeconquistou.Playlist.PlaylistLoader.CancelReason.CANCELLED;   
            }   
      
            if (expander != null) {   
               expander.cancel();   
            }   
               
            // Stopping the service also runs onDestroy, which repeats the cancel checks on loader
            // and expander.
            this.stopSelf();      
         } 
      }
      
      return super.onStartCommand(intent, flags, startId);   
   }      
   
   private Playlist loadPlaylist(final String filename, final long maxAge) {   
      Playlist playlist = null;   
      loader = new Playlist.PlaylistLoader();   
   
      if (loader != null) {   
         try {   
            // Taken before the read, so the file's age is measured from when loading began.
            long loadStartTime = System.currentTimeMillis();   
   
            loader.load(this, filename);   
   
            if (!loader.isCancelled() && !loader.hasFailed()) {   
               long loadFileTimestamp = loader.timestamp;
               // With the default 86,400,000 ms, a file stamped 1,000,000 ms before the start has
               // age 1,000,000 and is FRESH; one stamped 90,000,000 ms before is STALE, and a
               // timestamp after the start gives a negative age, also STALE.
               long fileAge = loadStartTime - loadFileTimestamp;
               
               // a max age of zero or less accepts the file regardless of its age
               if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) { 
                  playlist = loader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
               
                  AudioService.onPlaylistLoaded(playlist);
      
               } else {
                  this.setStatus(PlaylistStatus.STALE);
               }
            } else if (loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }   
         } catch (FileNotFoundException e) {   
            this.setStatus(PlaylistStatus.NOT_FOUND);  
         } catch (IOException e) {   
            e.printStackTrace();   
            this.setStatus(PlaylistStatus.ERROR_LOADING);  
         }   
      }
      
      return playlist;   
   } 
     
   private void savePlaylist(final Playlist source, final String filename) {      
      if (source == null || filename == null || "".equals(filename)) { 
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
         
      } else {
         this.setStatus(PlaylistStatus.SAVING);
         
         // Replaces the loader field, so onStartCommand and onDestroy now act on this save rather
         // than on any earlier load.
         loader = new Playlist.PlaylistLoader(source); 
         
         if (loader != null) { 
            try {   
               loader.save(this, filename);   
               this.setStatus(PlaylistStatus.SAVED);
               this.broadcastPlaylistSaved(filename);
               
            } catch (IOException e) { 
               e.printStackTrace();   
               this.setStatus(PlaylistStatus.ERROR_SAVING);
               this.broadcastError(filename, null);
            }
         } 
      }
   }
   
   /**
    * Field and preference are updated together so broadcast extras and readStatus pollers agree.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      this.saveStatus(SHARED_PREF_STATUS, newStatus);
   }
   
   private void broadcastPlaylistSaved(final String filename) {      
      Intent savedIntent = new Intent();           
      savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedIntent.putExtra(EXTRA_FILENAME, filename);
      
      broadcaster.sendBroadcast(savedIntent);    
   }   
   
   private void saveStatus(final String key, PlaylistStatus value) {      
      SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
      
      if (prefs != null) {      
         SharedPreferences.Editor editor = prefs.edit();
         
         if (editor != null) {      
             editor.putString(key, value.name());
             
             // commit writes synchronously on the worker thread, so the status is stored before
             // the broadcast that follows; its boolean result is not checked.
             editor.commit();
         }
      }      
   }      
   
   /**
    * Every error broadcast carries the current status so receivers can tell failure kinds apart;
    * filename and playlist ID are added only when they are non-null.
    */
   private void broadcastError(final String filename, final String playlistId) {
      Intent errorIntent = new Intent();           
      errorIntent.setAction(BROADCAST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      
      if (filename != null) { 
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      }
      
      if (playlistId != null) { 
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);   
      } 
      
      broadcaster.sendBroadcast(errorIntent);
   }
}
