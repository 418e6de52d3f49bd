package com.zensator.mcbruninho.vocemeconquistou;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio352355 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player's local broadcasts, but only while the player holds the playlist shown
     * here. State changes reset or refresh the seek bar, time text, title and buttons, then redraw
     * the list and restart the cache sync so that per-item cache states follow the player.
     * Position and now-playing text broadcasts update only their own views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check comes before the action is read, so every action, position and error
            // broadcasts included, is dropped while no player is bound or the player is on another
            // playlist.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.STATE");
                intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException when it names no PlaybackState constant; neither is
                // caught here.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is being prepared, so the title comes from the service, the
                    // position and time restart at zero and any pause blinking is stopped.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar is set to null in onStop, so after a restart it may still be
                        // missing here and is looked up again before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // The title is blanked only when it doesn't already read the no-track
                        // string, so a no-track message put up elsewhere stays visible after a
                        // stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateTrackView re-reads duration, position and title from the service
                        // and, while playing, schedules progressUpdater for the once-a-second
                        // position updates.
                        updateTrackView();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused is the only state that starts the blinker, whose runnable flips
                        // the current-time view between visible and invisible; each other state
                        // calls startTimeBlink to stop it and leave the time visible.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the row of the current track can show the
                // new state; recyclerView is set in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache sync maps the new player state onto the cache entries, for example
                // PLAYING or PAUSED for the current track and STOPPED for a track the player has
                // left.
                startCacheSync();
                return;
            }
            if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The value goes into the seek bar as it comes, so it has to use the same unit
                    // as getDuration, which updateTrackView sets as the bar's maximum.
                    int positionMs = intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionMs);
                    setCurrentTimeText(TimeFormatter.format(positionMs));
                }
                return;
            }
            if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. A non-empty text is blanked
                // when the player has stopped and the title isn't already the no-track string,
                // which matches what the Stopped case does with the title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only the ERROR action reaches the body, and its message replaces the title; a null
            // message leaves the title as it is. TRACK_CHANGED is in the filter registered in
            // onStart but has no handling of its own here.
            if (!"com.zensator.mcbruninho.vocemeconquistou.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zensator.mcbruninho.vocemeconquistou.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * both services through it from the background thread, and onPostExecute reads its list
         * view on the main thread.
         */
        Audio352355 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns true when this run changed any cache entry's flag or status, which onPostExecute
         * uses to decide on a list redraw. Nothing is done without a playlist and a bound cache
         * service. With a bound player it also starts queued downloads on Wi-Fi and sets playback
         * states for the current track and for tracks the player has left; without one it only
         * brings the cached flags in line with the files.
         */
        @Override
        protected final Boolean doInBackground(Object[] objArr) {
            Playlist playlist = activity.currentPlaylist;
            boolean cacheChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The check is made once per run. A change in connectivity during the loop is not seen until the next run.
                boolean updateQueued = NetworkUtils.isWifi();
                if (activity.audioService != null) {
                    // isPlaying means only that the player holds this same playlist; whether audio
                    // is actually playing is asked of audioService.isPlaying() further down.
                    boolean isPlaying = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the player is on another playlist, the comparison target is
                    // AudioItem.empty(). isCurrentTrack is only used together with isPlaying
                    // below, so its value in that case has no effect.
                    AudioItem currentTrack = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    // isCancelled is checked before each item, so a cancel from startCacheSync or
                    // onStop ends the run between items rather than at the end of the playlist.
                    for (int k = 0; k < count && !isCancelled(); k++) {
                        AudioItem item = activity.currentPlaylist.getItem(k);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            // Items with no cache entry skip the reconciling block but can still
                            // have their status set below when they are the track the player is
                            // on.
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // An entry marked cached loses that flag when its file is gone. A DOWNLOADED entry is promoted to cached
                                // only when its file is present, and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    // cacheFileExists resolves the name against the cache
                                    // service's directory and returns false for a null or empty
                                    // name, so an entry without a file name loses its cached flag.
                                    if (!activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    // Both outcomes count as a change, since either the flag or
                                    // the status was just written.
                                    cacheChanged = true;
                                }
                                // The state is read from the item fetched before the updates
                                // above. It is not read again after setItemFlag or setItemStatus.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started only on Wi-Fi, and never for
                                // live streams or items that can't be cached.
                                if (updateQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while audio plays, PAUSED while paused. In any other player state
                            // the continue skips the write and leaves cacheChanged as it was.
                            if (isPlaying && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(itemUri, newState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the cached flag is brought in line with the
                    // files, as in the first branch, without queued downloads or playback states.
                    int count = activity.currentPlaylist.size();
                    for (int k = 0; k < count && !isCancelled(); k++) {
                        AudioItem item = activity.currentPlaylist.getItem(k);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the writes above, because the cases
                                // that need no change leave through continue first.
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Boolean updateService) {
            // Runs on the main thread. A run that was cancelled, or changed nothing, doesn't
            // redraw, so a run replaced by a newer one can't redraw after it.
            if (!isCancelled() && updateService && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles replies from Audio352355_PlaylistManager. A loaded or expanded playlist replaces
     * currentPlaylist, keeps the current shuffle and repeat modes and is handed to the player; a
     * load that produced no playlist falls back to a new expansion, and an expansion error hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService becomes false when no player is bound or the player holds a
                // different playlist; it then skips the explicit setPlaylist and startPosition
                // reset further down.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    updateService = false;
                }
                // The modes are read before currentPlaylist is replaced, because the OrDefault
                // getters fall back to currentPlaylist when no preferences object is available;
                // read afterwards they could return the loaded playlist's own modes.
                Playlist.RepeatMode currentRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode currentShuffleMode = getShuffleModeOrDefault();
                // The manager passes playlists through this static slot, which expandPlaylist and
                // savePlaylist also fill through setCurrentPlaylist.
                Playlist loadedPlaylist = Audio352355_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    // When the player holds the same playlist, syncServicePlaylist carries its
                    // current index and playback state over to the new instance before the list is
                    // rebuilt, so the highlighted row stays on the playing track.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    // A loaded playlist is written back at once; the expanded branch below doesn't
                    // save, since expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        // audioService is non-null here, because updateService was set to false
                        // whenever it is null.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateTrackView();
                    // A player paused on this playlist gets the blinking time back, as in
                    // onServiceConnected.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that ended without a playlist is answered with a new expansion from the
                // resource arrays, which also shows the refresh progress.
                expandPlaylist();
                return;
            }
            // Handled like a loaded playlist, except that nothing is saved here and the refresh
            // progress is hidden whether or not a playlist came back.
            if ("com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    updateService = false;
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode currentShuffleMode = getShuffleModeOrDefault();
                Playlist expandedPlaylist = Audio352355_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only the ERROR action is acted on; PLAYLIST_SAVED needs nothing here. An
            // ERROR_EXPANDING status collapses the refresh progress, and PlaylistStatus.valueOf
            // throws if the STATUS extra names no constant.
            if (!"com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                "com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean initialized;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityNavigator navigator;
    /**
     * Last text given to setTrackTitle, kept even while the title view is missing. It is saved
     * under StatusText and compared with the no-track string to decide whether a title may be
     * blanked or replaced.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Receivers are non-null exactly while registered: onStart creates and registers them, onStop
     * unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection is established and cleared on disconnect or in onStop; onStart
     * binds only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one run is referenced; startCacheSync cancels the previous run before replacing it,
     * and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads its scroll view to keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, applied after layout in onPrepareDialog and reset to
     * 0 by showTrackInfo for each new item.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track-info dialog, filled by showTrackInfo and saved and restored across
     * recreation so the dialog can be rebuilt. They are package-private, so other classes in the
     * package can write them too.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; non-null means a fetch is pending. onCreate treats a
     * restored one as track info being shown.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch behind dialog 3; cancelled when that dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataLoadTask metadataTask;
    /**
     * Compared by isNewHtml with a stream's URI to decide whether listener stats are fetched
     * again. It is restored in onCreate and saved under LastBad7Html; volatile makes each read see
     * the latest write from any thread.
     */
    volatile String lastHtml;
    /**
     * Refresh menu item, kept only while needRefresh is true; while it is null, showRefreshAction
     * records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * True when refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * replays it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True for an expandable playlist; decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be open; cleared by its OK button and by
     * cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. It can be replaced by a loaded or expanded playlist, or by the
     * player's own instance when both are the same playlist.
     */
    private Playlist currentPlaylist;
    private CacheConnectionState cacheConnectionState;
    /**
     * Looked up again on each updateTrackView call and set to null in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in onStop and playTrack; updateTrackView takes a null view as the cue to reload
     * the title from the player.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background color of the music controls, set from the vibrant swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate resolves the app's label id; used for the share text fallback.
     */
    int appId;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, as requestSoundPermission maps them) and
     * list position of a set-sound request that waits on a permission; -1 means none. They live
     * across the settings screen and the permission dialog and are reset once the request is done
     * or declined.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    private PlayerType playerType;
    /**
     * A single Toast is reused by showToast instead of a new one per message.
     */
    private Toast toast;
    /**
     * Tints for active and inactive controls; both start at the same constant until
     * applyColorScheme derives them from the toolbar theme.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * bindRequested is set when bindService is called and keeps onStart from binding a second time
     * before onServiceConnected sets playerBound.
     */
    private boolean playerBound;
    private boolean bindRequested;
    /**
     * Feature switches for the context menu and the share action; the constructor turns all of
     * them on and nothing in this class changes them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    /**
     * Current phase of the blinker, flipped each time the blink runnable runs.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor on the thread that builds the activity, and used to post
     * track-info dialog work back to that thread.
     */
    private final Handler handler;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the resource arrays describe a playlist that must be expanded by the manager;
     * decides between the manager path and building the playlist at once in onCreate, and is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private int lastRotation;
    private boolean retainingInstance;
    /**
     * Track to start on launch, taken from the AutoPlayTrack extra on a fresh start; -1 means
     * none. Whichever of refreshList and onServiceConnected first runs with both a playlist and a
     * player uses it and resets it.
     */
    private int autoPlayTrackIndex;
    /**
     * Connections for the player and the cache service; onStart binds them, onStop unbinds them.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the blinking current-time text while paused; stopped through startTimeBlink.
     */
    private Blinker blinker;
    /**
     * Reposts itself every second while the player is playing; first posted from updateTrackView.
     */
    private Runnable progressUpdater;

    static {
        initialized = true;
        navigator = new AndromoActivity.ActivityNavigator();
    }

    /**
     * Sets defaults and builds both service connections, the blink runnable and the progress
     * runnable. Views don't exist yet at this point, so each callback looks them up or checks them
     * for null when it runs.
     */
    public Audio352355() {
        appId = -1;
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        playerBound = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrackIndex = -1;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder exposes the service through serviceRef; updateTrackView and the
                // checks below cope with audioService still being null.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                playerBound = true;
                updateTrackView();
                if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                    blinker.start();
                }
                // A player with no playlist or an empty one takes the shown playlist. A player
                // already on the same playlist keeps its own instance, which the activity and the
                // adapter adopt, so both share one object with the player's current index. A
                // different non-empty playlist in the player is left alone.
                if (currentPlaylist != null && audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    if (newPlaylist == null || newPlaylist.size() == 0) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else if (currentPlaylist.isSameAs(newPlaylist)) {
                        currentPlaylist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(newPlaylist);
                        }
                    }
                    // A pending auto-play starts only once both the playlist and the player exist;
                    // an explicit track index wins over the plain auto-play flag, and each is
                    // cleared after use.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                updateShuffleIcon(getShuffleModeOrDefault());
                updateRepeatIcon(getRepeatModeOrDefault());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                playerBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheBound = true;
                // The cache service is switched to the shared file first, then the per-screen file
                // is passed to mergeAndDelete, and only after both calls does the cache sync
                // start.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio352355_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                // A disconnect clears cacheBound, so the next onStart binds the cache service
                // again.
                cacheConnectionState = null;
            }
        };
        // Each run flips currentTimeView between VISIBLE (0) and INVISIBLE (4); when and how often
        // it runs is decided by Blinker.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(0);
                    } else {
                        currentTimeView.setVisibility(4);
                    }
                    blinkVisible = blinkVisible ^ true;
                }
            }
        });
        // Copies the player's position into the seek bar and time text, then reposts itself one
        // second later while the player is playing, so it stops by itself after a pause or stop. A
        // position of -1 shows 0:00 as the time.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio352355_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return navigator.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the music controls, wires the buttons to onClick, restores saved dialog and refresh
     * state, then obtains the playlist. While the manager is busy it waits for its broadcast;
     * otherwise an expandable playlist is loaded from the saved file and any other is built
     * directly from the resource arrays. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio352355_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated layout keeps the id of its own root view.
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                // 8 is View.GONE; the controls area is hidden when nothing was inflated.
                musicControlsStub.setVisibility(8);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once per instance, since appId starts at -1.
        if (this.appId == -1) {
            this.appId = AppInfo.getLabelId(this);
        }
        boolean showingTrackInfoAtStart;
        if (savedInstanceState != null) {
            showingTrackInfoAtStart = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfoAtStart;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was pending at save time counts as track info being shown, which
            // changes the max age used for the load below.
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfoAtStart = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfoAtStart = false;
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start; after recreation getIntent
        // returns the same intent, and reading it again would start the track a second time.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // delivers the playlist once onStart has registered PlaylistManagerReceiver. The refresh
        // progress is shown only for an expansion.
        if (Audio352355_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio352355_track_types, R.array.Audio352355_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio352355_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio352355_track_types, R.array.Audio352355_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The age passed is 86400000 ms, which is 24 hours, and 0 while track info is
                // showing or being fetched.
                long maxAgeMilliSecs = (this.showingTrackInfo || showingTrackInfoAtStart) ? 0L : 86400000L;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio352355/playlist_8";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio352355_track_files,
                        R.array.Audio352355_track_titles, R.array.Audio352355_track_descriptions, R.array.Audio352355_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeOrDefault();
                resourceExpander.repeatMode = getRepeatModeOrDefault();
                resourceExpander.activityClassName = getClass().getName();
                this.currentPlaylist = resourceExpander.build();
                refreshList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control music volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColorScheme to derive the active color from the toolbar theme.
        applyColorScheme(-1);
    }

    /**
     * Asks the manager service to read the saved playlist file, passing the max age; the answer
     * arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent playlistIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.action.LOAD", null, this, Audio352355_PlaylistManager.class);
        playlistIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", "Audio352355_playlist.json");
        playlistIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(playlistIntent);
    }

    /**
     * Puts a playlist built without the resource arrays, under the same key as in onCreate, into
     * the manager's static slot, then asks the manager to expand the resource arrays, save the
     * result and report back. The refresh progress stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio352355_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio352355/playlist_8";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleModeOrDefault();
        playlistExpander.repeatMode = getRepeatModeOrDefault();
        playlistExpander.activityClassName = getClass().getName();
        Audio352355_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expanderIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352355_track_files);
        expanderIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352355_track_titles);
        expanderIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio352355_track_descriptions);
        expanderIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352355_track_types);
        expanderIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", "Audio352355_playlist.json");
        expanderIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        showRefreshAction();
    }

    /**
     * 2 is MenuItem.SHOW_AS_ACTION_ALWAYS for the share item. The refresh item is kept only when
     * needRefresh is true, and a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items it handles return true; others, and the shuffle entries, fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Shows the no-current-track message whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Builds the share text from the player's now-playing text plus the item's URI when it
            // is remote. Without a loaded track it uses nowPlayingText on the shown playlist's
            // current item, and an empty result falls back to the listening_to string with the app
            // label.
            case R.id.share: {
                String title = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    title = nowPlayingText(this.currentPlaylist.getCurrentItem());
                }
                String shareText = title.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getLabel(this, this.appId)) : title;
                Intent handlerIntent = new Intent("android.intent.action.SEND");
                handlerIntent.setType("text/plain");
                handlerIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(handlerIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // The stop action is sent as a service intent to the player's own class rather
                // than as a direct call.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so changes made with the indicator buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (!(modeItem == null || modeItem.getSubMenu() == null)) {
            MenuItem item = modeItem.getSubMenu().findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
                item.setChecked(true);
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null && modeItem.getSubMenu() != null) {
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            int menuId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            MenuItem checkedItem = modeItem.getSubMenu().findItem(menuId);
            if (checkedItem != null) {
                checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the list position and the group id the action, the pair set by
     * onCreateContextMenu; id -1 goes to the superclass. Groups 1 to 3 set a sound, 4 shares, 6
     * opens track info, and 11 to 19 control download, playback, saved progress and deletion of
     * one track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Dialog 3 is the progress dialog; its onPrepareDialog step starts the metadata fetch for
        // trackInfoItem.
        if (groupId == 6) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem = this.currentPlaylist.getItem(position);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Setting a sound first needs the permission to write system settings
                // (canWriteSettings), then storage permission, which requestSoundPermission
                // handles; without the first, the settings screen is offered.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String text = nowPlayingText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getLabel(this, this.appId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play: a PendingIntent for the player's PLAY action with this track
            // index, the playlist id and the manager's prefs prefix is handed to the cache service
            // along with the download. Live streams and items that can't be downloaded are
            // skipped. When the cache service isn't bound, the same request goes out as a DOWNLOAD
            // intent that starts it.
            case 11:
                if (this.currentPlaylist != null) {
                    AudioItem cacheItem = this.currentPlaylist.getItem(position);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.currentPlaylist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_MANAGER_PREFIX", Audio352355_PlaylistManager.getPrefsKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TITLE", title);
                        }
                        // The load intent for this screen's playlist file travels with the play
                        // intent as a second PendingIntent. Each PendingIntent gets its own code
                        // from RequestCodes.next(), so the two are kept apart.
                        Intent loadIntent = Audio352355_PlaylistManager.withFilename(this, "Audio352355_playlist.json");
                        playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(cacheItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with AUTOPLAY false when it has to go through an intent because the
            // cache service isn't bound.
            case 12:
                if (this.currentPlaylist != null) {
                    AudioItem cacheItem = this.currentPlaylist.getItem(position);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.audioCacheService.download(cacheItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the request is dropped.
                if (this.currentPlaylist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.currentPlaylist.getItem(position);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Both groups play the track at this position, the same as a tap on the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause applies only when this position is the player's current track of this same
            // playlist; for any other row nothing is sent.
            case 16:
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSameAs(this.audioService.getPlaylist())
                        && this.currentPlaylist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Same rule as pause: only the track the player is on in this playlist can be stopped
            // from its row.
            case 17:
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSameAs(this.audioService.getPlaylist())
                        && this.currentPlaylist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Resets the saved progress to 0. If the row is the player's current track in this
            // playlist, the player also seeks to the start; the list is redrawn only when
            // something was reset.
            case 18:
                if (this.audioService != null && this.currentPlaylist != null) {
                    boolean changed = false;
                    if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.currentPlaylist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.currentPlaylist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent that starts it.
            case 19:
                if (this.currentPlaylist != null) {
                    AudioItem cacheItem = this.currentPlaylist.getItem(position);
                    if (cacheItem != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        } else {
                            this.audioCacheService.deleteCachedFile(cacheItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets the sound at once when storage write permission is held (0 is PERMISSION_GRANTED).
     * Otherwise it asks for the permission with the sound type as request code, after a rationale
     * dialog when the system asks for one, and onRequestPermissionsResult maps the code back to a
     * type. The pending fields carry the request until then.
     */
    private void requestSoundPermission(int soundType, int itemIndex) {
        this.pendingRequestCode = soundType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 BUTTON_POSITIVE; both
                        // buttons come here because showConfirmDialog gives them the same
                        // listener.
                        switch (whichButton) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case -1:
                                // pendingRequestCode equals the sound type here, so the result
                                // arrives in onRequestPermissionsResult under 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio352355.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlgInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        // The menu codes 1 to 3 are turned into RingtoneManager types here; alarm is 3 in the menu
        // but TYPE_ALARM in RingtoneManager.
        switch (soundType) {
            case 1:
                setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Codes 1 to 3 are the sound types requestSoundPermission used; other codes go to the
     * superclass. An empty result array counts as denied. The pending request is cleared whatever
     * the outcome, for foreign codes too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * OK opens the system screen for changing system settings for this package, with request code
     * 50; onActivityResult resumes the request from the pending fields. Cancel or dismissal drops
     * it.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        this.pendingRequestCode = soundType;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zensator.mcbruninho.vocemeconquistou"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlgInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // OK and Cancel both report to the same click listener.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 the permission is granted at install time, so no runtime check is made.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Code 50 is the return from the write-settings screen. The result code isn't used; the
     * permission is checked again, and when it is now held the pending request moves on to the
     * storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingItemIndex == -1)) {
                    requestSoundPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A vibrant value of -1 leaves the controls' background unchanged; mutedLight goes to
     * applyColorScheme, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int mutedLight) {
        if (vibrant != -1) {
            this.toolbarColor = vibrant;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorScheme(mutedLight);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows track info in a layout kept in trackInfoView, and OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * metadata task and removes the dialog so a fresh one is built next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlgInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills the title and shows artist, album, year, the stats text and
     * description, each with its heading and divider, only when the text is non-empty. For dialog
     * 3 it starts the fetch for trackInfoItem: listener stats for live streams with a new URI,
     * tags for assets and other files. Results come back through the listener and callback
     * classes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View v;
        TextView tv;
        if (id == 2) {
            View line;
            if (this.showingTrackInfo && this.trackInfoView != null) {
                boolean haveArtist;
                boolean haveAlbum;
                boolean haveYear;
                tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing or empty title shows the track_has_no_title string instead of a
                    // blank line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(this.trackInfoTitle);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    haveArtist = false;
                } else {
                    haveArtist = true;
                }
                if (haveArtist) {
                    if (v != null) {
                        v.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(0);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (tv != null) {
                        tv.setVisibility(8);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    haveAlbum = false;
                } else {
                    haveAlbum = true;
                }
                if (haveAlbum) {
                    if (v != null) {
                        v.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(0);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (tv != null) {
                        tv.setVisibility(8);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    haveYear = false;
                } else {
                    haveYear = true;
                }
                if (haveYear) {
                    if (v != null) {
                        v.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(0);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (tv != null) {
                        tv.setVisibility(8);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    haveArtist = false;
                } else {
                    haveArtist = true;
                }
                if (haveArtist) {
                    if (v != null) {
                        v.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(0);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (tv != null) {
                        tv.setVisibility(8);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    haveAlbum = false;
                } else {
                    haveAlbum = true;
                }
                if (haveAlbum) {
                    if (v != null) {
                        v.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(0);
                        // The saved scroll offset is applied through post, after the dialog's
                        // views are laid out, since a scroll before layout has no content to move
                        // over.
                        final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                    return;
                }
                if (v != null) {
                    v.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (tv != null) {
                    tv.setVisibility(8);
                }
            }
        } else if (id == 3) {
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams get listener stats from their URI instead of file tags. When the
                // URI equals lastHtml no fetch is made and showTrackInfo runs at once with empty
                // stats.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        Audio352355TrackInfoStatsListener callback = new Audio352355TrackInfoStatsListener(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                this.trackInfoItem = item;
                Audio352355TrackInfoTagsCallback callback = new Audio352355TrackInfoTagsCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.metadataTask = assetTask;
                    try {
                        String filename = item.uri;
                        String folder = this.currentPlaylist.folder;
                        // Assets sit under the playlist's folder when it has one; for example
                        // folder music and URI a.mp3 open music/a.mp3. openFd fails for assets
                        // stored compressed, and that IOException also takes the fallback below.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            // After clearing the task fields, the fallback is posted as
                            // Audio352355TrackInfoPlain rather than run inside onPrepareDialog.
                            this.handler.post(new Audio352355TrackInfoPlain(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(callback);
                this.metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch, so Audio352355TrackInfoFailure is posted
            // instead.
            if (this.handler != null) {
                this.handler.post(new Audio352355TrackInfoFailure(this));
            }
        }
    }

    /**
     * Formats an item for sharing as its title, then whichever of artist, album and year are
     * present in parentheses, then the URI for remote items, all passed to the listening_to
     * string. Example: title Song, artist A, year 2000 and remote URI u give Song (A, 2000) u.
     * Without a title only the URI is used; a null item gives an empty argument.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
            } else {
                title = "";
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Clears the pending fetch and, through the handler, replaces progress dialog 3 with info
     * dialog 2. Non-empty stats put the stream description under the title and fill the status,
     * listener, peak, maximum and bitrate lines; otherwise only title and description appear.
     * Artist, album and year are blanked for this path.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String latest;
                    // stats is compared by reference with ListenerStats.empty(), so it counts as
                    // empty only when it is that exact object.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String line = System.getProperty("line.separator");
                        trackInfoTitle = stats.getDescription().length() > 0
                                ? audioItem.title + line + line + stats.getDescription() : audioItem.title;
                        // A status of 0 selects the offline string, any other value the online
                        // one.
                        latest = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + line + getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))
                                + line + getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))
                                + line + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))
                                + line + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        latest = "";
                    }
                    trackInfoShoutcast = latest;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Gives other classes in the package a way to call the private showTrackInfo of an activity
     * they hold.
     */
    static void showListenerStats(Audio352355 audio, AudioItem item, ListenerStats stats) {
        audio.showTrackInfo(item, stats);
    }

    /**
     * Lets the next track-info dialog open scrolled to the top.
     */
    static void resetTrackInfoScroll(Audio352355 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio352355 audio) {
        audio.metadataTask = null;
    }

    static void clearTrackInfoItem(Audio352355 audio) {
        audio.trackInfoItem = null;
    }

    /**
     * True for a non-null URI that differs from lastHtml; a null URI counts as not new, so
     * onPrepareDialog shows such a stream with empty stats.
     */
    private boolean isNewHtml(String url) {
        boolean isNewHtml = url != null && !url.equals(this.lastHtml);
        return isNewHtml;
    }

    /**
     * Play hands the shown playlist to the player and starts it at the playlist's current index.
     * Prev and next go through the player when it holds this playlist and otherwise only move the
     * shown playlist's selection. The shuffle button toggles between two modes, and the repeat
     * button cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent playIntent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.startPosition = 0;
                    // With no playlist the index stays 0; getCurrentIndex can return -1, which is
                    // passed on as it is.
                    int startTrack = 0;
                    if (this.currentPlaylist != null) {
                        startTrack = this.currentPlaylist.getCurrentIndex();
                    }
                    playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", startTrack);
                    playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    // isPlaylistPlaying being true implies audioService is non-null here.
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, with a toast naming the new mode.
                switch (getRepeatModeOrDefault()) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Binds the player and the cache service and registers the three local receivers, each only if
     * not done yet, so repeated starts don't bind or register twice; onStop undoes all of it. Flag
     * 1 for the player bind is Context.BIND_AUTO_CREATE, the same flag the cache bind names.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.playerBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, 1);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.broadcast.STATE_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.POSITION_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.TRACK_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Draws the current state at once; onServiceConnected draws it again once the player
        // arrives.
        updateTrackView();
    }

    /**
     * On return from the background an expandable playlist is refreshed from the manager's last
     * status: expanded again after an expansion, reloaded with the 24-hour age after a save.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio352355_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves everything onCreate restores. The info dialog's scroll offset is read from its view
     * only while the dialog is showing; otherwise no scroll offset is written and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the adapter on first use and otherwise gives it the new playlist, then restores the
     * saved scroll position. A pending auto-play starts only when the player is stopped, or paused
     * on a different playlist, so playback left paused on this playlist isn't replaced; the
     * auto-play request is used up either way.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity serves as context, track-selection listener and context-menu listener
            // of the adapter.
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio352355));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }
        restoreListPosition();
        if (this.currentPlaylist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Preferences file picked by a fixed name, not per activity instance; it holds PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.AudioActivity", 0);
    }

    /**
     * The stored name goes through valueOf, which throws IllegalArgumentException for a name that
     * is no constant. With a default of SEQUENTIAL, null comes back only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedPreferences = getPlayerPrefs();
        if (sharedPreferences != null) {
            return Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = getPlayerPrefs();
        if (sharedPreferences != null) {
            return Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Sets the mode on the shown playlist and on the player's playlist and shuffles each when it
     * turns on. The player's playlist is reshuffled only when its order differs from the shown
     * one, so a shared instance, already shuffled, isn't shuffled twice. The choice is stored with
     * commit, which writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist.ShuffleMode savedMode = mode;
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = savedMode;
            if (savedMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = savedMode;
            if (savedMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.currentPlaylist != null ? !playlist.hasSameOrder(this.currentPlaylist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sharedPreferences = getPlayerPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE tints the current icon with the active color; SEQUENTIAL and any other value reset
     * the icon and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the player and the shown playlist, updates the icon and stores the mode
     * name under REPEAT_MODE; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPreferences = getPlayerPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK the repeat-one icon; only OFF,
     * or an unknown mode, uses the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Order of precedence: stored preference, then the shown playlist, then the player, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode savedMode = getSavedShuffleMode();
        if (savedMode != null) {
            return savedMode;
        }
        if (this.currentPlaylist != null) {
            return this.currentPlaylist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Same precedence as for shuffle, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode savedMode = getSavedRepeatMode();
        if (savedMode != null) {
            return savedMode;
        }
        if (this.currentPlaylist != null) {
            return this.currentPlaylist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True when the player holds the playlist shown here, whatever its playback state; most view
     * updates use it to ignore a player that is on another playlist.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers, so none of their callbacks
     * reach a stopped activity. Cached view references are dropped and the refresh progress
     * hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio352355_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.playerBound) {
            unbindService(this.playerConnection);
            this.playerBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the metadata task's thread, and dropping the reference keeps
        // its result from being matched to this activity.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the list's scroll position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Reads the index that saveListPosition stored in this activity's private preferences (0 is
     * MODE_PRIVATE); 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * An argument of -1 derives the active color from the primary text color of the toolbar theme;
     * without that theme attribute the previous activeColor stays. The inactive color is the
     * theme's secondary text color, with activeColor passed as fallback. Play, pause, prev, next
     * and the time and title texts get the active tint, shuffle and repeat the inactive one.
     */
    private void applyColorScheme(int activeColor) {
        ImageView image;
        TextView text;
        if (activeColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleId));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId), this.activeColor);
        }
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * returns -1, plus the playlist's playback state and current index. commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static slot, not the intent, so it is set before
     * the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352355.PlaylistManager.action.SAVE", null, this, Audio352355_PlaylistManager.class);
        saveIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", "Audio352355_playlist.json");
        Audio352355_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Expands the refresh item's action view as progress when the menu exists; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu expand it later.
     */
    private void showRefreshAction() {
        boolean readyForMenu;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            readyForMenu = false;
        } else {
            readyForMenu = true;
        }
        this.startProgressWhenReady = readyForMenu;
    }

    /**
     * Collapses the progress if the item exists and clears any deferred request, so a later menu
     * doesn't show stale progress.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Negative positions are ignored; any other position is played.
     */
    @Override
    public final void onTrackSelected(int pos) {
        if (pos >= 0) {
            playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the position as item id and its action as group id, the pair
     * onContextItemSelected decodes. Track info is offered only when the item exists, and the
     * ringtone entry only when hasPhoneCapability holds.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
            AudioItem item = this.currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneCapability()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Selects the position in the shown playlist, hands the playlist to the player and sends a
     * PLAY intent for that index; a position for which the adapter returns null does nothing.
     * Without a bound player the same intent is used to bind, and the view updates when
     * onServiceConnected runs. trackTitleView is set to null so the title is reloaded from the
     * player.
     */
    private void playTrack(int pos) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(pos);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            play.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", pos);
            startService(play);
            this.trackTitleView = null;
            if (!this.playerBound) {
                this.bindRequested = true;
                bindService(play, this.playerConnection, 1);
                return;
            }
            updateTrackView();
        }
    }

    /**
     * Draws the controls from the player. Without a player on this playlist it shows the idle
     * state with no-track text. Otherwise it sets the bar's range to the track duration, the
     * position and both times, a seek listener, and schedules progressUpdater while playing.
     */
    private void updateTrackView() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            int currentPosition;
            if (this.audioService == null || !isPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title comes from the player when the view was just dropped or shows
                    // nothing or the no-track text, so a title set by a broadcast isn't
                    // overwritten.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    } else if (this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    currentPosition = this.audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the setProgress calls this code makes;
                        // without it every programmatic update would seek the player. A drag while
                        // another playlist is loaded only moves the time text.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The view is looked up once and then reused; setCurrentTimeText does nothing while the view
     * can't be found.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view can't be found, so the text still reaches
     * onSaveInstanceState and the no-track checks.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    // Stops the blinking of the current time and leaves it visible.
    private void startTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller reports playing and the
     * player holds this playlist. 0 is View.VISIBLE and 8 View.GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int visibility;
        boolean playing = isPlaying && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                visibility = 8;
            } else {
                visibility = 0;
            }
            this.playButton.setVisibility(visibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                visibility = 0;
            } else {
                visibility = 8;
            }
            this.pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Empty or null messages are ignored; others reuse the single Toast by replacing its text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    // Carries the service's playback position over to the given playlist before handing it to the service.
    private void syncServicePlaylist(Playlist playlist) {
        // When the player's playlist differs from currentPlaylist but is the same playlist as the
        // new one, its current index is carried over, and the player's playback state is copied.
        // If the index is -1 or points at another item than the player's current one, the item is
        // looked up in the new playlist by identity, then by URI. Example: player index 4, but its
        // current item now at 6 in the new playlist, selects 6. An unrelated player playlist
        // returns early with nothing handed over.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches((Object) this.currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    // Runs the cache sync task; a running one is cancelled first, as onStop does.
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The activity reference is set before execute, so doInBackground never runs with a null
        // activity.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Names are relative to the cache service's directory; false when the service isn't bound or
     * the name is null or empty.
     */
    private boolean cacheFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED, so read-only or missing storage counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneCapability() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Takes a RingtoneManager TYPE_ constant, not the menu's 1 to 3 code; any other value throws
     * IllegalArgumentException, and the menu's alarm code 3 is not TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is no live stream and, for a ringtone, a phone radio is present; the first failed check
     * shows a toast. Passing all of them sends the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void setSoundFromItem(int itemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.currentPlaylist != null) {
                AudioItem item = null;
                if (this.currentPlaylist.isValidIndex(itemIndex)) {
                    item = this.currentPlaylist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneCapability() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                        setRingtoneIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Evaluates to audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
}
