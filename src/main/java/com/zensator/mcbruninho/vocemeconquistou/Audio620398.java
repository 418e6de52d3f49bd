/*
 * Shows a playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. A bound AudioCacheService tracks
 * download and play states, which CacheSyncTask brings in line with the files on disk and the
 * player. The playlist is either built straight from array resources in onCreate or loaded and
 * expanded by Audio620398_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the three receivers, and
 * onStop undoes all of it, so service state reaches the screen only while the activity is started.
 * A long press on a row opens a context menu for track info, ringtone, notification or alarm
 * sound, sharing, downloading and cache actions.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.view.SubMenu;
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

/**
 * Dynamic audio list activity.
 */
public class Audio620398 extends AndromoActivity implements
        View.OnClickListener,
        TrackListAdapter.OnTrackSelectedListener,
        TrackListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Yields "audio_event": the literal "Audio" lowercased, with "_event" appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A single static navigator shared by every instance; here it is used only by
     * isParentReachable, with the "material" key.
     */
    private static AndromoActivity.ActivityNavigator activityNavigator = new AndromoActivity.ActivityNavigator();

    /**
     * Holds the last real toolbar color reported to onToolbarSwatchReady; that method paints it
     * onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it from
     * AppInfo.getLabelId, and the share actions use it to name the app when no track text is
     * available.
     */
    int iconResId = -1;

    /**
     * Audio service interface.
     */
    private AudioService audioService;
    /**
     * Set to true in onServiceConnected and to false on disconnect or on unbind in onStop.
     * playTrack reads it to choose between refreshing the UI and binding again.
     */
    private boolean serviceBound = false;

    /**
     * Null until the cache connection binds. Download and delete actions check it and fall back to
     * sending intents to AudioCacheService when it is absent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheConnectionState cacheBinding;

    /**
     * Obtained in onCreate. All three receivers are registered through it in onStart and
     * unregistered in onStop, so these broadcasts reach the activity only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync task is tracked. startCacheSync cancels the previous one before starting a
     * new one, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Dialog views.
     */
    private View trackInfoView;

    /**
     * -1 means no request is waiting. Otherwise this holds 1, 2 or 3, the context menu groups for
     * ringtone, notification and alarm. handleStoragePermission also passes that number as the
     * permission request code, so onRequestPermissionsResult can tell the three apart.
     */
    private int pendingRingtoneType = -1;

    /**
     * The playlist index of the track waiting for a ringtone, notification or alarm request; -1
     * when none is waiting. Every path that ends or abandons a request resets it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Now playing/playlist.
     */
    private Playlist playlist;
    /**
     * Replaced in onStart by the value from PodcastPreferences, so the STREAM default only lasts
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Views.
     */
    private SeekBar seekBar;
    /**
     * Like the other cached views below, found lazily with findViewById. onStop drops seekBar and
     * trackTitleView, so the next lookup finds the views of the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * This starting value is replaced when onCreate calls applyToolbarTheme(-1), and again
     * whenever a toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Current track text.
     * <p>
     * We do some tricks with the textview when playback is stopped/started so we need to
     * remember the status text here instead of using the TextView's text.
     */
    private String statusText;
    /**
     * Features.
     */
    private boolean ringtoneEnabled = true;
    /**
     * Each feature flag gates both the matching context menu entry and its handler in
     * onContextItemSelected; all start true here.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed.
     */
    private boolean shareMenuEnabled = true;


    /**
     * Brings the cache states of the playlist items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The owning activity, assigned by startCacheSync before execute. The task reads the
         * activity's playlist and services through this field, not through copies.
         */
        Audio620398 activity;

        /**
         * Returns a Boolean that tells onPostExecute whether any cache entry changed and the list
         * must be redrawn. With an audio service present, playback states are reconciled as well
         * as files. Without one, only the cached-file flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateList = false;
            // Nothing is synced unless both a playlist and the cache service are present; in that
            // case false is returned and no redraw happens.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // This check is read once per run, so every item in the loop is judged against
                // the same network state.
                boolean online = NetworkUtils.isWifi();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, AudioItem.empty() is compared
                    // instead of the service's current item. Rows count as current only together
                    // with playlistIsPlaying, as the checks below require.
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    updateList = false;
                    // The loop also stops when the task is cancelled. A cancelled AsyncTask skips
                    // onPostExecute and calls the empty onCancelled, so a partial run causes no
                    // redraw.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null entries are skipped without touching the cache.
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(playingItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A flagged entry claims its file is on disk. The flag is cleared when
                            // the file is gone, so the row no longer
                            // offers an offline copy.
                            if (cacheItem.cached) {
                                if (!activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    updateList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updateList = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when the network check read
                            // above was true, and only for downloadable items that are not live
                            // streams; otherwise they stay QUEUED for a later run.
                            if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsPlaying || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                updateList = true;
                            }
                        }
                        // The current row's state follows the service: playing while streaming
                        // gives STREAMING, playing from a file gives PLAYING, and paused gives
                        // PAUSED. Any other service state leaves the entry as it was. This runs
                        // even when hasItem was false above.
                        if (playlistIsPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updateList = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updateList = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only file flags are reconciled. Each continue
                    // skips entries that need nothing, so updateList becomes true only when a flag
                    // or state was actually written.
                    int n = activity.playlist.size();
                    updateList = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updateList = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheInterface = activity.audioCacheService;
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return updateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be touched here. The whole
            // list is redrawn, not just the changed rows.
            Boolean updateList = (Boolean) result;
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created when the activity is constructed, so posted runnables run on that thread. Track info
     * results are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display; -1 means it could not be read.
     */
    private int displayRotation = -1;
    /**
     * Flag to indicate that the refresh progress action should be started when it becomes
     * available.
     */
    private boolean startProgressWhenReady;

    /**
     * Flag to indicate that the playlist track info dialog is showing.
     * <p>
     * Used to keep the track info between rotation.
     */
    boolean showingTrackInfo;

    /**
     * Text views that display track info.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Current track info task.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The metadata task now running for the track info dialog. Cancelling the progress dialog and
     * onDestroy both cancel it, and showTrackInfo and the static helpers clear it.
     */
    MetadataLoadTask trackInfoTask;

    /**
     * Last bad HTTP request HTML page.
     * <p>
     * Used to decide if we should try fetching the page (with metadata) again.
     */
    volatile String lastBadHtml;
    /**
     * Playback.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service is connected and a playlist exists; it is
     * reset after use. onCreate sets it to false.
     */
    private boolean playFirstOnConnect;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which clears it.
     */
    private boolean retainingInstance;
    /**
     * Recycler view for track list.
     */
    protected RecyclerView recyclerView;
    /**
     * Linear layout manager for recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item.
     * <p>
     * Used to show/hide the refresh action and its progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Scroll position of scrollview in dialog.
     */
    int trackInfoScrollY;

    /**
     * Keeps the refresh menu item. onCreate sets it for expandable playlists, and it is saved in
     * the instance state so the menu survives rotation.
     */
    private boolean needRefresh;

    /**
     * Stops onStart from binding a second time while a bind from onStart or playTrack is
     * outstanding. It is cleared only when onStop unbinds.
     */
    private boolean serviceBindPending = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private Toast toast = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and its service reference is read. Because that
            // reference may yield null, the later steps check audioService for null again.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls before the playlist handoff below, so a session already
            // running for this playlist shows at once.
            updatePlaybackUi();
            // A paused session blinks the time text, matching the Paused case in
            // AudioServiceReceiver.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Handoff rules: if the service holds a non-empty playlist that is the same as this
            // one, the activity adopts the service's instance and the adapter switches to it. If
            // the service playlist is empty or null, this playlist is given to the service. A
            // non-empty different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: the service is playing another screen's list, so isSameAs is false. The
                // activity keeps its own list, and the service keeps playing its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition is reset and autoplay turned off each time the playlist is
                        // handed over. Connecting must not start playback by itself; only the
                        // explicit track requests below do.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launch intent wins over playFirstOnConnect. Both are
                // reset after use, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Run after the handoff because getShuffleMode and getRepeatMode may fall back on the
            // playlist or service now present.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio620398.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache service first switches to the shared "audio_cache.dat" file and then
            // merges this activity's own cache file. The sync starts only after both calls, so it
            // sees the data those calls leave.
            Audio620398.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio620398_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // audioCacheService is not cleared here, so code that checks it for null keeps calling
            // the last instance.
            Audio620398.this.cacheServiceBound = false;
            Audio620398.this.cacheBinding = null;
        }
    };

    /**
     * -1 means no auto-play request. onCreate reads it from the "AutoPlayTrack" intent extra only
     * on a fresh start, not on recreation. It is consumed once, by setupRecyclerView or
     * onServiceConnected.
     */
    private int autoPlayTrack = -1;

    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time text if blinkVisible was true and hides it otherwise, then
            // flips the flag, so successive ticks alternate.
            if (Audio620398.this.currentTimeView != null) {
                TextView textView = Audio620398.this.currentTimeView;
                int visibility;
                if (Audio620398.this.blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                Audio620398.this.blinkVisible = !Audio620398.this.blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the time; startBlinking forces the view visible
     * just before that.
     */
    private boolean blinkVisible = false;
    /**
     * Progress updater.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Started by updatePlaybackUi while playing. It reposts itself every 1000 ms only
            // while the service reports playing, so the loop ends by itself once playback pauses
            // or stops.
            if (audioService != null) {
                if (Audio620398.this.seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows "0:00".
                    if (currentPosition != -1) {
                        Audio620398.this.seekBar.setProgress(currentPosition);
                        Audio620398.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Audio620398.this.seekBar.setProgress(currentPosition);
                        Audio620398.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Audio620398.this.seekBar.postDelayed(Audio620398.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onTrackSelected(int i) {
        // Negative indexes from the adapter are ignored, so no play request or analytics call
        // happens for them.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // The track info entry is added only when the row has an item. Otherwise the
                // header falls back to a generic title.
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony hardware, which hasPhoneHardware checks.
            if (ringtoneEnabled && hasPhoneHardware()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620398_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation depends on the shared navigator's reachability check under the
        // "material" key.
        return activityNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        // i is the toolbar color, with -1 meaning none; the controls background changes only for a
        // real color. i2 goes to applyToolbarTheme in every case.
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(i2);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On the first call it creates the adapter, with this activity as the selection, context menu
     * and base listener. Later calls only swap in the new playlist. Then it restores the saved
     * scroll position and handles pending auto-play.
     */
    private void setupRecyclerView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620398));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play needs both a playlist and a connected service. Otherwise autoPlayTrack and
        // playFirstOnConnect are kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: play when the service is stopped, or
                // when it is paused on a different playlist. A paused session of this same
                // playlist is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is dropped even when playback was not started, so a running
                // session does not trigger it later.
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request, playFirstOnConnect is left as it is.
                return;
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Gets the preferences file for AudioActivity.
     *
     * @return the preferences instance or null
     */
    private SharedPreferences getPrefs() {
        // A named preferences file, opened in private mode 0, holding the shuffle and repeat
        // choices under PLAYLIST_MODE and REPEAT_MODE. The list position uses the activity-private
        // getPreferences file instead.
        return getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.AudioActivity", 0);
    }


    private void restoreListPosition() {
        // Reads "listIndex" from the activity's own preferences; the default 0 scrolls a first
        // launch to the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int topVisibleItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topVisibleItemIndex);
            }
        }
    }

    /**
     * Selects a track and asks the audio service to play it.
     */
    private void playTrack(int i) {
        // The current index is set even when the service is missing, so the list still marks the
        // chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        // Play requests need both the adapter's item at that index and a connected service;
        // otherwise nothing is sent.
        if (item == null || audioService == null) {
            return;
        }
        // The service receives this playlist, a zero start position and no auto-resume before the
        // play intent, so it plays index i of this list from the start.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent shmag = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        shmag.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", i);
        startService(shmag);
        // Dropping the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;
        if (serviceBound) {
            updatePlaybackUi();
            return;
        }
        serviceBindPending = true;
        // Binds with the same play intent; flag 1 is BIND_AUTO_CREATE. When the connection
        // arrives, onServiceConnected refreshes the UI.
        bindService(shmag, serviceConnection, 1);
    }

    private void setCurrentTimeText(String timeText) {
        // Looks the view up lazily and silently does nothing when the layout has no such view;
        // setTotalTimeText below works the same way.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }


    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws
     * IllegalArgumentException. The callers in this class pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so onSaveInstanceState can keep it
        // across recreation under "StatusText".
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Starts a fresh expansion. A playlist shell carrying the key, source, current modes and
        // activity class name is published with setSharedPlaylist before the service intent is
        // sent. The extras name the resource arrays for files, titles, descriptions and types, the
        // JSON file, and saving afterwards. The refresh action shows progress until
        // PLAYLIST_EXPANDED or an ERROR broadcast hides it.
        Intent serviceIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio620398_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio620398/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio620398_PlaylistManager.setSharedPlaylist(expander.build());

        serviceIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio620398_track_files);
        serviceIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio620398_track_titles);
        serviceIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio620398_track_descriptions);
        serviceIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio620398_track_types);
        serviceIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
                "Audio620398_playlist.json");
        serviceIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // When the menu does not exist yet, as during onCreate, this only sets
        // startProgressWhenReady.
        showRefreshAction();
    }

    /**
     * Gets the repeat mode.
     * <p>
     * Returns the saved repeat mode preference, if found. If not, returns the active
     * playlist's mode, if available. If not, returns the service's mode, if available.
     * If none of the preferred modes are available, returns the OFF mode.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns null only when getPrefs returns null; with preferences
        // present, a missing key gives OFF. So in practice the saved or default value decides, and
        // the playlist and service fallbacks below apply only without preferences. getShuffleMode
        // works the same way.
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Gets the shuffle mode.
     * <p>
     * Returns the saved shuffle mode preference, if found. If not, returns the active
     * playlist's mode, if available. If not, returns the service's mode, if available.
     * If none of the preferred modes are available, returns the SEQUENTIAL mode.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sp = getPrefs();
        Playlist.ShuffleMode result;
        if (sp != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name; a missing key gives SEQUENTIAL.
            String s = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(s);
        } else {
            result = null;
        }
        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sp = getPrefs();
        Playlist.RepeatMode result;
        if (sp != null) {
            // Same scheme as the shuffle mode: a missing key gives OFF, and an unknown stored name
            // throws.
            String s = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(s);
        } else {
            result = null;
        }
        return result;
    }

    private void savePlaylist() {
        // Publishes the current playlist with setSharedPlaylist, then asks the playlist manager to
        // write it to "Audio620398_playlist.json".
        Intent serviceIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.action.SAVE",
                null, this, Audio620398_PlaylistManager.class);
        serviceIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
                "Audio620398_playlist.json");
        Audio620398_PlaylistManager.setSharedPlaylist(playlist);
        startService(serviceIntent);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. When none is fully visible (-1), 0 is stored
            // instead. With a playlist, its playback state name and current index are also saved.
            // commit writes synchronously.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the refresh item exists, its action view expands now. Otherwise startProgressWhenReady is
     * set, so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag stops a later onCreateOptionsMenu from showing progress that is no
        // longer wanted.
        startProgressWhenReady = false;
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSameAs this one, whatever its playback
        // state; paused and stopped sessions count too.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call; without one in the layout, nothing is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // With no session for this playlist, the screen shows the idle state: zeroed times, the
        // "no track" title and a steady time, plus a list redraw to clear any playing marker.
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // With a session, the bar is enabled. If the service has a track, the maximum is its
        // duration, and the title is replaced only when none is shown or it reads "no track",
        // which keeps text already set by the broadcasts.
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String timeText;
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                timeText = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);
            int duration = audioService.getDuration();
            // A duration of -1 means unknown and shows "0:00".
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            if (audioService.isPlaying()) {
                // Starts the once-per-second progress loop only while playing.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Installed again on each call, replacing the previous listener.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The service seeks only when it plays this playlist, but the
                // time text follows the drag either way.
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    Audio620398.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void startBlinking() {
        // Both calls need currentTimeView to have been found already, for example by
        // setCurrentTimeText. Otherwise no blinking starts or stops. Either way the view ends
        // visible.
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Clears the bar and time text for the Stopped broadcast without touching the total time.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        // Reads both modes through their getters, so the icons show the saved choices.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        // The pause button appears only when the caller reports playing and the service holds this
        // playlist; otherwise play is shown.
        if (isPlaying && isCurrentPlaylistPlaying()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Gets whether the given page differs from the last bad HTML page.
     *
     * @return true if we should try loading the metadata
     */
    private boolean isNewErrorHtml(String html) {
        // Null gives false. Example: with lastBadHtml null and html "x", equals fails and the
        // result is true; with lastBadHtml "x", the result is false.
        return html != null && !html.equals(Audio620398.this.lastBadHtml);
    }

    /**
     * Runs the cache sync task; a running one is cancelled first, as onStop does.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the running doInBackground. Its loop also checks isCancelled,
        // so the old task stops before the new one runs.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Checks whether a cached file exists for the given cache path.
     */
    private boolean cachedFileExists(String path) {
        // A null or empty name gives false without touching the file system; otherwise the name is
        // resolved inside the cache service's cache directory.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Package-visible static helpers; each works on the given instance's private track info state.
     */
    static void showListenerStats(Audio620398 audio, AudioItem item, ListenerStats stats) {
        audio.showTrackInfo(item, stats);
    }

    static void resetTrackInfoScroll(Audio620398 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio620398 audio) {
        audio.trackInfoTask = null;
    }

    static void clearTrackInfoItem(Audio620398 audio) {
        audio.pendingTrackInfoItem = null;
    }

    private void showTrackInfo(AudioItem item, ListenerStats stats) {
        // The task and pending item are cleared first, so onSaveInstanceState does not store a
        // request that has just finished.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            final ListenerStats listenerStats = stats;
            final AudioItem audioItem = item;
            // The dialog work is posted to the handler, so it runs on the thread that created the
            // activity even when this method is called from a task callback.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    Audio620398.this.removeDialog(3);
                    String status;
                    // Stats count as present only when they are non-null and not the very
                    // ListenerStats.empty() instance, since this compares references.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a stats description the title becomes the track title, a blank
                        // line, then the description; otherwise just the track title.
                        trackInfoTitle = listenerStats.getDescription().length() > 0
                                ? audioItem.title + newline + newline + listenerStats.getDescription() : audioItem.title;
                        // The status line reads online when status is non-zero and offline
                        // otherwise, followed by current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        status = Audio620398.this.getString(listenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + Audio620398.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(listenerStats.currentListeners), Integer.valueOf(listenerStats.uniqueListeners)})
                                + newline + Audio620398.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(listenerStats.peakListeners)})
                                + newline + Audio620398.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(listenerStats.maxListeners)})
                                + newline + Audio620398.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(listenerStats.bitrate)});
                    } else {
                        trackInfoTitle = audioItem.title;
                        status = "";
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    Audio620398.this.trackInfoScrollY = 0;
                    Audio620398.this.showingTrackInfo = true;
                    // Dialog 2 is the track info dialog; onPrepareDialog fills it from the fields
                    // set above, and the removed dialog 3 was the loading progress.
                    Audio620398.this.showDialog(2);
                    Audio620398.this.isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Copies the service's current track position into the loaded playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Both PlaylistManagerReceiver callers set playlist to the loaded list before calling, so
        // the matches check compares the service's playlist with the loaded list itself.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches((Object) playlist)) {
                    // When the service holds an unrelated playlist, the method returns before
                    // handing anything over, and the service keeps its own list.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it is valid and its item is the
                    // service's current item. Otherwise the current item is searched in the loaded
                    // list, first by item and then by URI. Example: the item moved from index 3 to
                    // 5 after a reload, so indexOf finds 5.
                    if (serviceTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceTrackIndex = loadedPlaylist.indexOf(serviceItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // A -1 from the searches leaves the loaded list's own current index unchanged.
                    if (loadedPlaylist.isValidIndex(serviceTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The loaded list takes over the service's playback state so the list and controls
                // show the running session.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets shuffle mode.
     *
     * @param shuffleMode the shuffle mode
     * @param toastText   the text to show in a Toast, or null
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            // The activity's list is reshuffled on every switch to SHUFFLE.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the activity's, or
            // the activity has none. When both are the same instance, as after onServiceConnected
            // adopts it, the first shuffle already makes the orders equal and this one is skipped.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, so getShuffleMode and the next expansion use it.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            // The service is told first, then the activity's playlist, and then the choice is
            // saved under REPEAT_MODE for getRepeatMode.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // SEQUENTIAL restores the plain icon with the inactive tint. SHUFFLE keeps the current
            // drawable and takes the active tint. Any other mode gets the plain icon with the
            // inactive tint and returns early.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, and
            // ALL_TRACKS the repeat icon active. The final SRC_IN filter with the chosen color is
            // what the icon ends up with.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is created and reused, so quick successive messages replace its text
            // instead of queueing new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int colorPrimaryToolbar) {
        // -1 means no toolbar color. The active color is then taken from the primary text color of
        // the toolbar_theme attribute, if that theme exists; otherwise activeColor keeps its
        // previous value.
        if (colorPrimaryToolbar == -1) {
            int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                colorPrimaryToolbar = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
                activeColor = colorPrimaryToolbar;
            }
        } else {
            activeColor = colorPrimaryToolbar;
        }
        inactiveColor = activeColor;
        int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            // The inactive color starts equal to the active one and becomes the theme's secondary
            // text color, derived with activeColor, when a toolbar theme exists. Transport
            // buttons, title and times use the active color; the shuffle and repeat indicators
            // start inactive.
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResourceId), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // The type and track are stored before the dialog, so onActivityResult can resume the
        // request after the system settings screen returns.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int choice) {
                        if (choice == DialogInterface.BUTTON_POSITIVE) {
                            // OK opens the system screen for modifying system settings for this
                            // package; its result comes back to onActivityResult with request code
                            // 50. Cancel or dismissal clears the pending request.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.zensator.mcbruninho.vocemeconquistou"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        } else {
                            Audio620398.this.pendingRingtoneType = -1;
                            Audio620398.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio620398.this.pendingRingtoneType = -1;
                        Audio620398.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
        // The same click listener serves both buttons and tells them apart by the choice value; a
        // back-press dismissal goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(cl)
                .create().show();
    }

    private static final int WRITE_SETTINGS_REQUEST = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                // After returning from the settings screen, a granted permission with a pending
                // request moves on to the storage permission check, which resets the pending
                // values. If the permission was not granted, the request is dropped.
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before API 23 there is no runtime check for writing system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the pending ringtone types that handleStoragePermission
            // passed. Each maps to its RingtoneManager type when the first result is granted.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including for request codes handled
        // by super.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, the index gives an item, the item is not
        // a live stream, and telephony hardware is present when the type is ringtone. Only then is
        // SetRingtoneService started with the item, the playlist folder and the type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
            return;
        }
        // A null playlist and an invalid index both give a null item; the branch below tells them
        // apart for the error message.
        AudioItem item = playlist != null ? playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null : null;
        if (item == null) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent shmag = new Intent(this, SetRingtoneService.class);
            shmag.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_ITEM", item);
            shmag.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            shmag.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(shmag);
        }
    }

    private boolean hasPhoneHardware() {
        boolean result = true;
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony manager counts as having phone hardware; only an explicit
        // PHONE_TYPE_NONE gives false.
        if (telephonyService != null && telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            // Dialog 2 inflates the track info view once and keeps it in trackInfoView, so
            // onPrepareDialog and onSaveInstanceState can reach its text and scroll views. OK or
            // cancel clears showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                Audio620398.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio620398.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
                // metadata task, forgets the pending item and removes the dialog, so the next
                // showDialog(3) creates a fresh one.
                ProgressDialog metadataLoadDialog = new ProgressDialog(this);
                metadataLoadDialog.setMessage(getString(R.string.getting_track_info));
                metadataLoadDialog.setIndeterminate(true);
                metadataLoadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio620398.this.trackInfoTask != null) {
                            Audio620398.this.trackInfoTask.cancel(true);
                            Audio620398.this.trackInfoTask = null;
                            Audio620398.this.pendingTrackInfoItem = null;
                            Audio620398.this.removeDialog(3);
                        }
                    }
                });
                return metadataLoadDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        TextView textView;
        final ScrollView scrollView;
        if (i == 2) {
            // Each section, artist, album, year, stream stats and description, is shown with its
            // heading and divider only when its text is non-empty; otherwise all three views are
            // hidden. An empty title shows the "no title" string.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // ARTIST ========================

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // ALBUM ========================

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // YEAR ========================

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast stats ==============

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // DESCRIPTION ========================

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, restoring the offset
                            // saved across rotation in trackInfoScrollY.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    // This return skips the hiding steps below, which only apply when the
                    // description is empty.
                    return;
                }
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (i == 3) {
            AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                // For live streams, remote stats are fetched only when isNewErrorHtml says the
                // stream URI differs from lastBadHtml; otherwise the info is shown at once without
                // stats.
                if (trackItem.type.isLiveStream()) {
                    if (isNewErrorHtml(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        Audio620398TrackInfoStatsListener statsListener = new Audio620398TrackInfoStatsListener(this, trackItem);
                        RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(statsListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, ListenerStats.empty());
                    return;
                }

                // Non-stream tracks have their tags read, from the packaged asset for asset items
                // or from the URI for anything else; the callback receives the results.
                pendingTrackInfoItem = trackItem;
                Audio620398TrackInfoTagsCallback metadataListener = new Audio620398TrackInfoTagsCallback(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String filename = trackItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder gives just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio620398TrackInfoPlain(this, trackItem));
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item, a failure runnable is posted to the handler.
            if (handler != null) {
                handler.post(new Audio620398TrackInfoFailure(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Action flag 2 is SHOW_AS_ACTION_ALWAYS, so share stays in the toolbar with its
                // own icon.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only for expandable playlists; a deferred
        // showRefreshAction request is carried out now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        int menuId;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The submenu entry matching the current shuffle mode is checked; any mode other
                // than SEQUENTIAL checks "on".
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // The repeat entry is checked the same way; OFF and any other mode check "off".
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the content ad layout after the base class's delayed load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a "no current track" toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before a refresh, so the rebuilt list can return to
                // it through setupRecyclerView.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices are applied and reported handled only when a playlist exists;
                // otherwise they fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text comes first from the service: "listening to" plus its now-playing
                // text, then the URI for remote items. Without a service track, the playlist's
                // current item is used, and an empty result falls back to "listening to" plus the
                // app label.
                String statusText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText = statusText + " ";
                        }
                        statusText = statusText + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = buildTrackText(playlist.getCurrentItem());
                }

                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, new Object[]{AppInfo.getLabel(this, iconResId)});
                }

                Intent shmag = new Intent(Intent.ACTION_SEND);
                shmag.setType("text/plain");
                shmag.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(shmag);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle cases leave handled false, so the result comes from super.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent to the service's own class, so the service handles
                    // it in its normal command path.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620398_activity_title);
        // The controls stub is inflated with music_controls; setInflatedId(View.NO_ID) gives the
        // inflated layout no id. A null result from inflate hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is used without a null check, so the layout has to provide it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (iconResId == -1) {
            iconResId = AppInfo.getLabelId(this);
        }
        boolean isTrackInfoShowing;
        // On recreation, a saved pending track info request also counts as the dialog showing,
        // which later chooses a zero max age for the playlist load.
        if (bundle != null) {
            isTrackInfoShowing = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isTrackInfoShowing;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isTrackInfoShowing = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            isTrackInfoShowing = false;
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start; after rotation the bundle is non-null, so
        // the auto-play request is not repeated.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // Unless the manager is loading or expanding, an expandable list is loaded through the
        // manager service. The list is built directly from resources when it cannot be expanded.
        if (!Audio620398_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio620398_track_types, R.array.Audio620398_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !isTrackInfoShowing ? 86400000L : 0L);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio620398/playlist_3";
                expander = expander.withResources(this, R.array.Audio620398_track_files, R.array.Audio620398_track_titles,
                        R.array.Audio620398_track_descriptions, R.array.Audio620398_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                setupRecyclerView();
            }
        } else {
            // While the manager is busy, nothing new is started; a fresh start only works out
            // whether the list is expandable, and an expansion in progress shows the refresh
            // progress.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio620398_track_types, R.array.Audio620398_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio620398_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled and dropped, and the service reference is cleared,
        // so no later callback works with stale state.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and current track are saved on every pause, so returning to the screen
        // restores them.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, the manager's status decides: EXPANDED starts a new expansion,
        // SAVED reloads with the one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio620398_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only when present, so onCreate's non-null check tells whether
        // a track info request was in flight.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the previously
        // stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // A new bind starts only if there is neither a binding nor a pending bind. Flag 1 is
        // BIND_AUTO_CREATE, and PLAYER_TYPE 0 is sent with it.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, 1);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop nulls them
        // after unregistering, so every start registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.broadcast.STATE_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.POSITION_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.TRACK_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls at once; if the service is not yet bound, the idle state shows until
        // onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only if it is expandable and the manager is idle, so a load or
        // expansion in progress is not overwritten.
        if (playlistExpandable && !Audio620398_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both bind flags are reset along with the unbind, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped, so the lazy lookups find them again after the activity restarts.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index chosen in onCreateContextMenu; -1 means no track and
        // goes to super.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info stores the item and opens dialog 3, whose onPrepareDialog starts the right
        // metadata task.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean trackEvent = false;
        switch (groupId) {
            // Groups 1 to 3 first need permission to write system settings. If it is held, they go
            // on to the storage permission check; if not, the settings screen is offered first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String program = buildTrackText(item);
                            if (program.length() == 0) {
                                program = getString(R.string.listening_to, AppInfo.getLabel(this, iconResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, program);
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
            // Group 11 downloads a track and then plays it. The play intent, with track index,
            // playlist id, manager prefix and title, is wrapped in a service PendingIntent. A
            // second PendingIntent carries the playlist load request, so the list can be loaded
            // before playback. Each takes its own RequestCodes.next() value, so the two are kept
            // distinct.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist trackItemPlaylist = playlist;
                        String title = trackItem.title;

                        Intent launchActivityIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.audio.action.PLAY", null,
                                this, AudioService.class);
                        launchActivityIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", trackIndex);
                        launchActivityIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
                        if (trackItemPlaylist != null) {
                            launchActivityIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_ID", trackItemPlaylist.id);
                        }
                        launchActivityIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio620398_PlaylistManager.getPackagePrefix());
                        if ((title != null) && !title.isEmpty()) {
                            launchActivityIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio620398_PlaylistManager.createLoadIntent(this, "Audio620398_playlist.json");
                        launchActivityIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent onLoadedCallback = PendingIntent.getService(this, requestCode, launchActivityIntent, 0);
                        if (onLoadedCallback != null) {
                            // With the cache service bound, the download goes through it directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the callback is
                            // sent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri, false, true, onLoadedCallback);
                            } else {
                                Intent downloadIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY_INTENT", onLoadedCallback);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without autoplay, through the bound cache service or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download only while the cache service is bound; otherwise
                // nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                trackEvent = true;
                break;
            // Groups 16 and 17 pause or stop only when the chosen row is the current item of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isItemPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isItemPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent shmag = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(shmag);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isItemPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isItemPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent shmag = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(shmag);
                    }
                }
                break;
            // Group 18 restarts a track. For the playing row the service seeks to 0 and the stored
            // progress is reset; for any other row only the stored progress is reset. The list is
            // redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isItemPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean refresh = false;
                    if (isItemPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file through the bound cache service, or through a
            // DELETE intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Only play and download-and-play actions go on to the analytics calls.
        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the share text. Example: title "Song", artist "A" and album "B" give "Song (A, B)"; a
     * remote item also gets " " and its URI appended. With no title, the URI alone is used. The
     * result is wrapped in the "listening to" string.
     */
    private String buildTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                trackText = title;

            } else {
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    private void handleStoragePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // Without storage permission, either a rationale dialog is shown first or the request is
        // made at once. The request code is the ringtone type, 1 to 3, which
        // onRequestPermissionsResult maps back. With permission already granted, the track is set
        // now and the pending request cleared.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog explaining why we need the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code comes from pendingRingtoneType, which is read
                                        // when OK is pressed, so the request code matches the type
                                        // stored at the start.
                                        ActivityCompat.requestPermissions(Audio620398.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio620398.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play gives this playlist to the service and plays its current index, or 0 when there
            // is no playlist, from the start.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent shmag = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    shmag.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", position);
                    shmag.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
                    startService(shmag);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service when it plays this list. Otherwise the
                // list's own current index moves and the list is redrawn without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and reports the new one in a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, with a toast for each.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // another screen's session does not change these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.STATE");
                intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. Preparing clears the time
                // and shows pause; Stopped resets the bar and title; Playing redraws the controls;
                // Paused shows play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // make sure 'no track' is set
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn and the cache states are synced
                // again, so rows show the new playing or paused state.
                RecyclerView.Adapter adapter = Audio620398.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the bar and time text; with no POSITION extra, 0 is
                    // used.
                    int pos = intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows "no track". Non-empty text while stopped becomes ""
                // unless the title already reads "no track".
                if ((s != null) && (s.length() != 0)) {
                    // keep the cleared text while playback is stopped
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);
            } else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.ERROR_MESSAGE");
                // Error messages replace the track title; a missing message leaves the title as it
                // is.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load "Audio620398_playlist.json", with maxAge passed under
        // the max-age extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadPlaylistIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.action.LOAD",
                null, this, Audio620398_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
                "Audio620398_playlist.json");
        loadPlaylistIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds one that isSameAs the old list. In that case the new list is
                // handed to the service below.
                boolean isServicePlaylistSame = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                // The current modes are read before the swap and applied to the loaded list, so a
                // reload keeps the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio620398_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerView();
                    updateModeIcons();
                    // The loaded list is saved again, and the controls and blinking are brought in
                    // line with the service.
                    savePlaylist();

                    if (isServicePlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that could not be served from the saved file falls back to a new
                // expansion from the resource arrays.
                expandPlaylist();

            } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a load, but the list is not saved here and the refresh progress is
                // hidden at the end.
                boolean isServicePlaylistSame = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio620398_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerView();
                    updateModeIcons();

                    if (isServicePlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();

            } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio620398.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name; only ERROR_EXPANDING acts, hiding
                // the refresh progress, and valueOf throws for an unknown name.
                String s = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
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
}
