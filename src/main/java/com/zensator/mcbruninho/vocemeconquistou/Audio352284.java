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
 * Acts as its own click listener for the player buttons and as the adapter's track-selection and
 * context-menu listener, so the adapter hands row indices straight back into playTrackAt,
 * onCreateContextMenu and onContextItemSelected.
 */
public class Audio352284 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.ContextMenuListener {
    private static boolean flagEnabled = true;
    /**
     * One navigator shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached, passing "material".
     */
    private static AndromoActivity.ActivityNavigator parentChecker = new AndromoActivity.ActivityNavigator();

    /** Dialog used while looking up track info */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Dialog for track info */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Swatch colour received in onToolbarSwatchReady and painted as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * is saved under "StatusText" so a recreated activity shows the same title.
     */
    private String statusText;
    /**
     * Set when the binding completes and cleared in onDestroy, so it is null before the first
     * connection and callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache binding so onStart binds only once and onStop unbinds only what was bound.
     */
    private boolean cacheServiceBound;
    /**
     * While this is null, the cache actions in onContextItemSelected fall back to sending intents
     * to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept; startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track-info layout, created in onCreateDialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; reset to 0 whenever new info is shown and
     * reapplied by onPrepareDialog once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog; fillTrackInfo sets these, and they are saved and
     * restored with the instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog is up. It is saved as a
     * parcelable, so after recreation the restored progress dialog restarts the lookup through
     * onPrepareDialog.
     */
    AudioItem pendingTrack;
    /**
     * Running background lookup for the track-info dialog; cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared once results are shown.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * Compared against a live stream's uri in isNewHtml; a stream with this exact uri skips the
     * remote stats lookup and shows empty stats. Declared volatile so a write is visible across
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that the manager must expand. It decides
     * whether onCreate loads a saved file, whether onRestart reloads, and whether onStop saves; it
     * is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the playlist are available;
     * the service connection and refreshList each clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks to retain a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until the menu exists or when the menu has no
     * refresh action, which is how startRefreshAnimation knows to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while an animation has been requested but the refresh item did not exist yet;
     * onCreateOptionsMenu starts it once the item appears. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and it is saved so recreation can restore the dialog state.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionState pendingCacheRecord;
    /**
     * Views looked up lazily by their setters and cached; onStop clears seekBar and trackTitleView
     * so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the application label, looked up once in onCreate; used for share text when
     * no track label is available.
     */
    int appLabelId = -1;
    /**
     * Request code and row index of a pending set-as-sound flow. They survive the confirmation
     * dialog, the settings screen and the system permission prompt, and -1 in both means nothing
     * is pending; every path that ends the flow resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Player type read from PodcastPreferences on each start.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the last one instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons and the time texts; inactiveColor tints
     * the shuffle and repeat indicators when off. applyThemeColors recomputes both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding marks a bind request in progress and serviceBound a completed one; onStart
     * checks both so it never issues a second bind while one is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context-menu entries and the share action; the context-menu handlers check
     * them again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean statusVisible = false;
    /**
     * Created with the activity, so it posts onto the main looper; showTrackInfo and the lookup
     * failure paths use it to change dialogs on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded when the activity is created.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; consumed once
     * by whichever of the service connection or refreshList first sees both a service and a
     * playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Manages the connection to the audio player service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the audio service is bound. It refreshes the player bar, resumes the blinking
        // label for a paused session of this list, and reconciles playlists: a non-empty service
        // list equal to ours replaces our field so both share one instance, a different one is
        // left alone, and an empty service list receives ours. A pending auto-play is then started
        // here if refreshList has not already done so.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef, and get() may yield null,
            // which is why audioService is null-checked below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The service can now report state, duration and position, so the player bar is
            // rebuilt from it.
            updatePlayerUi();
            isDebugEnabled();

            // A paused session of this same playlist gets the blinking time label, matching what
            // the Paused broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service is playing a different list, nothing is changed, so the
                    // service keeps playing it and this screen keeps its own list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service holds the same playlist, so use its copy.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isAutoResumeEnabled());
                        isAutoResumeEnabled();

                        // Our adapter is pointed at the service's instance so highlighting follows
                        // the service's current index.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service doesn't have a playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isAutoResumeEnabled());
                }

                isAutoResumeEnabled();

                // An explicit track index wins over the generic auto-play request; each is cleared
                // after use so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the saved preferences, which may differ from the playlist the service
            // handed back.
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service: it switches the service to "audio_cache.dat", calls
     * mergeAndDelete with this screen's own cache file name, then starts a sync pass. The sync
     * task does nothing without audioCacheService, so starting it here is what makes the first
     * pass useful.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio352284_cache.dat");
            isAutoResumeEnabled();
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // pendingCacheRecord is dropped along with the connection.
            cacheServiceBound = false;
            pendingCacheRecord = null;
            isAutoResumeEnabled();
        }
    };

    /**
     * Toggles the current time label on and off to make it blink.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        // Each tick applies statusVisible and then flips it, so the time label alternates between
        // visible and invisible; stopStatusBlink leaves it visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (statusVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time, then reposts itself one second later through the
     * seek bar while the service reports playing. It stops rescheduling as soon as playback stops,
     * and updatePlayerUi posts it again when playback is running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // getPosition returns -1 when no position is known. The label then
                    // shows "0:00" instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returning here skips the branch below, which only runs when the seek bar has
                    // not been looked up.
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /**
     * Builds share text for an item: the title followed by artist, album and year in parentheses
     * joined by ", ", plus a space and the uri for remote items, or the bare uri when there is no
     * title. The result is wrapped in the listening_to string. Example: title "Song", artist
     * "Band", album "Live", no year gives "Song (Band, Live)".
     */
    private String formatTrackLabel(AudioItem item) {
        String info = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Parentheses are added only when at least one of artist, album or year is
                // present; a title alone stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    String label = title + " (";

                    if (haveArtist) {
                        label += artist;

                        if (haveAlbum) {
                            label += ", " + album;
                        }

                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (!haveAlbum) {
                        if (haveYear) {
                            label += year;
                        }
                    } else {
                        label += album;

                        if (haveYear) {
                            label += ", " + year;
                        }
                    }

                    title = label + ")";
                }

                // Remote items get their uri appended after the label.
                info = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri itself is used, and with neither the label stays empty
                // inside listening_to.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    info = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, info);
    }

