/*
 * An Android activity that lists one bundled playlist, shows player controls for it, and drives a
 * bound AudioService for playback and a bound AudioCacheService for downloads. The playlist is
 * built at once from resource arrays in onCreate, or, when those arrays need expanding, it is
 * loaded, expanded and saved through the Audio352357_PlaylistManager service, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers
 * three local receivers, and onStop undoes all of them; the service callbacks and receivers then
 * keep the playlist, seek bar, title and buttons in step with the player. Track context-menu
 * actions set sounds after a settings and storage permission round trip, fetch track info behind
 * dialogs 2 and 3, share text and control the cache, while shuffle and repeat modes persist in
 * SharedPreferences.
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
import android.graphics.Color;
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
 * Serves as the click listener for every control button, and as the track list adapter's selection
 * and context-menu listener, so list taps and long presses come back through onTrackSelected,
 * onCreateContextMenu and onContextItemSelected.
 */
public class Audio352357 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackSelectedListener,
        TrackListAdapter.ContextMenuListener
{
    private static boolean _BUILD = true;
    /**
     * Prefix for every intent action, extra and broadcast name built below; a receiving component
     * only recognises these intents if it uses the same full strings.
     */
    private static final String EXTRAS_BASE = "com.zensator.mcbruninho.vocemeconquistou";

    /**
     * Keys for the saved-instance Bundle, except the first three, which saveListPosition and
     * restoreListPosition use in the activity's own preferences file.
     */
    private final static String PLAYER_STATE_KEY = "playerState",
            CURRENT_TRACK_KEY = "currentTrack",
            LIST_INDEX_KEY = "listIndex",
            STATUS_TEXT_KEY = "StatusText",
            GETTING_TRACK_INFO_KEY = "GettingTrackInfo",
            LAST_BAD_HTML_KEY = "LastBad7Html",
            TRACK_INFO_TITLE_KEY = "TrackInfoTitle",
            TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum",
            TRACK_INFO_ARTIST_KEY = "TrackInfoArtist",
            TRACK_INFO_YEAR_KEY = "TrackInfoYear",
            TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast",
            TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription",
            TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY",
            SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo",
            START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady",
            NEED_REFRESH_ACTION = "NeedRefreshAction",
            PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Name of the shared-preferences file that holds the shuffle and repeat modes; it is separate
     * from the getPreferences file used for the list scroll position.
     */
    private final static String ACTIVITY_PREFS = EXTRAS_BASE + ".AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() { return "Audio".toLowerCase() + "_event"; }

    /**
     * PLAYLIST_FILENAME is the file the playlist manager is told to load from, save to and save
     * after expanding; PLAYLIST_KEY is set on each PlaylistExpander built here.
     */
    private static final String PLAYLIST_FILENAME = "Audio352357_playlist.json";
    private static final String PLAYLIST_KEY = "Audio352357/playlist_9";

    /**
     * Extras put on play, start and download intents: the track position, a player type (always 0
     * here), the track URI and whether to play once downloaded.
     */
    private static final String EXTRA_TRACK_INDEX = EXTRAS_BASE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRAS_BASE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = EXTRAS_BASE + ".extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = EXTRAS_BASE + ".extra.AUTOPLAY";

    /**
     * The manager action prefix gets "LOAD", "EXPAND" or "SAVE" appended; the extra prefix gets
     * names such as "FILENAME"; the broadcast prefix gets "PLAYLIST_LOADED",
     * "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED" or "ERROR", all of which
     * onStart registers for.
     */
    private static final String PLAYLIST_MANAGER_ACTION = EXTRAS_BASE + ".Audio352357.PlaylistManager.action.";
    private static final String PLAYLIST_MANAGER_EXTRA = EXTRAS_BASE + ".PlaylistManager.extra.";
    private static final String PLAYLIST_MANAGER_BROADCAST = EXTRAS_BASE + ".Audio352357.PlaylistManager.broadcast.";

    /**
     * Broadcast actions from the player that AudioServiceReceiver listens for through the
     * LocalBroadcastManager.
     */
    private static final String BROADCAST_STATE_CHANGED = EXTRAS_BASE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = EXTRAS_BASE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = EXTRAS_BASE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = EXTRAS_BASE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = EXTRAS_BASE + ".broadcast.ERROR";

    /**
     * Broadcast actions SetRingtoneReceiver is registered for after a SetRingtoneService request.
     */
    private static final String BROADCAST_RINGTONE_SET = EXTRAS_BASE + ".SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = EXTRAS_BASE + ".SetRingtoneService.ERROR";

    /**
     * Actions sent to AudioCacheService by intent when the cache service is not bound, instead of
     * calling it directly.
     */
    private static final String ACTION_CACHE_DOWNLOAD = EXTRAS_BASE + ".AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = EXTRAS_BASE + ".AudioCache.action.DELETE";

    /**
     * Static, so one navigator is shared by every instance of this activity; isParentReachable
     * asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityNavigator parentNavigation = new AndromoActivity.ActivityNavigator();

    /**
     * Holds the toolbar swatch colour; onToolbarSwatchReady stores it only when it is not white.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int toolbarColor;
    protected boolean isDetailActivity() { return false; }
    protected boolean getHandleCustomWindowColor() { return false; }
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio352357_activity_title); }

    /**
     * True when the track resources need expansion by the playlist manager; it decides whether
     * onStop saves the list and onRestart reloads it, and it survives rotation in the Bundle.
     */
    private boolean playlistExpandable;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; several checks compare it with the no_track string.
     */
    private String statusText;

    /**
     * Contents of track-info dialog 2, written by fillTrackInfo and read by onPrepareDialog; they
     * are saved in the Bundle so the dialog can be refilled after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True from showTrackInfoDialog until dialog 2 is closed by OK or cancel; onSaveInstanceState
     * uses it to capture the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched while progress dialog 3 is up; onCreate treats a saved
     * one as a reason to request a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so dialog 3's cancel and onDestroy can cancel it.
     */
    MetadataLoadTask metadataTask;
    /**
     * URI that isNewHtml compares against: a live stream with this URI is not fetched again and
     * gets empty listener stats. Declared volatile, so a write made on another thread is visible
     * on the main thread.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, created lazily on the first message.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * The running cache sync task, replaced by startCacheTask and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Starting tint colours; applyThemeColors in onCreate replaces them before any icon is tinted.
     */
    private int accentColor = -536870913;
    private int toolbarIconColor = -536870913;

    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested is set when a bind is
     * issued, so onStart does not issue a second bind while one is pending. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    private boolean showShareAction = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshing records that a spinner was asked for before the refresh menu item existed, and
     * onCreateOptionsMenu starts it then; needRefresh decides whether the refresh item stays in
     * the menu at all.
     */
    private boolean refreshing;
    private boolean needRefresh;
    private MenuItem refreshMenuItem;

    /**
     * Switches for the context-menu sound and share entries; onContextItemSelected checks them
     * again before acting.
     */
    private boolean ringtoneEnabled  = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Toggled on every blinker tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; track-info callbacks post their dialog work
     * through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra, -1 meaning none;
     * autoPlayPending asks for track 0. Whichever of onServiceConnected or refreshList runs with
     * both a playlist and a service consumes them.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int autoPlayTrack = -1;

    /**
     * Sound request type and track position carried across the permission and system-settings
     * round trips; -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * App label index for the fallback share text, looked up once in onCreate.
     */
    int sourceLabelIndex = -1;

    /**
     * Connection to the player. Once bound it refreshes the seek bar and buttons, reconciles this
     * activity's playlist with the one the service holds, then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose weak-style serviceRef yields the
            // AudioService; any other binder type fails this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            isSeekBarLoggingEnabled();

            //Updates the Pause button, if needed
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Playlist reconciliation: if the service holds a non-empty list equal to this one,
            // this activity adopts the service's object so both share one current index and order;
            // if it holds a different non-empty list it is left alone; if it holds none or an
            // empty one, this activity's list is handed over.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        //Keep the service's playlist
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCachingEnabled());
                        isCachingEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    //Set the playlist in the AudioService
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCachingEnabled());
                }
                isCachingEnabled();
                // An explicit autoPlayTrack wins over autoPlayPending; both are cleared after use
                // so a later reconnect does not start playback again. This runs only when a
                // playlist exists, otherwise the request waits for refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service's process ends unexpectedly, not on unbindService; just
            // the bound flag is cleared here.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It points the service at the shared cache file name, hands
     * it this playlist's own file name through mergeAndDelete, then starts a cache sync so list
     * rows show current cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio352357_cache.dat");
            isCachingEnabled();
            // The sync task needs cacheService set; its doInBackground skips all work when
            // cacheService is null.
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The pending cache item belongs to the lost binding, so it is dropped with it.
            cacheBound = false;
            pendingCacheItem = null;
            isCachingEnabled();
        }
    };

    private AudioCacheService cacheService;
    private CacheConnectionState pendingCacheItem;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;

    /**
     * Tick action for the Blinker: flips the current-time view between visible and invisible,
     * which makes the time blink while playback is paused. It does nothing until currentTimeView
     * has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int displayRotation = -1;

    /**
     * Seek-bar poller: reads the player position and shows it, then reposts itself after 1000 ms
     * only while the player is playing, so pausing or stopping ends the loop. A position of -1
     * shows "0:00"; SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isSeekBarLoggingEnabled();
            }
        }
    };

    // Flags that are fixed in this build; their results are not used by the callers

    private static boolean isPlaybackUiEnabled() {
        return true;
    }

    private static boolean isSeekBarLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingUiEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * The text format comes from TimeFormatter; updateSeekBar calls TimeFormatter directly with
     * the same argument.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Static entry points that take the activity as a parameter, giving callers that hold an
     * Audio352357 access to its track-info state and to the private showTrackInfoDialog.
     */
    static void showListenerStats(Audio352357 audio, AudioItem item, ListenerStats stats) {
        audio.showTrackInfoDialog(item, stats);
    }

    static void resetTrackInfoScroll(Audio352357 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio352357 audio) {
        audio.metadataTask = null;
    }

    static void clearTrackInfoItem(Audio352357 audio) {
        audio.pendingItem = null;
    }

    /**
     * Builds the share sentence for one track through the listening_to format string. With a
     * title, available artist, album and year go in brackets separated by commas: title "Song",
     * artist "Band", album "Live" gives "Song (Band, Live)"; title "Song" with only album "Live"
     * gives "Song (Live)". A remote track then gets " " plus its URI. Without a title, the URI
     * alone is used, or an empty argument when that is empty too.
     */
    private String describeItem(AudioItem item) {
        String result = "";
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
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Play hands this playlist to the service and starts the play action at the playlist's current
     * index (0 with no playlist); startService is used so playback continues after the activity
     * unbinds. Prev and next go to the service only while it plays this list; otherwise they just
     * move the list's current index and redraw, starting nothing. Repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getAnalyticsEvent();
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
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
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

    /**
     * Context-menu group ids: each entry is added with its action as group id and the track
     * position as item id. onCreateContextMenu adds groups 6, 1, 2, 3 and 4; onContextItemSelected
     * also handles 11 to 19.
     */
    private static final int SUBMENU_TRACK_INFO = 6;
    private static final int SUBMENU_RINGTONE = 1;
    private static final int SUBMENU_NOTIFICATION = 2;
    private static final int SUBMENU_ALARM = 3;
    private static final int SUBMENU_SHARE = 4;
    private static final int SUBMENU_PLAY_NOW = 11;

    private static final int SUBMENU_DOWNLOAD = 12;
    private static final int SUBMENU_UNCACHE = 13;
    private static final int SUBMENU_STREAM = 14;
    private static final int SUBMENU_PLAY = 15;
    private static final int SUBMENU_PAUSE = 16;
    private static final int SUBMENU_STOP = 17;
    private static final int SUBMENU_RESET = 18;
    private static final int SUBMENU_DELETE = 19;

    /**
     * The sound request codes double as permission request codes and as pendingRequestType values;
     * WRITE_SETTINGS_REQUEST is the activity-result code for the system settings screen.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Maps a RingtoneManager type to its label for error messages; any other type throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * Second step of setting a sound. The type and track are stored first, because the rationale
     * dialog and onRequestPermissionsResult only have the pending fields to go on. Without storage
     * permission it either explains and then requests, or requests at once, and returns; with
     * permission it sets the sound immediately and clears the pending pair.
     */
    private void requestStorageThenSet(int type, int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;
        String WRITE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, WRITE_PERMISSION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_PERMISSION)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingRequestType, which equals the type
                                // stored above, so onRequestPermissionsResult sees
                                // RINGTONE_REQUEST, NOTIFICATION_REQUEST or ALARM_REQUEST.
                                ActivityCompat.requestPermissions(Audio352357.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Both Cancel and any other button abandon the request, so a later
                                // permission result finds nothing pending.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{WRITE_PERMISSION}, type);
                //Note: the result arrives in the onRequestPermissionsResult callback
            }
            return;
        }
        // Only the three sound request codes map to a sound type; any other value sets nothing,
        // and the pending pair is cleared either way.
        switch (type) {
            case RINGTONE_REQUEST:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of setting a sound when the app may not write system settings: after the user
     * agrees, the system's write-settings screen opens for this package, and onActivityResult
     * continues with requestStorageThenSet using the stored type and track.
     */
    private void requestSettingsThenSet(int type, int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsQueryIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // EXTRAS_BASE is the app's package name, so the settings screen opens for
                        // this app.
                        Uri packageUri = Uri.parse("package:" + EXTRAS_BASE);
                        settingsQueryIntent.setData(packageUri);
                        startActivityForResult(settingsQueryIntent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(message, listener, cancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent(PLAYLIST_MANAGER_ACTION + "LOAD", null, this,
                Audio352357_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    public void onTrackSelected(int position) {
        //Use this callback just like an onClickListener
        if (position < 0) { return; }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu only for a valid position. Each entry carries the position as item
     * id, which onContextItemSelected reads back. The ringtone entry also needs canSetRingtone, so
     * devices without a phone radio never offer it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(SUBMENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(SUBMENU_RINGTONE, position , 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SUBMENU_NOTIFICATION, position , 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SUBMENU_ALARM, position , 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SUBMENU_SHARE, position , 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Handle the results from the settings modification activity

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen closes, the grant is read from canWriteSettings rather than
        // resultCode. When granted and a request is pending, it continues to the storage
        // permission step; otherwise the pending pair is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                //Permission now granted
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestStorageThenSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                //Permission still not granted
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items use the track position as item id and the action as group id, as
        // onCreateContextMenu adds them.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // All three sound actions follow the same order: system write-settings permission
                // first, then storage permission, then setAsSound.
                case SUBMENU_RINGTONE:
                    //Set Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(RINGTONE_REQUEST, position);
                        } else {
                            requestSettingsThenSet(RINGTONE_REQUEST, position);
                        }
                    }
                    break;
                case SUBMENU_NOTIFICATION:
                    //Set Notification Sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(NOTIFICATION_REQUEST, position);
                        } else {
                            requestSettingsThenSet(NOTIFICATION_REQUEST, position);
                        }
                    }
                    break;
                case SUBMENU_ALARM:
                    //Set Alarm Sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(ALARM_REQUEST, position);
                        } else {
                            requestSettingsThenSet(ALARM_REQUEST, position);
                        }
                    }
                    break;
                case SUBMENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Dialog 3 is the progress dialog; its onPrepareDialog picks up
                            // pendingItem and starts the metadata fetch, so pendingItem must be
                            // set before showDialog.
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Play-now for a downloadable, non-live track: a play intent for AudioService is
                // wrapped in a PendingIntent and given to the cache service, so playback can begin
                // while the file downloads. The play intent also carries a PendingIntent that
                // reloads the playlist file, for when the app has been restarted by then.
                case SUBMENU_PLAY_NOW:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the system does not treat it as an existing
                            // PendingIntent with an equal intent and reuse that one.
                            int autoplayRequestCode = RequestCodes.next();

                            Playlist savedPlaylist = playlist;
                            String savedTitle = track.title;

                            Intent playIntent = new Intent(EXTRAS_BASE + ".audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (savedPlaylist != null) {
                                playIntent.putExtra(EXTRAS_BASE + ".extra.PLAYLIST_ID", savedPlaylist.id);
                            }
                            playIntent.putExtra(EXTRAS_BASE + ".extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio352357_PlaylistManager.getPrefix());
                            if ((savedTitle != null) && (!savedTitle.isEmpty())) {
                                playIntent.putExtra(EXTRAS_BASE + ".extra.TITLE", savedTitle);
                            }
                            //Pass along the Intent to load the playlist once the app is restarted
                            Intent playlistIntent = Audio352357_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            playIntent.putExtra(EXTRAS_BASE + ".extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            playlistIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    autoplayRequestCode, playIntent, 0);
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes out as an ACTION_CACHE_DOWNLOAD intent with
                            // autoplay on and the play PendingIntent attached.
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    boolean playWhileDownloading = true;
                                    cacheService.downloadFile(track.uri, false, playWhileDownloading, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    downloadIntent.putExtra(EXTRAS_BASE + ".extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay, directly when bound or by intent otherwise;
                // live streams and non-downloadable tracks are skipped.
                case SUBMENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(track.uri);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the action does
                // nothing.
                case SUBMENU_UNCACHE:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case SUBMENU_STREAM:
                case SUBMENU_PLAY:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track; auto-resume is turned off first, so the track starts from the
                // beginning next time.
                case SUBMENU_PAUSE:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case SUBMENU_STOP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Reset to start: for the playing track it seeks to 0 and zeroes the stored
                // progress; for any other track it only zeroes stored progress, which needs the
                // cache service. Rows are redrawn only when something was reset.
                case SUBMENU_RESET:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case SUBMENU_DELETE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                    break;
                // Shares the track's describeItem text as plain text through the system chooser; a
                // missing playlist or item shows a toast instead.
                case SUBMENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getLabel(this, sourceLabelIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                int errorMessageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int errorMessageId = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass and return its answer; every handled
                    // group returns true.
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen, restores saved state, then obtains the playlist in one of three ways:
     * load through the manager for expandable resources, build directly from resource arrays, or
     * wait for a load already running in the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio352357_activity_title);

        // The controls layout is inflated into the ViewStub; View.NO_ID keeps the stub's own id on
        // the inflated layout, which onToolbarSwatchReady later looks up as music_controls.
        ViewStub controlView = (ViewStub) findViewById(R.id.music_controls);
        if (controlView != null) {
            controlView.setLayoutResource(R.layout.music_controls);
            controlView.setInflatedId(View.NO_ID);
            if (controlView.inflate() == null) {
                controlView.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceLabelIndex == -1) {
            sourceLabelIndex = AppInfo.getLabelId(this);
        }

        boolean needNewPlaylist;
        // needNewPlaylist becomes true when the track-info dialog was showing or a track-info
        // fetch was under way; the playlist load below then gets a maximum age of 0 instead of 24
        // hours.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            needNewPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                needNewPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            needNewPlaylist = false;
        }

        Intent intent = getIntent();
        // Autoplay is read from the launch intent only on a fresh start, so rotation does not
        // restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        boolean loading = Audio352357_PlaylistManager.isLoading(this);
        // While the manager is neither loading nor expanding, expandable resources are loaded
        // through it; plain resources are built here at once.
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio352357_track_types,
                    R.array.Audio352357_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(!showingTrackInfo && !needNewPlaylist ? 86400000L : 0L);
            } else {
                // Plain playlist: built synchronously from the four resource arrays, with the
                // current shuffle and repeat modes, then shown at once through refreshList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_KEY;
                builder = builder.withResources(this, R.array.Audio352357_track_files,
                        R.array.Audio352357_track_titles,
                        R.array.Audio352357_track_descriptions,
                        R.array.Audio352357_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // A load is already running in the manager; after rotation playlistExpandable and
            // needRefresh come from the Bundle, so they are recomputed only on a fresh start. The
            // spinner is shown if the manager is expanding.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio352357_track_types,
                        R.array.Audio352357_track_files);
            }
            boolean inProgress = Audio352357_PlaylistManager.isExpanding(this);
            if (inProgress) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show Ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE here means "use the toolbar theme's text colour" in applyThemeColors.
        applyThemeColors(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when closed. Dialog 3 is an
     * indeterminate progress dialog; cancelling it cancels the metadata task, clears the request
     * and removes the dialog so no stale instance is reused.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                //Track Info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                //Track info being downloaded dialog
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog (this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always promoted to an action with the share icon. The refresh item
        // stays only when needRefresh is set; a spinner requested earlier through refreshing
        // starts now that refreshMenuItem exists.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Stops any metadata fetch so its callback cannot show a dialog on a destroyed activity;
        // service unbinding already happened in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; with lastBadHtml null, any non-null
     * URI counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, reshuffling when switching
     * to SHUFFLE, then updates the icon, persists the mode name with commit (written
     * synchronously) and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service_playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (service_playlist != null) {
            service_playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from this list's, so
                // a shared list is not shuffled twice.
                if (playlist != null) {
                    if (!service_playlist.hasSameOrder(playlist)) {
                        service_playlist.shuffle();
                    }
                } else {
                    service_playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses the plain icon tint; SHUFFLE keeps the
     * current drawable and tints it with the accent colour to mark it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarIconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon and icon tint; ONE_TRACK switches to the repeat-one icon;
     * ALL_TRACKS uses the plain icon. Both active modes end with the accent tint set at the
     * bottom.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = toolbarIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The service's repeat mode is set through its setter, this playlist's through the field; the
     * mode name is then persisted, so getRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or an
     * outside touch calls the cancel listener instead.
     */
    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the same toast instead of creating
     * another; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Playlists are compared with isSameAs rather than by reference; false whenever the service is
     * unbound or there is no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying;
        if ((audioService != null) && (playlist != null)) {
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
        } else {
            isPlaying = false;
        }
        return isPlaying;
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and the service is
     * playing this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis;
        playingThis = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Continues a sound request after the permission dialog, using pendingTrackIndex stored before
     * the request. The pending pair is cleared for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True only when external storage state is MEDIA_MOUNTED, that is readable and writable.
     */
    private static boolean isStorageMounted() {
        boolean mounted;
        String path = Environment.getExternalStorageState();
        mounted = Environment.MEDIA_MOUNTED.equals(path);
        return mounted;
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this cache.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Also refetches the seek bar when onStop has cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream and, for ringtones only, the device has a phone radio; each failure shows
     * its own toast. On success SetRingtoneService gets the item, the playlist folder and the
     * sound type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        if ((canSetRingtone()) || (!(type == RingtoneManager.TYPE_RINGTONE))) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra(EXTRAS_BASE + ".SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtoneIntent.putExtra(EXTRAS_BASE + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra(EXTRAS_BASE + ".SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String errorText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int errorMessageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                }
            } else {
                int errorMessageId = R.string.error_no_playlist;
                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so it is taken as
     * held.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * PHONE_TYPE_NONE means the device has no voice radio, so a ringtone is never used there; a
     * missing TelephonyManager is treated as capable.
     */
    private boolean canSetRingtone() {
        boolean canSetRingtone;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            canSetRingtone = type != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            canSetRingtone = true;
        }
        return canSetRingtone;
    }

    /**
     * Runs the cache sync task; a running one is cancelled first, as onStop does.
     */
    private void startCacheTask() {
        // cancel(true) may interrupt the old task, and its onPostExecute skips the list redraw
        // once cancelled, so only the newest task updates the rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise tests for
     * the file inside the service's cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and leaves the time view visible, so it is never stuck invisible after a
     * blink.
     */
    private void restartBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the playlist in the manager: an expander without resources gives the manager a base
     * playlist through the static setCurrentPlaylist, and the intent carries the four resource ids
     * plus the file name, asking for a save after expanding. The answer is a PLAYLIST_EXPANDED or
     * ERROR broadcast; the spinner runs until then.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent expandIntent = new Intent(PLAYLIST_MANAGER_ACTION + "EXPAND", null, context,
                Audio352357_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio352357_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio352357_track_files);
        expandIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio352357_track_titles);
        expandIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio352357_track_descriptions);
        expandIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio352357_track_types);
        expandIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * With a menu item the spinner starts now and the flag is cleared; before the menu exists,
     * refreshing remembers the request for onCreateOptionsMenu. So the flag means "start when
     * possible", not "running".
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Creates the adapter on first call and swaps in the playlist later, then restores the saved
     * scroll position. With a bound service it performs a pending autoplay only when the service
     * is stopped or paused on another playlist, so it never interrupts this list's playback; an
     * explicit track wins over autoPlayPending.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter trackListAdapter = new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio352357);
            recyclerView.setAdapter(trackListAdapter);
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean thisPlaylistIsBeingPlayed = playlist.isSameAs(audioService.getPlaylist());
                //nothing is playing, or a different playlist is paused, so play the selected track
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !thisPlaylistIsBeingPlayed)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing to autoplay; returning here leaves autoPlayPending unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean thisPlaylistIsBeingPlayed = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !thisPlaylistIsBeingPlayed)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(ACTIVITY_PREFS, MODE_PRIVATE);
    }

    /**
     * Takes the saved mode first. getSavedShuffleMode falls back to SEQUENTIAL's name when nothing
     * is saved, so the playlist, service and default fallbacks below apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: saved mode, then playlist, service, and OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the saved name with OFF as the default; a stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        return result;
    }

    /**
     * Reads the saved name with SEQUENTIAL as the default; an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        return result;
    }

    /**
     * Handles the toolbar menu; items that leave result false also go to the superclass, including
     * the two shuffle items after their mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The scroll position is saved first so refreshList can restore it once the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            // Share text comes from the player when it has a track: the now-playing text, unless
            // empty or the no_track placeholder, plus the URI of a remote track. Otherwise the
            // playlist's current item is described; with nothing at all, the app label is used.
            case R.id.share:
                //Share player status to other apps
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            (!nowPlaying.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getLabel(this, sourceLabelIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, 0 when none is, in the activity's own preferences; with
     * a playlist it also stores its playback state name and current index. commit writes
     * synchronously, before the activity goes further into the background.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstItem);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Dialog 2 is refilled on every show: each section's heading, divider and text are shown only
     * when its value is non-empty, and the description's scroll offset is restored after layout
     * through post. Dialog 3 starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    trackTitleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams ask for server listener stats, unless their URI is lastBadHtml, in
            // which case the dialog shows empty stats at once; assets and other tracks have their
            // tags read by a background task.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio352357TrackInfoStatsListener resultHandler = new Audio352357TrackInfoStatsListener(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(resultHandler);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, ListenerStats.empty());
                    return;
                }
                pendingItem = item;
                Audio352357TrackInfoTagsCallback resultHandler = new Audio352357TrackInfoTagsCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                    metadataTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        String assetRoot = playlist.folder;
                        // The asset path joins folder and URI: folder "music" with "a.mp3" gives
                        // "music/a.mp3"; a null or empty folder leaves "a.mp3".
                        String path = (assetRoot != null) && (!"".equals(assetRoot)) ?
                                assetRoot + "/" + assetPath : assetPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio352357TrackInfoPlain(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(resultHandler);
                metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, such as dialog 3 being shown without a request, so a failure
            // runnable is posted.
            if (handler != null) {
                handler.post(new Audio352357TrackInfoFailure(this));
            }
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu is shown; repeat modes other than ONE_TRACK and ALL_TRACKS check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = submenu.findItem(checkItem);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkItem = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = submenu.findItem(checkItem);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable playlist: status EXPANDED triggers a new expansion, SAVED a
        // load of the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio352357_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The track-info dialog's scroll offset is captured only while it is showing; after
        // restore a missing key reads back as 0.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollviewView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollviewView != null) {
                    trackInfoScrollY = scrollviewView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshing);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the player with a START action and the cache service, then registers the three local
     * receivers. Each receiver is created only when its field is null, so repeated starts never
     * register twice. updateSeekBar draws the controls from whatever service reference is held
     * until the connection callback refreshes them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(EXTRAS_BASE + ".audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //Listen for broadcasts from the AudioService
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            audioFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(BROADCAST_POSITION_CHANGED);
            audioFilter.addAction(BROADCAST_TRACK_CHANGED);
            audioFilter.addAction(BROADCAST_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            ringtoneFilter.addAction(BROADCAST_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_LOADED");
            playlistFilter.addAction(PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_SAVED");
            playlistFilter.addAction(PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_EXPANDED");
            playlistFilter.addAction(PLAYLIST_MANAGER_BROADCAST + "ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Reverses onStart: saves an expandable playlist, stops the cache sync, unbinds both services,
     * unregisters the receivers, drops cached views so they are looked up again, and collapses the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved before the activity stops, unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && !Audio352357_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A white swatch leaves the controls' background unchanged; the accent colour is applied in
     * any case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Color.WHITE is a request for the toolbar theme's primary text colour; if the theme attribute
     * is missing, the previous accent colour stays. The shuffle and repeat icons get a secondary
     * text colour derived from the accent, and every other control uses the accent itself.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == Color.WHITE) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeId);
                accentColor = ThemeUtils.getPrimaryTextColor(context);
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        toolbarIconColor = this.accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context context = ThemeUtils.getThemedContext(this, themeId);
            toolbarIconColor
                    = ThemeUtils.getSecondaryTextColor(context, this.accentColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusText = (TextView) findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(this.accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and the
     * no_track checks still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private static final int PROGRESS_UPDATE_RATE = 1000; //msecs

    // Main Activity-AudioService Broadcast Receiver

    @SuppressWarnings("WeakerAccess")
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to player broadcasts, but only while the service plays this activity's playlist;
         * that guard also means audioService and playlist are non-null below it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) { return; }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(EXTRAS_BASE + ".extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must name a PlaybackState constant; null or an unknown name
                // makes valueOf throw.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title and a zeroed time; Stopped clears the title
                    // unless it is already the no_track text; Playing starts the seek-bar poller
                    // through updateSeekBar; Paused starts the time blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        restartBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        restartBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPlaybackUiEnabled();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        restartBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows and restarts the cache sync, so play, stream
                // and pause markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheTask();
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRAS_BASE + ".extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                    return;
                }
                isSeekBarLoggingEnabled();
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                isNowPlayingUiEnabled();
                String displayTitle = intent.getStringExtra(EXTRAS_BASE + ".extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A non-empty text that arrives after the
                // player has stopped, while the title shows something other than no_track, clears
                // the title to "" instead.
                if ((displayTitle == null) || (displayTitle.length() == 0)) {
                    displayTitle = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!(statusText.equals(getString(R.string.no_track))))) {
                    displayTitle = "";
                }
                setTrackTitle(displayTitle);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String displayTitle = intent.getStringExtra(EXTRAS_BASE + ".extra.ERROR_MESSAGE");
                if (displayTitle != null) {
                    setTrackTitle(displayTitle);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only tells the two ringtone actions apart; neither result changes the screen.
            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    // Handler for PlaylistManager broadcasts

    @SuppressWarnings("WeakerAccess")
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles manager results. LOADED and EXPANDED install the manager's playlist while
         * keeping the user's shuffle and repeat modes; LOADED also saves the list, EXPANDED
         * collapses the spinner. NOT_LOADED starts an expansion; an ERROR status of
         * ERROR_EXPANDING collapses the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action)) {
                // Computed before the playlist field is replaced, because it must compare the
                // service's list with the old playlist. It is true when the service holds no list
                // or the same list.
                boolean playerRunning = (audioService != null) && (
                        (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read while the old playlist is still in place, so without saved
                // preferences its modes carry over to the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist;
                loadedPlaylist = Audio352357_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list is written back through the manager so the file gets the
                    // current modes; the expansion path skips this because its intent asked for a
                    // save after expanding.
                    savePlaylist();

                    if (playerRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isPlaybackUiEnabled();
                    updateSeekBar();
                    isSeekBarLoggingEnabled();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                    isCachingEnabled();
                }
            } else if ((PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                boolean playerRunning = (audioService != null) && (
                        (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist;
                loadedPlaylist = Audio352357_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (playerRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCachingEnabled();
                }
                hideRefreshAction();
            } else if ((PLAYLIST_MANAGER_BROADCAST + "PLAYLIST_SAVED").equals(action)) {
                //Do nothing
            } else if ((PLAYLIST_MANAGER_BROADCAST + "ERROR").equals(action)) {
                String statusText = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA + "STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    // Hands the given playlist to the AudioService, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called right after the playlist field was set to newPlaylist. If the service holds a
        // list that does not match and is not the same list, it returns without handing anything
        // over. Otherwise it keeps the service's current track selected in the new list and copies
        // the playback state before handing it over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                if (!audioPlaylist.matches((Object) playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only when its item is the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by URI. Example: the current track sat at index 4 and one
                    // track was added in front, so indexOf finds it at 5.
                    int selectedTrack = audioPlaylist.getCurrentIndex();
                    if ((selectedTrack == -1) ||
                            !AudioItem.areSame(audioPlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            selectedTrack = newPlaylist.indexOf(audioItem);
                            if (selectedTrack == -1) {
                                selectedTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            selectedTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedTrack)) {
                        newPlaylist.setCurrentIndex(selectedTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Selects the row, then reads the item through the adapter, so the position is in the
     * adapter's order. Without an item or a service nothing plays. The play intent always goes out
     * by startService; when not yet bound, the same intent also binds, and onServiceConnected
     * refreshes the seek bar later.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = trackListAdapter != null ? (AudioItem) trackListAdapter.getItem(position) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(playIntent);

            //Clear this, or it gets used in updateSeekBar()
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Refetches the seek bar every time. While the service plays this list, the bar is enabled,
     * sized to the duration, set to the position, and the poller is started if playing; the title
     * is filled when unknown or still the placeholder. Otherwise everything returns to an idle
     * "0:00", no_track state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_RATE);
                    }
                }
                // Only user drags seek, and only while the service plays this list; the time label
                // follows the thumb as long as a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                restartBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager takes the playlist via setCurrentPlaylist, so the static must be set before the
     * service runs.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(PLAYLIST_MANAGER_ACTION + "SAVE", null,
                this, Audio352357_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        Audio352357_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Track info request coordinator

    private void fillTrackInfo(AudioItem item, ListenerStats listenerStats) {
        // Listener stats are compared by reference with ListenerStats.empty(). With real stats,
        // the title gets two line separators and the stats description, and the status block lists
        // online or offline, current and unique listeners, peak, maximum and bitrate, one per
        // line. Artist, album and year are cleared, so onPrepareDialog hides those sections.
        String statusMessage;
        if ((listenerStats != null) && (listenerStats != ListenerStats.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (listenerStats.getDescription().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + listenerStats.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            int onlineText = (listenerStats.status != 0) ? R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            statusMessage
                    = new StringBuilder()
                    .append(getString(onlineText)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(listenerStats.currentListeners),
                            Integer.valueOf(listenerStats.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(listenerStats.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(listenerStats.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(listenerStats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            statusMessage = "";
        }
        trackInfoShoutcast = statusMessage;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfoDialog(final AudioItem item, final ListenerStats listenerStats) {
        // May be reached from a background task's callback: the request fields are cleared at
        // once, and the dialog work is posted to the main thread, where the progress dialog is
        // removed before dialog 2 is shown with a scroll offset of 0.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //called on main thread
                    removeDialog(3);
                    fillTrackInfo(item, listenerStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute; doInBackground reads the playlist, services and
         * cache state through it off the main thread.
         */
        Audio352357 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciles every playlist item's cache entry: a cached entry whose file is gone
            // loses its flag; a DOWNLOADED entry is flagged if its file exists and reset to NONE
            // if not; a QUEUED downloadable non-live item starts downloading on Wi-Fi; a PLAYING
            // or STREAMING entry that is not the current track becomes STOPPED. The result is true
            // when any entry was changed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean canDownload = NetworkUtils.isWifi();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Without this playlist playing, current is AudioItem.empty(), which playlist
                    // items are compared against as the current item.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves it
                            // as it is.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only file presence is reconciled; play states are not
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows only when this task was not cancelled and at least one cache entry
         * changed.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
