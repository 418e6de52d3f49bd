/*
 * Runs a track-list screen with play, pause, seek, shuffle and repeat controls on top of a bound
 * playback service and a bound download-cache service. The playlist is either built on the spot
 * from resource arrays or loaded and expanded by a separate playlist manager service. That service
 * hands the result back through a static slot plus a local broadcast, which
 * PlaylistManagerReceiver applies and pushes into the playback service. Playback broadcasts reach
 * AudioServiceReceiver, which redraws the seek bar, time labels, title and buttons, while
 * CacheSyncTask reconciles per-track cache states in the background. Bindings and receivers live
 * between onStart and onStop, and shuffle and repeat modes persist in shared preferences.
 */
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

public class Audio352353 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ActivityNavigator reachabilityChecker = new AndromoActivity.ActivityNavigator();
    private int controlsColor;
    private String statusText;
    /**
     * Set from the binder when the connection comes up and cleared in onDestroy; until then it is
     * null, which is why nearly every method checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection callback and its disconnect or onStop; it guards the bind
     * in onStart so the cache service is bound once.
     */
    private boolean cacheBound;
    /**
     * Null until bound; several context actions fall back to starting AudioCacheService with an
     * intent when this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one reconciliation task is kept here; startSync cancels the previous one before
     * starting another, and onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after the dialog is refilled.
     */
    int trackInfoScrollY;
    /**
     * Values shown by the track-info dialog (id 2). They are filled either from stream listener
     * stats or from file tags, saved to the instance bundle and read back in onCreate, so an open
     * dialog shows the same text after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose metadata is being fetched while the progress dialog (id 3) is up; when it is
     * non-null after recreation, a fetch was in progress, and onCreate treats that like an open
     * info dialog.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and nulled once a result arrives.
     */
    MetadataLoadTask infoTask;
    /**
     * Uri of the last stream whose stats request produced null, kept across recreation under
     * "LastBad7Html"; it is volatile so a write made from a task callback is visible to whichever
     * thread reads it.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list is managed by the playlist manager (load, expand, save) rather than
     * built locally; it decides the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by onServiceConnected and refreshList, which play track 0 when it is set and then
     * clear it; onCreate resets it to false.
     */
    private boolean autoStartPending;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it, and it is saved with the instance state.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionState cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app label, looked up once in onCreate; share actions put it into
     * the fallback text when no track text can be built.
     */
    int appIndex = -1;
    /**
     * A sound request waiting on a permission: the code (1 ringtone, 2 notification, 3 alarm) and
     * the track index. Both are -1 when nothing is pending and are cleared on every outcome,
     * granted or not.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for enabled and disabled controls; applyToolbarColors replaces both from the toolbar
     * theme or swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from connection until onStop; serviceBinding marks a bind already
     * issued, so onStart and playTrack don't bind twice while one is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareContextAllowed = true;
    private boolean shareMenuAllowed = true;
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted here from fetch
     * callbacks run on the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation time.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; it is played once both the
     * playlist and the service are available, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the playback service. On connect it refreshes the bar, then reconciles playlists.
     * When the service already holds a non-empty list that isSameAs this one, the activity adopts
     * the service's instance so both share one index and order. When the service holds no list or
     * an empty one, the activity's list is pushed in. A different non-empty list in the service is
     * left alone. Pending autoplay runs last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() can yield null, so later steps
            // keep checking audioService.
            Audio352353.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio352353.this.serviceBound = true;
            Audio352353.this.refreshPlaybackState();
            // If a track of this list is already paused, the time label starts blinking at once,
            // as AudioServiceReceiver does on a Paused broadcast.
            if (Audio352353.this.audioService != null && Audio352353.this.isPlayingThisPlaylist()
                    && Audio352353.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio352353.this.startBlink();
            }
            if (Audio352353.this.playlist != null && Audio352353.this.audioService != null) {
                Playlist current = Audio352353.this.audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (Audio352353.this.playlist.isSameAs(current)) {
                        Audio352353.this.playlist = current;
                        // Start position is zeroed and auto-resume switched off before any play
                        // request can reach the service with this list.
                        Audio352353.this.audioService.startPosition = 0;
                        Audio352353.this.audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) Audio352353.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    Audio352353.this.audioService.setPlaylist(Audio352353.this.playlist);
                    Audio352353.this.audioService.startPosition = 0;
                    Audio352353.this.audioService.setAutoResume(false);
                }
                // An explicit track from the launch intent wins over the generic auto-start of
                // track 0; both flags are consumed here, so refreshList won't start playback a
                // second time.
                if (Audio352353.this.autoPlayTrack >= 0) {
                    Audio352353.this.playTrack(Audio352353.this.autoPlayTrack);
                    Audio352353.this.autoPlayTrack = -1;
                    Audio352353.this.autoStartPending = false;
                } else if (Audio352353.this.autoStartPending) {
                    Audio352353.this.playTrack(0);
                    Audio352353.this.autoStartPending = false;
                }
            }
            Audio352353.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is dropped; audioService keeps its last reference until onDestroy.
            Audio352353.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service. On connect it points the service at the shared cache file, folds
     * the per-screen cache file into it, and only then starts the reconciliation task, which reads
     * the bound service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio352353.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio352353.this.cacheBound = true;
            // Switching comes before merging, and startSync runs only after both calls have
            // returned.
            Audio352353.this.cacheService.switchToFile("audio_cache.dat");
            Audio352353.this.cacheService.mergeAndDelete("Audio352353_cache.dat");
            startSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio352353.this.cacheBound = false;
            // The connection state is dropped together with the binding.
            Audio352353.this.cacheLoader = null;
        }
    };
    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time label. With titleBlinkVisible false it is made invisible (4)
            // and the flag becomes true; the next run makes it visible (0) again. Invisible keeps
            // the view's layout space, so the controls don't shift while blinking.
            if (Audio352353.this.currentTimeView != null) {
                if (Audio352353.this.titleBlinkVisible) {
                    Audio352353.this.currentTimeView.setVisibility(0);
                } else {
                    Audio352353.this.currentTimeView.setVisibility(4);
                }
                Audio352353.this.titleBlinkVisible = !Audio352353.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label to the service's position once a second. It reposts itself
     * only while the service reports playing, so a pause or stop ends the loop, and
     * refreshPlaybackState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio352353.this.audioService != null) {
                if (Audio352353.this.seekBar != null) {
                    int position = Audio352353.this.audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads "0:00".
                    if (position != -1) {
                        Audio352353.this.seekBar.setProgress(position);
                        Audio352353.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio352353.this.seekBar.setProgress(position);
                        Audio352353.this.setCurrentTimeText("0:00");
                    }
                    if (Audio352353.this.audioService.isPlaying()) {
                        Audio352353.this.seekBar.postDelayed(Audio352353.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item. With a title, any non-empty artist, album and year
     * are appended in parentheses, comma-separated in that order, and a remote item also gets its
     * uri after a space. With no title the uri alone is used. Example: title "Song", artist "A",
     * no album, year "1999", local item gives "Song (A, 1999)". The text is then passed into the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the track's sound once storage write permission is held. The request code (1 ringtone,
     * 2 notification, 3 alarm) and the track index are stored first, because a permission request
     * ends in onRequestPermissionsResult, which reads them back. If the permission is missing and
     * Android asks for a rationale, a confirm dialog runs first; otherwise the system prompt is
     * shown directly. With the permission already granted, the code maps to a RingtoneManager type
     * and the pending values are cleared.
     */
    private void applyTrackSound(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held, so
        // anything else takes the prompt path.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button (BUTTON_POSITIVE), which requests the
                        // permission with the stored code. The negative button lands in default
                        // and drops the pending request, as cancelling the dialog does.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio352353.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio352353.this.permissionRequestCode);
                                return;
                            default:
                                Audio352353.this.permissionRequestCode = -1;
                                Audio352353.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio352353.this.permissionRequestCode = -1;
                        Audio352353.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code doubles as the permission request code, so
            // onRequestPermissionsResult can tell which sound type to set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Example: code 3 with track 5 calls setTrackSound(5, TYPE_ALARM). Codes outside 1 to 3 do
        // nothing but still clear the pending values.
        switch (requestCode) {
            case 1:
                setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the playlist from its JSON file, accepting a saved
     * copy no older than maxAge milliseconds. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager.action.LOAD",
                null, this, Audio352353_PlaylistManager.class);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
                "Audio352353_playlist.json");
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for a live stream. ListenerStats.empty() is compared by
     * reference, so only that exact placeholder (or null) counts as no stats. With stats, a
     * non-empty stream description is appended to the title after two line breaks. Artist, album
     * and year are blanked, so onPrepareDialog hides their rows.
     */
    private void fillStreamTrackInfo(AudioItem item, ListenerStats stats) {
        String details;
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            trackTitle = stats.getDescription().length() > 0
                    ? item.title + separator + separator + stats.getDescription() : item.title;
            // The details block lists online status, current and unique listeners, peak, maximum
            // and bitrate, one per line; a status of 0 reads as offline and any other value as
            // online.
            details = new StringBuilder()
                    .append(getString(stats.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackTitle = item.title;
            details = "";
        }
        trackShoutcast = details;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called from a fetch callback. It clears the fetch state at once, then on the main thread
     * closes the progress dialog, fills the fields, resets the scroll and opens the info dialog.
     * Dialog 3 is removed rather than dismissed, so onCreateDialog builds it afresh for the next
     * fetch.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio352353.this.removeDialog(3);
                    Audio352353.this.fillStreamTrackInfo(item, stats);
                    Audio352353.this.trackInfoScrollY = 0;
                    Audio352353.this.showingTrackInfo = true;
                    Audio352353.this.showDialog(2);
                    Audio352353.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle state. SHUFFLE keeps the current drawable and takes the active tint;
     * SEQUENTIAL and any other value restore the plain shuffle drawable with the inactive tint.
     * Nothing happens if the button isn't in the layout.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, redraws the icon, stores the mode under
     * "PLAYLIST_MODE" and shows the optional message. The activity list is reshuffled whenever
     * SHUFFLE is chosen, even if it was already shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current;
        if (audioService != null) {
            current = audioService.getPlaylist();
        } else {
            current = null;
        }
        if (current != null) {
            current.shuffleMode = mode;
            // The service's list is shuffled again only when there is no activity list or
            // hasSameOrder reports a different order, so a list already matching the activity's
            // fresh order is left as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !current.hasSameOrder(playlist) : true)) {
                current.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference to disk before returning, on the calling thread.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state. OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK
     * the repeat-one drawable with the active tint, and ALL_TRACKS the plain drawable with the
     * active tint. Any other value falls back to the plain drawable and the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity list, redraws the icon, stores it
     * under "REPEAT_MODE" and shows the optional message. Unlike shuffle, the service's list
     * object isn't touched; the service gets the mode through its own setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service is playing this screen's
     * list; otherwise the play button is shown. Both views are looked up on first need and then
     * cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    /**
     * Runs the sync task; a running one is cancelled first, as onStop does.
     */
    private void startSync() {
        // The owner is set before execute because doInBackground reads the playlist and both
        // services through it.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.owner = this;
        syncTask.execute();
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file of that name
     * exists in the service's cache directory.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    // A stream whose metadata page failed before is not fetched again
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Asks the user, then opens the system screen that grants WRITE_SETTINGS to this package, with
     * request code 50. The stored code and track index wait for onActivityResult, which resumes
     * through applyTrackSound if the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.zensator.mcbruninho.vocemeconquistou"));
                            Audio352353.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Audio352353.this.permissionRequestCode = -1;
                            Audio352353.this.pendingTrackIndex = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio352353.this.permissionRequestCode = -1;
                Audio352353.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. If the service's list
     * neither matches the activity's nor is the same list, nothing changes. If it is the same
     * list, the current index is recovered: the service list's index is kept when its item is the
     * one playing; otherwise the playing item is looked up in the new list by item, then by uri.
     * Example: service index 2 but playing an item found at 7 in the new list gives index 7; not
     * found gives -1, which isn't applied.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playbackState = audioService.getState();
            }
            // The service is left with this list and a start position of 0 whenever it already had
            // one; a null service list skips the index recovery above.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * The text of a single reused Toast is updated, so rapid messages replace one another on
     * screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Sets the active and inactive tints and paints the controls. An argument of -1 means no color
     * was given, so the toolbar theme's primary text color is used; without such a theme the
     * previous activeColor stays. The inactive tint is the theme's secondary text color for that
     * active color, or equals the active one without a theme. Shuffle and repeat get the inactive
     * tint until updateModeIcons repaints them by mode.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        inactiveColor = this.activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * soundType is 1 for ringtone, 2 for notification, 4 for alarm. The checks run in order:
     * external storage, a loaded playlist, a valid item, not a live stream, and for ringtones a
     * phone radio. The first one that fails shows a long toast and nothing is
     * started.
     */
    private void setTrackSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasPhoneService counts a missing TelephonyManager as a phone, so only a
                    // device that reports no phone type is refused a ringtone.
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service does the work from the item, the playlist folder and the type;
                    // its outcome comes back as a RINGTONE_SET or ERROR local broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at index through the service. The activity list's index moves first, even
     * when the adapter has no item there and nothing is played. With an item and a service, the
     * list is pushed to the service with position 0 and no auto-resume, and a play intent carrying
     * TRACK_INDEX is started. Without a binding the same intent is bound, and the connection
     * callback refreshes the bar; with one, the bar refreshes at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view lets refreshPlaybackState replace the title with the
            // new track's text, since it does so whenever this view is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, 1);
                return;
            }
            refreshPlaybackState();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name: TYPE_ALARM to alarm_sound, TYPE_RINGTONE to
     * ringtone, TYPE_NOTIFICATION to notification_sound. Any other value throws
     * IllegalArgumentException; for example, 7 gives "Invalid type: 7".
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the label isn't in the layout, because it is saved with the
     * instance state and compared with no_track to decide whether the title may be replaced.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. A skeleton playlist
     * carrying the key, the stored modes and this class name is parked in the manager's static
     * slot first. The intent names the file, title, description and type arrays, plus the JSON
     * file to save into afterwards. The spinner starts now; PLAYLIST_EXPANDED, or an ERROR with
     * status ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio352353_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio352353/playlist_7";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio352353_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio352353_track_files);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio352353_track_titles);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio352353_track_descriptions);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio352353_track_types);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
                "Audio352353_playlist.json");
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its list
     * otherwise, then scrolls to the saved row. With both a list and a service, a pending autoplay
     * track or auto-start of track 0 is honoured only when the service is stopped, or paused on a
     * different list, so a paused track of this list isn't replaced. A pending track index is
     * consumed even when nothing plays.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio352353));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and playing a
                // different list).
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoStartPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * Uses one fixed file name, whereas getPreferences keys its file by activity class; the
     * shuffle and repeat modes live here, and the list position lives there.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.AudioActivity", 0);
    }

    /**
     * readRepeatPref falls back to OFF when nothing is stored, so the playlist, service and OFF
     * fallbacks below are taken only if it returns null. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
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
     * Uses the same order as getRepeatMode: the stored preference first (SEQUENTIAL when absent),
     * then the activity list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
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

    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1 (for example, for an empty list). When a list exists, its playback state name and
     * current index are written alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when both objects exist and the service's list isSameAs this screen's; most
     * controls and every playback broadcast are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23, WRITE_SETTINGS needs no runtime grant, so it is taken as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Compares with the "mounted" state string (Environment.MEDIA_MOUNTED), so read-only, removed
     * or unmounted storage fails.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view. Before the options menu exists, the request is
     * remembered in startProgressWhenReady, and onCreateOptionsMenu calls this again once the item
     * is found.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the action view and clears any remembered request, so a later menu creation won't
     * start it again.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player bar from the service; the seek bar is looked up each time because onStop
     * drops it. When the service plays this list and has a track, the bar's maximum becomes the
     * duration, position and total are shown (-1 reads "0:00"), and the one-second updater is
     * scheduled while playing. A seek listener forwards user drags to the service. Otherwise the
     * bar is disabled and zeroed, the labels reset, the title becomes no_track, blinking stops and
     * the rows are redrawn.
     */
    private void refreshPlaybackState() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no label is cached, no text is stored, or it
                    // still reads no_track, so a message set earlier from a broadcast isn't
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater report fromUser
                        // false and are ignored. The label follows the drag even when the service
                        // is on another list, though the service then isn't moved.
                        if (fromUser && Audio352353.this.audioService != null) {
                            if (Audio352353.this.isPlayingThisPlaylist()) {
                                Audio352353.this.audioService.seekTo(progress);
                            }
                            Audio352353.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Parks the current list in the manager's static slot, then asks the manager to write it to
     * the JSON file; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager.action.SAVE",
                null, this, Audio352353_PlaylistManager.class);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
                "Audio352353_playlist.json");
        Audio352353_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both icons are drawn from the stored modes, so they show the same state after recreation
     * whatever list is loaded.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stopping also forces the label visible, since the blinker may have left it invisible
     * mid-cycle.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(0);
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu only for a valid index. The group id encodes the action and the
     * item id the track index: 6 track info (only when the item exists), 1 ringtone (only with
     * phone service), 2 notification, 3 alarm and 4 share, each behind its allow flag.
     * onContextItemSelected decodes the pair.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio352353_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared navigator with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen. Its result code isn't used; the
        // permission is checked again instead. A pending request resumes through applyTrackSound,
        // which may still ask for storage permission; without the grant the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    applyTrackSound(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the bar's buttons. Play hands the activity list to the service and starts its
     * current track, or index 0 without a list. Pause and stop go straight to the service. Prev
     * and next move the service when it plays this list; otherwise they only move the list's own
     * index and redraw the rows, and with no list a toast reports it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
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
            } else if (id == R.id.next) {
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the list's
                // own field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast for the new state.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action, as set in
     * onCreateContextMenu. -1 marks an entry not tied to a track and goes to the superclass.
     * Groups 1 to 3 need WRITE_SETTINGS before applyTrackSound runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info stores the item and opens the progress dialog; onPrepareDialog for id 3 then
        // starts the metadata fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        // Sound entries check their allow flag again, then either go straight to applyTrackSound
        // or first pass through the write-settings screen; the code passed (1 to 3) is carried
        // through every permission step.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyTrackSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyTrackSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyTrackSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Share builds the text with buildNowPlayingText for the list item; when that text
                // is empty, the app label goes into listening_to instead. A missing list or item
                // shows an error toast and starts nothing.
                if (shareContextAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getLabel(this, appIndex)) : text;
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
            // Download, then play. A PLAY PendingIntent for AudioService carries the track index,
            // playlist id, manager prefix, optional title and a nested PendingIntent that reloads
            // the playlist JSON. It goes to the cache service as the autoplay intent, by a direct
            // call when bound or in a DOWNLOAD intent with AUTOPLAY true. Each PendingIntent gets
            // its own code from RequestCodes.next, so the system keeps them apart. Live streams
            // and non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio352353_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio352353_PlaylistManager.createLoadIntent(this, "Audio352353_playlist.json");
                        playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", item.uri);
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
            // A plain download without autoplay, through the bound service when present, otherwise
            // by starting AudioCacheService with a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track the service is currently on in this same list;
            // start position and auto-resume are reset first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restarts from the beginning. For the service's current track in this list, the
            // service seeks to 0 and the saved cache progress is zeroed. For any other track only
            // the cache progress is zeroed, which needs the cache service. Rows are redrawn only
            // if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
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
            // Deletes the item's cached file, directly through the bound service or through a
            // DELETE intent when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Inflates the control bar, wires its buttons, prepares the list, restores saved dialog and
     * flag state, then gets a playlist either from the manager or from resources. Playback and
     * cache bindings are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio352353_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id; if inflation yields
            // nothing, the stub is hidden (8 is GONE).
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        // The layout must provide the recycler, since it is used without a null check here and in
        // many handlers; a fixed size lets RecyclerView skip relayout of itself when item contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appIndex == -1) {
            appIndex = AppInfo.getLabelId(this);
        }
        boolean restoringInfo;
        // A non-null saved item means a metadata fetch was under way, which counts as restoring
        // info just like an open info dialog; this selects max age 0 below.
        if (savedInstanceState != null) {
            restoringInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringInfo = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation doesn't
        // queue the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;
        // While the manager is neither loading nor expanding, an expandable list is loaded from its
        // JSON file, accepting a copy up to 86400000 ms (24 hours) old, or with max age 0 while
        // track info is being restored. A non-expandable list is built right here from the
        // resource arrays.
        if (!Audio352353_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio352353_track_types, R.array.Audio352353_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio352353/playlist_7";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio352353_track_files,
                        R.array.Audio352353_track_titles, R.array.Audio352353_track_descriptions,
                        R.array.Audio352353_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding. A fresh start recomputes whether the
            // list is expandable; after recreation, the flags came from the bundle. A running
            // expansion shows the spinner.
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same expandable result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio352353_track_types,
                        R.array.Audio352353_track_files);
            }
            if (Audio352353_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Paints the controls from the toolbar theme until onToolbarSwatchReady supplies colors.
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs. 2 is the track-info dialog, whose inflated view is kept for
     * onPrepareDialog and for saving its scroll offset. 3 is an indeterminate progress dialog;
     * cancelling it cancels the fetch and removes the dialog, so it is rebuilt next time. Other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio352353.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio352353.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (Audio352353.this.infoTask != null) {
                                Audio352353.this.infoTask.cancel(true);
                                Audio352353.this.infoTask = null;
                                Audio352353.this.trackInfoItem = null;
                                Audio352353.this.removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * When allowed, share is shown as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS);
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and a
     * spinner request made before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the fetch item and the service reference before
     * the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat entries need a loaded list and otherwise fall through to
     * the superclass. Share prefers the service's now-playing text plus a remote item's uri after
     * a space, then the list's current item, then the app label. Shuffle entries leave handled
     * false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getLabel(this, appIndex)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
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
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position each time the screen leaves the foreground, and marks any
     * configuration change as over.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills the managed dialogs just before they show. For id 2, each section (artist, album,
     * year, stream details, description) is shown with its heading and divider when its text is
     * non-empty, and hidden (GONE) otherwise; an empty title shows track_has_no_title. For id 3,
     * the matching metadata fetch is started for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after the newly set text has been laid
                        // out; it runs only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio352353.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // A live stream queries its stats unless that uri already failed, in which case the
            // dialog opens with empty stats. A packaged asset is opened from the assets folder,
            // and anything else is read from its uri. With no item, the progress dialog is closed.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.Listener() {
                            @Override
                            public void onResult(ListenerStats stats) {
                                // A null result marks this uri as failed, so the next request for
                                // it skips the query and shows empty stats.
                                if (stats == null) {
                                    Audio352353.this.lastBadHtml = item.uri;
                                }
                                Audio352353.this.showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String html, int code) {}
                        });
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Tags that can't be read (null info) count as no tags.
                        final TrackInfo tags = info != null ? info : new TrackInfo();
                        Audio352353.this.infoTask = null;
                        Audio352353.this.trackInfoItem = null;
                        if (Audio352353.this.handler != null) {
                            Audio352353.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio352353.this.removeDialog(3);
                                    // A missing or empty tag title falls back to the item's own
                                    // title. Artist, album and year come straight from the tags
                                    // and may be null, which onPrepareDialog treats as absent.
                                    Audio352353.this.trackTitle = tags.title != null && tags.title.length() > 0
                                            ? tags.title : item.title;
                                    Audio352353.this.trackArtist = tags.artist;
                                    Audio352353.this.trackAlbum = tags.album;
                                    Audio352353.this.trackYear = tags.year;
                                    Audio352353.this.trackShoutcast = "";
                                    Audio352353.this.trackDescription = item.description;
                                    Audio352353.this.trackInfoScrollY = 0;
                                    Audio352353.this.showingTrackInfo = true;
                                    Audio352353.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3", while a null
                        // or empty folder opens "a.mp3". The playlist must be set here, as its
                        // folder is read directly.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio352353.this.removeDialog(3);
                                    Audio352353.this.trackTitle = item.title;
                                    Audio352353.this.trackShoutcast = "";
                                    Audio352353.this.trackArtist = "";
                                    Audio352353.this.trackAlbum = "";
                                    Audio352353.this.trackYear = "";
                                    Audio352353.this.trackDescription = item.description;
                                    Audio352353.this.trackInfoScrollY = 0;
                                    Audio352353.this.showingTrackInfo = true;
                                    Audio352353.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no item, the progress dialog is closed and the info dialog is marked as not
            // showing.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio352353.this.removeDialog(3);
                        Audio352353.this.showingTrackInfo = false;
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes; OFF and any unlisted mode check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles storage permission answers for sound requests. A grant (0 is PERMISSION_GRANTED)
     * sets the sound of the type matching the code for the pending track, and other codes go to
     * the superclass. The pending code and index are cleared in every case, so a later result
     * can't reuse them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For manager-backed lists, the saved status decides the refresh on return: EXPANDED triggers
     * a new expansion, and SAVED a reload accepting a copy up to one day old; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio352353_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise it isn't
     * written, and onCreate restores 0. All other info fields are saved unconditionally, so a
     * dialog reopened after recreation shows the same text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds both services if they aren't bound, registers each of the three
     * local receivers once, then redraws the bar. The playback bind uses the START action and flag
     * 1 (BIND_AUTO_CREATE), and serviceBinding blocks a second bind while one is in flight.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, 1);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.broadcast.STATE_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.POSITION_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.TRACK_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On a fresh bind this runs before the connection callback; the callback calls
        // refreshPlaybackState again once the service exists.
        refreshPlaybackState();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding it. Nulling
     * trackTitleView and seekBar makes the next refresh look the views up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio352353_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the task's loop at its next isCancelled check, and its result is not
        // applied to the rows.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the control bar's color as it is; the foreground goes to
     * applyToolbarColors, where -1 means using the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. For LOADED and EXPANDED, whether to push the list into the
     * service is decided before the activity's list is replaced: not when there is no service, nor
     * when the service holds a different non-null list. The new list takes the stored repeat and
     * shuffle modes, not those it was saved with. NOT_LOADED falls back to a full expansion, and
     * an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (Audio352353.this.audioService == null
                        || Audio352353.this.audioService.getPlaylist() != null
                        && !Audio352353.this.audioService.getPlaylist().isSameAs(Audio352353.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio352353.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio352353.this.getShuffleMode();
                Playlist loaded = Audio352353_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    Audio352353.this.playlist = loaded;
                    Audio352353.this.playlist.repeatMode = repeatMode;
                    Audio352353.this.playlist.shuffleMode = shuffleMode;
                    Audio352353.this.syncServicePlaylist(Audio352353.this.playlist);
                    Audio352353.this.refreshList();
                    Audio352353.this.updateModeIcons();
                    // A loaded list is written back through the manager right away. An expanded
                    // one isn't, because expandPlaylist already set SAVE_AFTER_EXPANDING on its
                    // request.
                    Audio352353.this.savePlaylist();
                    // updateService can only be true when a service is bound, so audioService is
                    // non-null here.
                    if (updateService) {
                        Audio352353.this.audioService.setPlaylist(Audio352353.this.playlist);
                        Audio352353.this.audioService.startPosition = 0;
                    }
                    Audio352353.this.refreshPlaybackState();
                    if (Audio352353.this.audioService != null && Audio352353.this.isPlayingThisPlaylist()
                            && Audio352353.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio352353.this.startBlink();
                    }
                }
                return;
            }
            if ("com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio352353.this.expandPlaylist();
                return;
            }
            if ("com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio352353.this.audioService == null
                        || Audio352353.this.audioService.getPlaylist() != null
                        && !Audio352353.this.audioService.getPlaylist().isSameAs(Audio352353.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio352353.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio352353.this.getShuffleMode();
                Playlist expanded = Audio352353_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    Audio352353.this.playlist = expanded;
                    Audio352353.this.playlist.repeatMode = repeatMode;
                    Audio352353.this.playlist.shuffleMode = shuffleMode;
                    Audio352353.this.syncServicePlaylist(Audio352353.this.playlist);
                    Audio352353.this.refreshList();
                    Audio352353.this.updateModeIcons();
                    if (updateService) {
                        Audio352353.this.audioService.setPlaylist(Audio352353.this.playlist);
                        Audio352353.this.audioService.startPosition = 0;
                    }
                }
                Audio352353.this.stopRefreshProgress();
                return;
            }
            if (!"com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.zensator.mcbruninho.vocemeconquistou.Audio352353.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio352353.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts into the bar, ignoring every one of them unless the service
     * plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio352353.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.STATE");
                intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
                // Preparing shows pause, zeroes the bar and shows the new title. Stopped resets
                // the time and clears a title that isn't the no_track placeholder. Playing redraws
                // from the service, which restarts the one-second updater, and Paused starts the
                // blink. Rows are then redrawn and cache states resynced in every case.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio352353.this.audioService != null) {
                            Audio352353.this.setTrackTitle(Audio352353.this.audioService.getNowPlayingText());
                        }
                        Audio352353.this.updatePlayButtons(true);
                        Audio352353.this.stopTitleBlink();
                        if (Audio352353.this.seekBar != null) {
                            Audio352353.this.seekBar.setProgress(0);
                        }
                        Audio352353.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio352353.this.resetProgress();
                        Audio352353.this.updatePlayButtons(false);
                        Audio352353.this.stopTitleBlink();
                        if (Audio352353.this.statusText != null
                                && !Audio352353.this.statusText.equals(Audio352353.this.getString(R.string.no_track))) {
                            Audio352353.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio352353.this.refreshPlaybackState();
                        Audio352353.this.updatePlayButtons(true);
                        Audio352353.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio352353.this.updatePlayButtons(false);
                        Audio352353.this.startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio352353.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startSync();
                return;
            }
            if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio352353.this.seekBar != null) {
                    int position = intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.SEEK_POSITION", 0);
                    Audio352353.this.seekBar.setProgress(position);
                    Audio352353.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.NOW_PLAYING_TEXT");
                // A non-empty text that arrives while stopped becomes empty unless the title
                // already reads no_track; an empty or missing text becomes no_track.
                if (text != null && text.length() != 0) {
                    if (Audio352353.this.audioService != null
                            && Audio352353.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio352353.this.statusText != null
                            && !Audio352353.this.statusText.equals(Audio352353.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio352353.this.getString(R.string.no_track);
                }
                Audio352353.this.setTrackTitle(text);
                return;
            }
            // ERROR shows its message in the title; TRACK_CHANGED passes through without action.
            if (!"com.zensator.mcbruninho.vocemeconquistou.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zensator.mcbruninho.vocemeconquistou.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio352353.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings cache states of the playlist's items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; it must be set before execute.
         */
        Audio352353 owner;

        /**
         * With a bound cache service, walks the list until cancelled and fixes each known item's
         * cache entry. With a playback service, the walk also starts downloads of QUEUED items
         * when NetworkUtils.isWifi reports true, and marks PLAYING or STREAMING entries STOPPED
         * unless they are the service's current track of this list. It also sets that current
         * track to STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.cacheService != null) {
                boolean canDownload = NetworkUtils.isWifi();
                if (owner.audioService != null) {
                    boolean playingThis = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, an empty placeholder stands in for the
                    // current item, so isSameAs can still be called for every row.
                    AudioItem current = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A cached flag is kept only if the local file exists; otherwise
                                // the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED items start downloading only on Wi-Fi and only when
                                // downloadable and not live; playing states left on other rows
                                // become STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current track, the state follows the service: playing while
                            // streaming gives STREAMING, playing otherwise PLAYING, and paused
                            // PAUSED. Any other service state skips the row without counting a
                            // change.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Without a playback service only the file checks run: a flagged
                                // entry whose file is gone loses its flag, and a DOWNLOADED one is
                                // flagged or reset to NONE according to its file. Entries needing
                                // neither are skipped by continue.
                                if (cacheItem.cached) {
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread; rows are redrawn only when the task wasn't cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