    /**
     * Storage step of the set-as-sound flow, reached once writing settings is allowed. With
     * write-storage permission already granted it applies the sound at once by request code (1
     * ringtone, 2 notification, 3 alarm) and clears the pending state. Otherwise it asks for the
     * permission, first through a rationale dialog when the platform says one should be shown; the
     * answer lands in onRequestPermissionsResult, which reads pendingItemIndex, so both fields are
     * stored before any dialog appears.
     */
    private void saveTrackWithPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button other than OK abandons the flow by clearing the pending code
                        // and row, just as cancelling the dialog does.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio352284.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener,
                        cancelListener);
                return;
            }

            // Without a rationale the system prompt is shown directly; the pending fields stay set
            // for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // These request codes are the same numbers as the context-menu groups that started the
        // flow.
        switch (requestCode) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared only on the immediate path; the prompt paths leave clearing to their callbacks.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to read the saved playlist file; maxAge goes in the
     * MAX_AGE_MILLISECS extra, with onCreate passing a day or 0 and onRestart a day. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
     * and the latter falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent(
                "com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.action.LOAD",
                null, this,
                Audio352284_PlaylistManager.class);

        loadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
                "Audio352284_playlist.json");

        loadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(loadIntent);
    }

    /**
     * Fills the dialog fields for a live stream. With real stats the title gains the stats
     * description after a blank line, and the shoutcast block lists status, current and unique
     * listeners, peak, maximum and bitrate one per line; with null or empty stats the title is the
     * item title alone and the block is empty, which hides that section in onPrepareDialog.
     * Artist, album and year are cleared, so those rows are hidden for streams.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;

        // The comparison with ListenerStats.empty() is by reference.
        if ((stats != null) && (stats != ListenerStats.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = (stats.getDescription().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + stats.getDescription()
                    : item.title;

            shoutcastText =
                    getString((stats.status != 0) ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    stats.currentListeners, stats.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                    stats.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                    stats.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate,
                                    stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item first, so cancelling the progress dialog afterwards no
     * longer cancels anything and the saved state no longer restarts a lookup. The dialog swap is
     * posted to the main thread, where the progress dialog is removed, the fields are filled, the
     * scroll offset reset to the top and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrack = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any other
     * mode set the shuffle drawable and tint it with inactiveColor, so on and off differ only by
     * tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist and to the service's copy, reshuffling ours when switching
     * on. The service copy is shuffled again only if its order differs from ours or we have no
     * list. The mode is stored under "PLAYLIST_MODE", which getShuffleMode reads first, so the
     * preference governs what later screens and the menu show; a toast appears only when a
     * description is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        if ((description != null) && (description.length() > 0)) {
            showToast(description);
        }
    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable
     * with the active tint, and ALL_TRACKS the plain drawable with the active tint, so the shape
     * separates one from all while the tint separates on from off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service first so playback follows it immediately, then to our list,
     * updates the icon and stores it under "REPEAT_MODE". The options-menu entries pass a null
     * description, so only the repeat button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by its which argument;
     * cancelListener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause is shown only when the state is playing and the service holds our playlist, so
     * playback of another list leaves this screen showing Play. Exactly one of the two buttons is
     * visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isPlayerUiRefreshEnabled() {
        return true;
    }

    /** Runs the cache sync task; a running one is cancelled first, as onStop does. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Looks the name up in the cache service's directory; false when the service is not bound or
     * the name is null or empty.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Write-settings step used when the app cannot modify system settings: after confirmation it
     * opens the system screen for this package with request code 50. onActivityResult checks
     * canWriteSettings again and, if allowed, continues with saveTrackWithPermission using the
     * stored code and row; declining or cancelling clears both.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.zensator.mcbruninho.vocemeconquistou"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Package-level hooks that let other classes show stats in, or reset the track-info state of,
     * a given activity instance.
     */
    static void showListenerStats(Audio352284 activity, AudioItem item, ListenerStats stats) {
        activity.showTrackInfo(item, stats);
    }

    static void resetTrackInfoScroll(Audio352284 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio352284 activity) {
        activity.trackInfoTask = null;
    }

    static void clearTrackInfoItem(Audio352284 activity) {
        activity.pendingTrack = null;
    }

    /**
     * Gives a freshly loaded list to the audio service while keeping its current track. If the
     * service list neither matches our field nor is the same as the loaded list, it returns and
     * leaves the service alone. Otherwise the current index comes from the service list, unless it
     * is -1 or points at a different item than the one playing, in which case the playing item is
     * found in the loaded list by identity and then by uri. The loaded list also takes the
     * service's playback state before replacing the service list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    int currentTrack = servicePlaylist.getCurrentIndex();

                    // Example: the service list has index -1 but is playing an item with uri
                    // "a.mp3"; indexOf misses, indexOfUri finds it at 2, so the loaded list's
                    // current index becomes 2.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = loadedPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // A not-found track (-1) leaves the loaded list's own current index untouched.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                loadedPlaylist.playbackState = audioService.getState();
            }

            // The service gets the loaded list even when it had no list at all.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored, so callers may pass optional descriptions directly.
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

    private static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. A colour of -1 means derive it
     * from the primary text colour of the toolbar theme; with no toolbar theme activeColor keeps
     * its previous value. inactiveColor is the theme's secondary text colour based on activeColor,
     * or equals activeColor when there is no theme, in which case on and off indicators look the
     * same.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones, that the device has a phone radio; each
     * failure shows a long toast and stops. On success SetRingtoneService gets the item, the
     * playlist folder and the sound type. type must be one of the three RingtoneManager types
     * because getSoundTypeName throws for anything else.
     */
    private void setAsSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // isCellularPhone also reports true when no TelephonyManager is available, so
                    // only devices reporting no phone radio are refused.
                    if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up lazily and caches it; a missing view is looked up again on the next call.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Moves our list's current index even when nothing can play, so the row highlight follows the
     * tap. Playback starts only if the adapter has an item at that index and the service exists:
     * the service receives our list with a zero start position and auto-resume off, then a play
     * intent carrying TRACK_INDEX. trackTitleView is cleared so the next updatePlayerUi reloads
     * the now-playing title.
     */
    private void playTrackAt(int index) {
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

            trackTitleView = null;

            // After a disconnect the service is bound again with the same play intent, and the
            // player bar is refreshed by onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isAutoResumeEnabled() {
        return false;
    }

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state see the new title.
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
     * Rebuilds the playlist from resource arrays through the manager service. It first stores a
     * playlist built without the arrays, carrying key, source, current modes and this activity's
     * class name, via setLoadedPlaylist, then sends EXPAND with the ids of the four arrays and the
     * file name and asks the manager to save afterwards. Completion arrives as PLAYLIST_EXPANDED,
     * or ERROR with ERROR_EXPANDING, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio352284_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio352284/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio352284_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra(
                "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio352284_track_files);

        expandIntent.putExtra(
                "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio352284_track_titles);

        expandIntent.putExtra(
                "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio352284_track_descriptions);

        expandIntent.putExtra(
                "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio352284_track_types);

        expandIntent.putExtra(
                "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
                "Audio352284_playlist.json");

        expandIntent.putExtra(
                "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        // Indicate that we're loading data.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the saved row. With both a service and a playlist it consumes any auto-play request,
     * playing only when the service is stopped, or paused on another list, so a paused session of
     * this list is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio352284));
        } else {
            TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();

            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingSameList)) {
                    playTrackAt(autoPlayTrack);
                }

                // The explicit index is dropped whether or not it was played, so it is never
                // retried.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Nothing pending: returning here also skips clearing autoPlayPending, which
                    // is already false.
                    return;
                }

                boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingSameList)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Application-wide file keyed by the audio activity name; shuffle and repeat modes live here,
     * while list position uses the per-activity getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first; the playlist, then the service, then OFF are used only
     * when loadRepeatMode yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException for a string
     * that is not a constant name, so only values written by mode.name() in setRepeatMode belong
     * under "REPEAT_MODE".
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same rule as loadRepeatMode: defaults to SEQUENTIAL, and the stored string must be a
     * ShuffleMode constant name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state and current index, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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

        setCurrentTime("0:00");
    }

    /**
     * True when the service holds a playlist that isSameAs ours; it does not look at the playback
     * state, so a paused or stopped session of this list also counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Runtime write-settings permission exists from API 23; earlier versions grant it at install,
     * hence true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * True when any phone radio is reported, or when the telephony service is unavailable.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((tm == null) ||
                (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void startStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present it expands its action view and the flag ends false; without it
     * the flag is set so onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean result = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            result = true;
        }

        refreshAnimating = result;
    }

    /**
     * Collapses the refresh action if present and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Rebuilds the player bar. While the service holds our list it enables the seek bar, sets max
     * to the duration, shows position and times, reloads the title when needed, restarts the
     * one-second updater if playing, and attaches a seek listener. Otherwise it resets everything
     * to idle with the no_track title and redraws the rows so no track looks active.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is reloaded only when no view is cached, no title was set, or the
                    // no_track text is shown, so an error message or a title already on screen is
                    // kept.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String currentTimeString;

                    // -1 means the service has no position yet, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }

                    setCurrentTime(currentTimeString);

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ?
                            TimeFormatter.format(duration) :
                            "0:00");

                    // Posts the updater only while playing; it keeps rescheduling itself from then
                    // on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar bar,
                                                                int progress,
                                                                boolean fromUser) {
                                // Only user drags seek, and only while the service holds our list;
                                // otherwise the time label follows the thumb without moving
                                // playback.
                                if (fromUser && (audioService != null)) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(formatTime(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopStatusBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places the current list in the manager's shared slot before starting it, since the SAVE
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.action.SAVE",
                null, this, Audio352284_PlaylistManager.class);

        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
                "Audio352284_playlist.json");

        Audio352284_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Uses the saved preferences first, as getShuffleMode and getRepeatMode do.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops blinking and leaves the label visible; if the label view has not been looked up yet,
     * the blinker is left untouched.
     */
    private void stopStatusBlink() {
        if ((statusBlinker != null) && (currentTimeView != null)) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action in the menu group id and the row index in the item id, which
     * onContextItemSelected decodes. Track info (group 6) is offered only when the row has an
     * item, and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && isCellularPhone()) {
                menu.add(1, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio352284_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened with code 50. The resultCode is not
     * consulted; the permission is checked again, and if granted a pending flow continues to the
     * storage step, otherwise the pending code and row are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    saveTrackWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player bar clicks. Play gives the service our list and current index (0 without a list) with
     * player type 0. Pause and stop go to the service as intents. Previous and next drive the
     * service when it holds our list; otherwise they only move our list's cursor and redraw the
     * rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Our list replaces whatever the service was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);

                    playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The next mode depends on the stored preference, not on the playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context-menu actions; the item id is the row index and -1 goes to the superclass. Groups 1
     * to 3 check write-settings first, then continue to the storage step or the settings screen.
     * Group 4 shares a label, groups 11 to 13 and 19 manage the cache, 14 and 15 play, 16 and 17
     * pause or stop the current track, 18 rewinds it, and group 6 opens the track-info progress
     * dialog.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            int groupId = item.getGroupId();

            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Use as ringtone
                        if (showRingtoneOption) {
                            if (canWriteSettings()) {
                                saveTrackWithPermission(1, itemIndex);
                            } else {
                                requestWriteSettingsPermission(1, itemIndex);
                            }
                        }
                        break;

                    case 2:
                        // Use as notification sound
                        if (showNotificationOption) {
                            if (canWriteSettings()) {
                                saveTrackWithPermission(2, itemIndex);
                            } else {
                                requestWriteSettingsPermission(2, itemIndex);
                            }
                        }
                        break;

                    case 3:
                        // Use as alarm sound
                        if (showAlarmOption) {
                            if (canWriteSettings()) {
                                saveTrackWithPermission(3, itemIndex);
                            } else {
                                requestWriteSettingsPermission(3, itemIndex);
                            }
                        }
                        break;

                    case 4:
                        // Share item
                        if (showShareOption) {
                            Intent shareIntent = null;

                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(itemIndex);

                                if (selectedItem != null) {
                                    String label = formatTrackLabel(selectedItem);
                                    // Falls back to the app label when the item label is empty.
                                    if (label.length() == 0) {
                                        label = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;

                    case 11:   // download to cache and then play
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(itemIndex);

                            // Only downloadable items that are not live streams can be cached.
                            if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                                // Two play intents for different rows differ only in extras, which
                                // PendingIntent matching ignores, so a fresh request code keeps
                                // each row's pending play separate; the load intent gets its own
                                // code too.
                                int requestCode = RequestCodes.next();
                                Playlist servicePlaylist = playlist;
                                String trackTitle = cacheItem.title;

                                Intent playIntent = new Intent(
                                        "com.zensator.mcbruninho.vocemeconquistou.audio.action.PLAY",
                                        null, this, AudioService.class);

                                playIntent.putExtra(
                                        "com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX",
                                        itemIndex);

                                playIntent.putExtra(
                                        "com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE",
                                        0);

                                if (servicePlaylist != null) {
                                    playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_ID",
                                            servicePlaylist.id);
                                }

                                playIntent.putExtra(
                                        "com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio352284_PlaylistManager.getKeyPrefix());

                                if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                    playIntent.putExtra(
                                            "com.zensator.mcbruninho.vocemeconquistou.extra.TITLE",
                                            trackTitle);
                                }

                                Intent loadIntent = Audio352284_PlaylistManager.createLoadIntent(this,
                                        "Audio352284_playlist.json");

                                // The load intent travels inside the play intent as a
                                // PendingIntent.
                                playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent actionIntent = PendingIntent.getService(
                                        this, requestCode, playIntent, 0);

                                if (actionIntent != null) {
                                    // The play PendingIntent is handed to the cache download,
                                    // directly when bound or through a DOWNLOAD intent with
                                    // AUTOPLAY set, to be fired after the download.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(cacheItem.uri,
                                                false, true, actionIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI",
                                                cacheItem.uri);

                                        downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY",
                                                true);

                                        downloadIntent.putExtra(
                                                "com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY_INTENT",
                                                actionIntent);

                                        startService(downloadIntent);
                                    }

                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                    // The error toast below is reached only when no PendingIntent
                                    // could be created.
                                    break;
                                }

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                    case 12:   // download to cache
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(itemIndex);

                            if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                                // Unbound cache service: the download is requested by intent with
                                // AUTOPLAY false.
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent(
                                            "com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI",
                                            cacheItem.uri);

                                    downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY",
                                            false);

                                    startService(downloadIntent);
                                    break;
                                }

                                audioCacheService.download(cacheItem.uri);
                            }
                        }
                        break;

                    case 13:   // cancel the download
                        // Cancelling needs the bound service; otherwise nothing happens.
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem cacheItem = playlist.getItem(itemIndex);

                            if (cacheItem != null) {
                                audioCacheService.cancelDownload(cacheItem.uri);
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        playTrackAt(itemIndex);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;

                    case 16:
                        // Pause and stop apply only when the service holds our list and this row
                        // is its current track, so a menu on another row cannot pause unrelated
                        // playback.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;

                            // Rewinds the current track by seeking to 0 and zeroes its stored
                            // progress in the cache; for other rows only the stored progress is
                            // reset, which needs the bound cache service.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                changed = true;
                            }

                            // Rows are redrawn only when some progress was actually changed.
                            if (changed) {
                                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                                if (listAdapter != null) {
                                    listAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:   // delete from cache
                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(itemIndex);

                            if (cacheItem != null) {
                                // Unbound cache service: the delete is requested by intent
                                // instead.
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent(
                                            "com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    deleteIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI",
                                            cacheItem.uri);

                                    startService(deleteIntent);
                                    break;
                                }

                                audioCacheService.deleteCachedFile(cacheItem.uri);
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Show track info
                AudioItem selectedItem = playlist.getItem(itemIndex);

                if (selectedItem != null) {
                    // pendingTrack is set before showDialog because onPrepareDialog reads it to
                    // choose the lookup.
                    pendingTrack = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the player controls and list, restores track-info and menu state from a saved
     * bundle, reads the auto-play request only on a fresh start, and then obtains the playlist: a
     * saved file for expandable sources, a synchronously built list for preset ones, or nothing
     * when the manager is already busy, since its broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio352284_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID (-1) the inflated layout keeps the id it declares instead of taking a new
            // one.
            viewStub.setInflatedId(-1);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setOnClickListener(this);
        }

        ImageButton repeatImage = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the RecyclerView's own size, which lets it skip relayouts.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean restoringTrackInfo;

        // Restored data
        if (saved != null) {
            // restoringTrackInfo is true when the info dialog was showing or a lookup was pending;
            // it forces the playlist load to accept only a fresh file (max age 0).
            restoringTrackInfo = saved.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = saved.getString("LastBad7Html");

            pendingTrack = saved.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = saved.getString("TrackInfoTitle");
            trackInfoAlbum = saved.getString("TrackInfoAlbum");
            trackInfoArtist = saved.getString("TrackInfoArtist");
            trackInfoYear = saved.getString("TrackInfoYear");
            trackInfoShoutcast = saved.getString("TrackInfoShoutcast");
            trackInfoDescription = saved.getString("TrackInfoDescription");
            trackInfoScrollY = saved.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before any service connection.
            statusText = saved.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = saved.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = saved.getBoolean("NeedRefreshAction");
            playlistExpandable = saved.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        // Only a fresh start reads the auto-play extra, so recreation does not replay the track.
        if (intent != null && saved == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is neither loading nor expanding, an expandable source is loaded from its saved file
        // (cached for up to a day, or with age 0 when track info is being restored). A preset list
        // is instead built synchronously from the resources.
        if (!Audio352284_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio352284_track_types,
                            R.array.Audio352284_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // We've got a preset playlist, so show it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio352284/playlist_1";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio352284_track_files,
                        R.array.Audio352284_track_titles,
                        R.array.Audio352284_track_descriptions,
                        R.array.Audio352284_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start works the flags out again, while a
            // recreated activity keeps the flags restored from its bundle.
            if (saved == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio352284_track_types,
                                R.array.Audio352284_track_files);
            }

            // An expansion already in progress keeps the refresh animation running across
            // recreation.
            if (Audio352284_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog clears showingTrackInfo on OK or cancel. The
     * progress dialog's cancel, when a task is running, cancels it, clears the pending item and
     * removes the dialog so it is rebuilt fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface di, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Shows share as an action with its icon, or removes it. The refresh item is kept only when
     * needRefreshAction is set, and a deferred animation request is honoured now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu. The shuffle items report false, so the superclass also receives them; the
     * repeat items are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The position is saved first because the expanded list arrives through
                // refreshList, which scrolls back to the saved row.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.share: {
                String shareText = "";

                // The service's now-playing text is used, with the uri appended for remote items,
                // when the service has a track; otherwise our list's current item is formatted;
                // with neither, the app label is shared.
                if ((audioService != null) && audioService.hasTrack()) {
                    String currentTrackTitle = audioService.getNowPlayingText();

                    if ((currentTrackTitle != null) &&
                            (currentTrackTitle.length() > 0) &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackLabel(playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId))
                        : shareText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                processed = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;

            default:
                processed = false;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause so refreshList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when the framework restores it after
     * recreation, which is how a saved pendingTrack restarts its lookup. For the info dialog, each
     * section (artist, album, year, shoutcast, description) shows its heading, divider and text
     * only when its field is non-empty and is GONE otherwise. For the progress dialog it starts
     * the lookup that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posting waits for layout, so the saved offset is applied to measured
                            // content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use the remote stats task unless their uri equals lastBadHtml, which
            // shows empty stats at once; bundled assets use AssetInfoTask on an opened descriptor;
            // everything else uses FileMetadataTask with the uri. Without a pending item a failure
            // runnable is posted.
            AudioItem currentPending = pendingTrack;

            if (currentPending != null) {
                if (currentPending.type.isLiveStream()) {
                    if (isNewHtml(currentPending.uri)) {
                        pendingTrack = currentPending;
                        Audio352284TrackInfoStatsListener listener = new Audio352284TrackInfoStatsListener(this, currentPending);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{currentPending.uri});
                        return;
                    }

                    showTrackInfo(currentPending, ListenerStats.empty());
                    return;
                }

                pendingTrack = currentPending;
                Audio352284TrackInfoTagsCallback listener = new Audio352284TrackInfoTagsCallback(this, currentPending);

                if (currentPending.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String path = currentPending.uri;
                        String assetsDir = playlist.folder;
                        // The playlist folder prefixes the asset path: folder "tracks" and uri
                        // "a.mp3" give "tracks/a.mp3", while a null or empty folder leaves
                        // "a.mp3".
                        String assetPath = (assetsDir != null) && !"".equals(assetsDir) ? assetsDir + "/" + path : path;
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, for example when it is missing or stored compressed; the
                        // plain info for the item is then posted instead.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Audio352284TrackInfoPlain(this, currentPending));
                        }
                        return;
                    }
                }

                FileMetadataTask task = new FileMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{currentPending.uri});
                return;
            }

            if (mainHandler != null) {
                mainHandler.post(new Audio352284TrackInfoFailure(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                final int sequentialId = R.id.shuffle_mode_off;
                final int shuffleId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        sequentialId : shuffleId;

                item = submenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                final int offId = R.id.repeat_mode_off;
                final int oneId = R.id.repeat_mode_single;
                final int allId = R.id.repeat_mode_all;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = offId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = oneId;
                        break;

                    case ALL_TRACKS:
                        checkedId = allId;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the set-as-sound requests; the sound is applied only when the first result
     * is granted, using the stored row. The pending code and row are cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable lists, an EXPANDED status expands again and a SAVED status reloads the file
     * with a one-day age limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio352284_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and menu state that onCreate reads back under the same keys. The
     * pending item is written only when present, and the scroll offset only while the info dialog
     * is showing, taken live from its scroll view; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service with a START intent unless a binding exists
     * or is in progress, binds the cache service, and registers the three local receivers, each
     * only if not already registered. updatePlayerUi runs before the bindings complete, so the bar
     * shows the idle state until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent(
                    "com.zensator.mcbruninho.vocemeconquistou.audio.action.START",
                    null, this,
                    AudioService.class);

            startIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.broadcast.STATE_CHANGED");

            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.POSITION_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.TRACK_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written out before the activity stops, unless the manager is
        // already saving or expanding it.
        if (playlistExpandable &&
                !Audio352284_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before unbinding, and its loop stops at the next isCancelled
        // check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is reset with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the accent colour goes to
     * applyThemeColors, where -1 again means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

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
     * Handles the manager's results. LOADED adopts the list with the current modes, syncs the
     * service, refreshes the rows and icons, saves, rebuilds the player bar and resumes blinking
     * for a paused session. NOT_LOADED falls back to expanding from resources. EXPANDED adopts the
     * list the same way without saving and stops the animation. ERROR stops the animation for an
     * ERROR_EXPANDING status, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the field is replaced: the service gets the new list only if it
                // is bound and holds no list or one equal to our previous list.
                if ((audioService == null) ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                // Modes are read before the swap, so any fallback uses the previous list's values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio352284_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist receives the same object now stored in playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isPlayerUiRefreshEnabled();
                    updatePlayerUi();
                    isDebugEnabled();

                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                    }

                    isAutoResumeEnabled();
                }
                return;
            }

            if ("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if ((audioService == null) ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio352284_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isAutoResumeEnabled();
                }

                stopRefreshAnimation();
                return;
            }

            if (!"com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.zensator.mcbruninho.vocemeconquistou.Audio352284.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
            isAutoResumeEnabled();
        }
    }

    /**
     * Ignores every broadcast unless the service holds our playlist, so playback of another list
     * never changes this screen. STATE_CHANGED updates buttons, blinking and progress per state,
     * then redraws the rows and restarts a cache sync. POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.STATE");
                intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else, including null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopStatusBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();

                        // Stopping clears a real title but leaves the no_track text in place.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isPlayerUiRefreshEnabled();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // A state change alters which row is playing, so the cache states are reconciled
                // again.
                startCacheSync();
                return;
            }

            if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.zensator.mcbruninho.vocemeconquistou.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }

                isDebugEnabled();
                return;
            }

            if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();

                String nowPlaying = intent.getStringExtra(
                        "com.zensator.mcbruninho.vocemeconquistou.extra.NOW_PLAYING_TEXT");

                // While stopped with a real title already shown, new text blanks the title
                // instead; missing text shows no_track.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
                return;
            }

            if (!"com.zensator.mcbruninho.vocemeconquistou.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zensator.mcbruninho.vocemeconquistou.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.zensator.mcbruninho.vocemeconquistou.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every item of the playlist on a worker thread and returns
     * whether any entry changed; onPostExecute then redraws the rows. With an audio service it
     * also starts queued downloads on Wi-Fi, marks stale PLAYING or STREAMING entries STOPPED, and
     * records the playing item's state. Without one it only fixes the cached flags against the
     * files on disk.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; all reads of playlist and the services go through
         * it.
         */
        Audio352284 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Wi-Fi is checked once per pass.
                boolean onWifi = NetworkUtils.isWifi();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands in as the comparison
                    // item for every row.
                    AudioItem nowPlaying = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // The loop stops early once the task is cancelled.
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // An entry marked cached is downgraded when its file is gone. A
                                // DOWNLOADED entry that is not yet marked
                                // cached is promoted if the file exists and reset to NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start only on Wi-Fi and only for downloadable
                                // items that are not live streams.
                                if (onWifi && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isNowPlaying)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing item's entry becomes STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state the row is skipped and
                            // its entry left as is.
                            if (playingPlaylist && isNowPlaying) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service: only the cached flag and DOWNLOADED entries are checked
                    // against the files.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;

            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changedResult && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
