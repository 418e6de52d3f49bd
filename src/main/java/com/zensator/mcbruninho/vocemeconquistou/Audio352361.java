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
 * Acts as its own click listener for the control-bar buttons and as the track adapter's listener,
 * so row taps arrive in onTrackSelected and row long-presses in onCreateContextMenu.
 */
public class Audio352361 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.ContextMenuListener {
    /**
     * Context-menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the row position; this class's onCreateContextMenu adds only the ringtone,
     * notification, alarm, share and track-info groups.
     */
    private static final int CM_RINGTONE = 1;

    /**
     * Static, so all instances share one navigator; isParentReachable asks it about the "material"
     * target.
     */
    private static AndromoActivity.ActivityNavigator navigator = new AndromoActivity.ActivityNavigator();

    private static boolean sEnabled = true;

    private static final int CM_NOTIFICATION = 2;
    private static final int CM_ALARM = 3;
    private static final int CM_SHARE = 4;
    private static final int CM_SHOW_TRACK_INFO = 6;
    private static final int CM_DOWNLOAD_TRACK = 11;
    private static final int CM_DOWNLOAD_STREAM = 12;
    private static final int CM_CANCEL_DOWNLOAD = 13;
    private static final int CM_PLAY_TRACK = 14;
    private static final int CM_PLAY_STREAM = 15;
    private static final int CM_PAUSE_TRACK = 16;
    private static final int CM_STOP_TRACK = 17;
    private static final int CM_REPLAY_TRACK = 18;
    private static final int CM_DELETE_CACHE = 19;

    /**
     * Request codes passed to ActivityCompat.requestPermissions for WRITE_EXTERNAL_STORAGE and
     * stored in pendingRequestCode; 1, 2 and 3 are mapped to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM in setSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_FILE_SAVE_1 = 1;
    private static final int PERMISSIONS_REQUEST_FILE_SAVE_2 = 2;
    private static final int PERMISSIONS_REQUEST_FILE_SAVE_3 = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when a result comes back under this code.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Managed-dialog ids. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start the
     * metadata fetch, and the fetch result leads to DIALOG_TRACK_INFO through showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Resolved once in onCreate through AppInfo.getLabelId, then used to name the app in the
     * fallback share text.
     */
    int appId = -1;
    /**
     * A sound request waiting on a permission step; -1 in either field means none. Every outcome
     * (grant, denial, cancel, back) resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean blinkVisible = false;

    private int toolbarColor;
    /**
     * 0xDF000000 | 0x00FFFFFF gives 0xDFFFFFFF, white at alpha 0xDF (223 of 255). It stays the
     * default tint until applyColors resolves a theme colour; active controls use selectedColor,
     * inactive shuffle and repeat icons use iconColor.
     */
    private int selectedColor = 0xDF000000 | 0x00FFFFFF;
    private int iconColor = 0xDF000000 | 0x00FFFFFF;

    /**
     * Set in the ServiceConnection callbacks from the binder's serviceRef; both stay null until
     * binding completes, so code that can run before the first connection checks them.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * bindRequested stops onStart from issuing a second bind while the first is still in flight;
     * onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * A non-null receiver field means it is registered: onStart registers only when the field is
     * null, and onStop unregisters and nulls it, keeping the two calls paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Feature switches read by both onCreateContextMenu, which decides whether to add the entries,
     * and onContextItemSelected, which checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Created with the activity on the main thread; metadata results and fallback runnables are
     * posted through it so the dialog changes happen on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start; whichever
     * comes first, the player connection or refreshList, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Player binding. On connect it refreshes the controls, restarts the time blink if our
     * playlist is paused, then reconciles playlists: it gives the service ours when the service
     * has none, or adopts the service's object when both describe the same list, and finally runs
     * any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;

            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            // Called before the playlist reconciliation below, so the controls first reflect
            // whatever the service was already doing.
            updateControls();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    // Blink the time while the current track is paused.
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Reconciling needs both a local playlist and a bound service; if the playlist arrives
            // later, the PlaylistManagerReceiver handlers do the same job.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist yet. Use ours.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Share the service's instance of the same playlist.
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        // After this the activity, the service and (below) the adapter all hold
                        // one Playlist object, so an index change made by any of them is seen by
                        // the others.
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the intent takes priority over the generic pending flag;
                // both flags are cleared once used so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn after binding because getShuffleMode and getRepeatMode may
            // fall back to the service when no saved or local value is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache binding. On connect it selects the shared cache file, merges the per-screen file into
     * it, and only then starts the cache update task, which needs cacheService to be set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;

            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio352361_cache.dat");
            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheListener is dropped with the binding.
            cacheBound = false;
            cacheListener = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Screen flags. needRefresh keeps the refresh menu item; progressPending records that the
     * refresh spinner was requested before the menu existed. These two and playlistExpandable are
     * saved in onSaveInstanceState and restored in onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean needRefresh;
    private boolean progressPending;
    private boolean retainingConfig;
    private CacheUpdateTask cacheUpdateTask;

    private MenuItem refreshItem;

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount yields a different state string and so returns
     * false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Contents of the track-info dialog, filled by showTrackInfo and the metadata listeners.
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides the
     * row for any value that is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState while the dialog shows
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int infoScrollY;

    private Playlist currentPlaylist;

    private TextView trackTitleView;
    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle, including the no_track placeholder; several handlers
     * compare it to that placeholder before replacing the title.
     */
    private String statusText;

    /**
     * showingTrackInfo is true while the result dialog is up. trackInfoItem is non-null while a
     * fetch is wanted or running, and is saved as a Parcelable so onCreate can resume the fetch.
     */
    boolean showingTrackInfo = false;
    AudioItem trackInfoItem;
    MetadataLoadTask metadataTask;
    /**
     * Compared with a live stream's URI in isDifferentHtml; when the two are equal,
     * onPrepareDialog skips the remote fetch and shows the info with empty listener stats.
     */
    volatile String lastHtml;

    private CacheConnectionState cacheListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Every Play press hands this screen's playlist to the service, so Play
                    // switches the service over even if it was playing another list. TRACK_INDEX
                    // is our current index, or 0 when there is no playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on our playlist, the previous-track action goes to the
                // service. Otherwise only the local cursor moves and the list redraws its
                // highlight; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (currentPlaylist != null) {
                    // Same split as previous: service action when it is on our list, else a local
                    // MANUAL advance plus a list redraw.
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is a two-state toggle; the toast string reports the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();

        // NO_POSITION is -1; such items are not ours and go straight to super.
        if (position != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case CM_RINGTONE:
                case CM_NOTIFICATION:
                case CM_ALARM:
                case CM_SHARE:
                case CM_SHOW_TRACK_INFO:
                case CM_DOWNLOAD_TRACK:
                case CM_DOWNLOAD_STREAM:
                case CM_CANCEL_DOWNLOAD:
                case CM_DELETE_CACHE:
                case CM_PLAY_TRACK:
                case CM_PLAY_STREAM:
                case CM_REPLAY_TRACK:
                case CM_PAUSE_TRACK:
                case CM_STOP_TRACK:
                    switch (groupId) {
                        case CM_RINGTONE:
                            if (ringtoneEnabled) {
                                // With write-settings access, go straight to the
                                // storage-permission stage; otherwise route through the system
                                // settings screen first. Both paths record request code 1 and the
                                // row position.
                                if (canWriteSettings()) {
                                    setSoundWithPermission(PERMISSIONS_REQUEST_FILE_SAVE_1, position);
                                } else {
                                    requestWriteSettings(PERMISSIONS_REQUEST_FILE_SAVE_1, position);
                                }
                            }

                            break;

                        case CM_NOTIFICATION:
                            if (notificationEnabled) {
                                // Same two-stage route as the ringtone case, under request code 2.
                                if (canWriteSettings()) {
                                    setSoundWithPermission(PERMISSIONS_REQUEST_FILE_SAVE_2, position);
                                } else {
                                    requestWriteSettings(PERMISSIONS_REQUEST_FILE_SAVE_2, position);
                                }
                            }

                            break;

                        case CM_ALARM:
                            if (alarmEnabled) {
                                // Same two-stage route again, under request code 3.
                                if (canWriteSettings()) {
                                    setSoundWithPermission(PERMISSIONS_REQUEST_FILE_SAVE_3, position);
                                } else {
                                    requestWriteSettings(PERMISSIONS_REQUEST_FILE_SAVE_3, position);
                                }
                            }

                            break;

                        case CM_SHARE:
                            if (shareEnabled) {
                                Intent intent = null;

                                if (currentPlaylist != null) {
                                    AudioItem audioItem = currentPlaylist.getItem(position);

                                    if (audioItem != null) {
                                        // Share text is the item's description, falling back to a
                                        // "listening to" line built from the app's label.
                                        String shareText = describeItem(audioItem);

                                        if (shareText.length() == 0) {
                                            shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appId));
                                        }

                                        intent = new Intent(Intent.ACTION_SEND);

                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                        case CM_SHOW_TRACK_INFO:
                            if (currentPlaylist != null) {
                                AudioItem audioItem = currentPlaylist.getItem(position);

                                if (audioItem != null) {
                                    // onPrepareDialog reads trackInfoItem when the progress dialog
                                    // is shown, so it must be set before showDialog.
                                    trackInfoItem = audioItem;

                                    showDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }

                            break;

                        case CM_DOWNLOAD_TRACK:
                            if (currentPlaylist != null) {
                                AudioItem audioItem = currentPlaylist.getItem(position);

                                // Only downloadable, non-live items. A PLAY intent for this row
                                // and playlist is wrapped in a PendingIntent and handed to the
                                // cache service as the auto-play callback, with a second
                                // PendingIntent for the manager's load of the saved playlist JSON
                                // passed along as PLAYLIST_LOAD_INTENT.
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    int requestCode = RequestCodes.next();
                                    Playlist playlist = currentPlaylist;
                                    String trackTitle = audioItem.title;
                                    Intent playIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.audio.action.PLAY", null, this, AudioService.class);

                                    playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);

                                    if (playlist != null) {
                                        playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_ID", playlist.id);
                                    }

                                    playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_MANAGER_PREFIX", Audio352361_PlaylistManager.getActionPrefix());

                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TITLE", trackTitle);
                                    }

                                    Intent loadIntent = Audio352361_PlaylistManager.createLoadIntent(this, "Audio352361_playlist.json");

                                    // Each PendingIntent gets its own RequestCodes.next() value
                                    // because PendingIntents that differ only in extras are
                                    // treated as equal; with flags 0 an existing match would be
                                    // returned with its old extras.
                                    playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                    PendingIntent callback = PendingIntent.getService(this, requestCode, playIntent, 0);

                                    if (callback != null) {
                                        // A bound cache service is called directly; otherwise a
                                        // DOWNLOAD intent starts the service with the same URI,
                                        // auto-play flag and callback.
                                        if (cacheService != null) {
                                            cacheService.downloadFile(audioItem.uri, false, true, callback);
                                        } else {
                                            Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY", true);
                                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY_INTENT", callback);
                                            startService(intent);
                                        }

                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            break;

                        case CM_DOWNLOAD_STREAM:
                            if (currentPlaylist != null) {
                                AudioItem audioItem = currentPlaylist.getItem(position);

                                if (audioItem != null) {
                                    // Plain download with no auto-play callback, under the same
                                    // downloadable and non-live checks.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri);
                                        } else {
                                            Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY", false);
                                            startService(intent);
                                        }
                                    }
                                }
                            }

                            break;

                        case CM_CANCEL_DOWNLOAD:
                            // Cancelling needs a bound cache service; unlike download and delete,
                            // there is no intent to fall back on.
                            if (currentPlaylist != null && cacheService != null) {
                                AudioItem audioItem = currentPlaylist.getItem(position);

                                if (audioItem != null) {
                                    cacheService.cancelDownload(audioItem.uri);
                                }
                            }

                            break;

                        case CM_DELETE_CACHE:
                            if (currentPlaylist != null) {
                                AudioItem audioItem = currentPlaylist.getItem(position);

                                if (audioItem != null) {
                                    // Direct call when bound, otherwise a DELETE intent carrying
                                    // the item URI.
                                    if (cacheService != null) {
                                        cacheService.deleteCachedFile(audioItem.uri);
                                    } else {
                                        Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    }
                                }
                            }

                            break;

                        case CM_PLAY_TRACK:
                        case CM_PLAY_STREAM:
                            // Both play entries go through playTrack, which does not distinguish a
                            // local track from a stream.
                            playTrack(position);
                            getEventName();
                            getActivityTitleForAnalytics();

                            break;

                        case CM_REPLAY_TRACK:
                            // If this row is the service's current track in our playlist, playback
                            // seeks to 0 and the stored progress is reset; otherwise only the
                            // cache service's stored progress is reset, which needs it bound. The
                            // list redraws only when one of these ran.
                            if (audioService != null && currentPlaylist != null) {
                                boolean changed = false;

                                if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);

                                    if (cacheService != null) {
                                        cacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                                    }

                                    changed = true;
                                } else if (cacheService != null) {
                                    cacheService.setItemProgress(currentPlaylist.getUri(position), 0);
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

                        case CM_PAUSE_TRACK:
                            // Pause and stop apply only to the row the service is currently on in
                            // our playlist; for any other row the item does nothing.
                            if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                                startService(intent);
                            }

                            break;

                        case CM_STOP_TRACK:
                            if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                                startService(intent);
                            }

                            break;

                    }

                    break;

                default:
                    // Not ours: let Android handle it.
                    handled = false;

                    break;

            }
        } else {
            handled = false;
        }

        // Unhandled items, including NO_POSITION ones, go to the superclass.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio352361_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout; onToolbarSwatchReady
            // later looks up R.id.music_controls as a LinearLayout.
            stub.setInflatedId(ViewStub.NO_ID);

            View controls = stub.inflate();

            if (controls == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that content changes do not resize the RecyclerView, so item updates need not
        // trigger a full relayout of it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getLabelId(this);
        }

        boolean fetchingTrackInfo = false;

        // Restores the dialog and refresh state that onSaveInstanceState wrote under the same
        // keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A restored item means a metadata fetch was under way, which below forces a playlist
            // load with maximum age 0.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                fetchingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Read only on a fresh start, so a rotation does not trigger auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, nothing new is started; its broadcast
        // will deliver the playlist. A fresh start recomputes the expandable flag, and the spinner
        // is shown while an expansion runs.
        boolean loadingOrExpanding = Audio352361_PlaylistManager.isLoadingOrExpanding(this);

        if (!loadingOrExpanding) {
            Playlist playlist;

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio352361_track_types, R.array.Audio352361_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                long maxAge;

                // maxAge is 0 while track info is shown or being fetched, otherwise 86400000 ms,
                // which is 24 × 60 × 60 × 1000, one day. It is sent as MAX_AGE_MILLISECS with the
                // manager's LOAD action.
                if (showingTrackInfo || fetchingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }

                loadPlaylist(maxAge);
            } else {
                // Non-expandable: the playlist is built here from four parallel resource arrays
                // (files, titles, descriptions, types) under a fixed key, with the current shuffle
                // and repeat modes, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio352361/playlist_11";
                expander = expander.withResources(this, R.array.Audio352361_track_files, R.array.Audio352361_track_titles, R.array.Audio352361_track_descriptions, R.array.Audio352361_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();

                currentPlaylist = playlist;

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio352361_track_types, R.array.Audio352361_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio352361_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors take the text colour from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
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
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress shown while metadata loads. Cancelling it stops the task
                // and calls removeDialog, so the next showDialog builds a fresh dialog through
                // onCreateDialog.
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;

                break;

            case R.id.share: {
                String shareText = "";

                // The service's now-playing text is used unless it is empty or the no_track
                // placeholder; without a service track, the local current item is described when
                // the index is not -1.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        shareText = describeItem(currentPlaylist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;

                break;
            }

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.shuffle_mode_off:
                // The two shuffle items leave handled false, so the superclass also receives them
                // after the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && infoView != null) {
                    TextView text;

                    text = (TextView) infoView.findViewById(R.id.title_text);

                    if (text != null) {
                        text.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);

                    text = (TextView) infoView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);

                    text = (TextView) infoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);

                    text = (TextView) infoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);

                    text = (TextView) infoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);

                    text = (TextView) infoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted rather than applied directly so it runs after
                            // the dialog content has been measured; infoScrollY is 0 for fresh
                            // info and the saved offset after recreation.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    // Live streams use a remote stats task, unless the URI equals lastHtml; then
                    // the dialog is shown at once with empty stats.
                    if (item.type.isLiveStream()) {
                        if (isDifferentHtml(item.uri)) {
                            trackInfoItem = item;

                            Audio352361TrackInfoStatsListener listener = new Audio352361TrackInfoStatsListener(this, item);
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);

                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        Audio352361TrackInfoTagsCallback listener = new Audio352361TrackInfoTagsCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);

                            metadataTask = task;

                            try {
                                String fileName = item.uri;
                                // An asset path is prefixed with the playlist folder when one is
                                // set: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String folder = currentPlaylist.folder;

                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);

                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // If the asset cannot be opened, fetch state is cleared and a
                                // runnable is posted that shows the item's plain information.
                                e.printStackTrace();

                                metadataTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio352361TrackInfoPlain(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets are read by a file metadata
                            // task from their URI.
                            FileMetadataTask task = new FileMetadataTask(listener);

                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to describe, a failure runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio352361TrackInfoFailure(this));
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                modeItem = subMenu.findItem(itemId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;

                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;

                        break;

                    default:
                        itemId = R.id.repeat_mode_off;

                        break;
                }

                modeItem = subMenu.findItem(itemId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_FILE_SAVE_1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSIONS_REQUEST_FILE_SAVE_2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSIONS_REQUEST_FILE_SAVE_3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        boolean fetchingPlaylist = playlistExpandable;

        if (fetchingPlaylist) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio352361_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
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
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo  && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before any connection completes, so with no service yet the controls fall into the
        // no-track reset branch.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio352361_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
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

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio352361_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Evaluates to "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE does. It gates the ringtone entry and the ringtone step in setAsSound.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with the player's state, returning whether any record changed so
     * onPostExecute can redraw the list. The activity field must be set before execute, as
     * startCacheUpdate does.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio352361 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist playlist = activity.currentPlaylist;
            boolean listChanged = false;

            if (playlist != null && activity.cacheService != null) {
                // Wi-Fi is sampled once per pass; queued items start downloading only when it is
                // true.
                boolean wifi = NetworkUtils.isWifi();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is not on our playlist, current is AudioItem.empty(), the
                    // value each item is compared against with isSameAs.
                    AudioItem current = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.currentPlaylist.size();

                    // The cancelled check in the loop condition lets onStop or a newer update end
                    // the pass between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    // A kept entry loses its keep flag when its file is gone.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry whose file is present becomes kept. Otherwise it drops back to NONE.
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    listChanged = true;
                                }

                                // state comes from the cacheItem fetched before the flag and
                                // status updates above.
                                CacheItem.CacheState state = cacheItem.state;

                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // If the current track is active, reflect its status on cache service.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Neither playing nor paused, for example preparing or
                                    // stopped: no status is written and listChanged is left as it
                                    // is.
                                    continue;
                                }

                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks apply: cached entries with a file are
                    // skipped, cached entries without one lose the flag, downloaded entries are
                    // flagged or reset to NONE, other states are skipped, and any change marks the
                    // list.
                    int size = activity.currentPlaylist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return listChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not redraw; result is the Boolean returned by doInBackground.
            if (!isCancelled() && ((Boolean)result).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            LinearLayout controls;

            toolbarColor = swatchColor;

            controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    /**
     * Sets selectedColor from textColor, or from the toolbar theme's primary text colour when
     * textColor is -1, and iconColor from the theme's secondary text colour with selectedColor
     * passed in. Without a toolbar theme, iconColor equals selectedColor. Play, pause, prev, next
     * and the text views get selectedColor; the shuffle and repeat icons get iconColor.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                selectedColor = textColor;
            }
        } else {
            selectedColor = textColor;
        }

        iconColor = selectedColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), selectedColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(selectedColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);

        if (current != null) {
            current.setTextColor(selectedColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);

        if (total != null) {
            total.setTextColor(selectedColor);
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity-private getPreferences file that stores the list scroll.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Fallback order is saved mode, then the local playlist, then the service, then SEQUENTIAL.
     * Because getSavedShuffleMode defaults to SEQUENTIAL's name, the later fallbacks apply only
     * when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Sets the mode on the local playlist, shuffling it for SHUFFLE, and on the service's
     * playlist, shuffling that one only when hasSameOrder says it differs from the local order. It
     * then redraws the indicator, persists with a synchronous commit and toasts; the menu handlers
     * pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        Playlist playlist;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        playlist = audioService != null ? audioService.getPlaylist() : null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = currentPlaylist != null ? playlist.hasSameOrder(currentPlaylist) : false;

                if (!shuffled) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * SHUFFLE only retints the current drawable with selectedColor; any other mode restores the
     * shuffle drawable tinted with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffle.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Missing key defaults to OFF; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than through its
     * playlist. The mode is persisted under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted
     * selectedColor; any other mode shows the repeat icon tinted iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Each run flips the elapsed-time label between visible and invisible; stopBlink stops the
     * blinker and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time, then reposts itself after 1000 ms only while the
     * service is playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seek = seekBar;

                if (seek != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar on each call. When the service is on our playlist it enables seeking,
     * sets max to the duration, shows the times and starts the progress loop if playing; otherwise
     * it resets everything to the no-track state and redraws the list.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no status exists or the
                    // status is the placeholder, so an error message or a restored status is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    int duration = audioService.getDuration();

                    // A duration of -1 shows "0:00".
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }

                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek, and only while the service is still on our
                        // playlist; the elapsed-time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(position);
                                }

                                setCurrentTime(TimeFormatter.format(position));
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
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when asked for and the service is on
     * our playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean enable) {
        boolean playerPlaying = enable && isPlayingCurrentPlaylist();

        if (playerPlaying) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lazy lookup; the field is kept across calls so the blinker can reach the same view.
     */
    private void setCurrentTime(String currentTime) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    /**
     * Needs both the blinker and the label; the label is left visible so a stop never leaves the
     * time hidden.
     */
    private void stopBlink() {
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so onSaveInstanceState still
     * keeps the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Package-visible static entry points into this activity's track-info state.
     */
    static void showListenerStats(Audio352361 audio, AudioItem item, ListenerStats stats) {
        audio.showTrackInfo(item, stats);
    }

    static void resetTrackInfoScroll(Audio352361 audio) {
        audio.infoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio352361 audio) {
        audio.metadataTask = null;
    }

    static void clearTrackInfoItem(Audio352361 audio) {
        audio.trackInfoItem = null;
    }

    /**
     * Clears the fetch state at once, then on the handler's thread removes the progress dialog and
     * fills the dialog fields. Without stats the title is the item's title and the shoutcast row
     * is blank; with stats the description is appended after two line separators, and five lines
     * give online or offline status, current and unique, peak and maximum listeners, and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        metadataTask = null;

        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (stats == null || stats == ListenerStats.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        if (stats.getDescription().length() > 0) {
                            trackTitle = item.title + newLine + newLine + stats.getDescription();
                        } else {
                            trackTitle = item.title;
                        }

                        // Any non-zero stats.status shows as online; 0 shows as offline.
                        String status = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackShoutcast = status + newLine +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, stats.bitrate);
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the argument is non-null and differs from lastHtml; while lastHtml is null, any
     * non-null URI counts as different.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    private View infoView;

    /**
     * One Toast is reused, so quick repeated toggles replace the visible text instead of queueing
     * separate toasts; null or empty messages are skipped.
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
     * True whenever the bound service's playlist is the same list as ours, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Runs the cache update task; a running one is cancelled first, as onStop does.
     */
    private void startCacheUpdate() {
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        // The task reads all its state through this reference, so it must be set before execute.
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    /**
     * A file exists only if the cache service is bound and the name is non-empty. The name is
     * looked up in the service's cache folder.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Reads the row saved by saveListState from the activity's own preferences; a missing value
     * gives 0, the top of the list.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on first use with this activity as its listeners, and afterwards only
     * swaps in the playlist. The saved scroll is restored, then any pending auto-play runs.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio352361));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListScroll();

        // Auto-play starts only if the service is stopped, or is paused on a different playlist.
        // Because && binds tighter than ||, this reads isStopped() || (isPaused() &&
        // !playlistMatches).
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }

                // The explicit track request is cleared even when the service's state prevented
                // playback, so it is tried only once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistMatches = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
            } else {
                // No auto-play was requested, so autoPlayPending is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (for example, when one
     * row is taller than the list), along with the playlist's playback state name and current
     * index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the local cursor first so the list highlight follows even without a service. Playback
     * needs both an adapter item at that position and a bound service; the service then gets our
     * playlist and a PLAY intent for the index.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached title view makes the title check in updateControls pass, so the
            // new track's title is shown.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is reused for binding and the
            // connection callback refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Below API 23 (M), WRITE_SETTINGS is granted at install time, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Records the request, then explains why access is needed. OK opens the system write-settings
     * screen for this package, whose result returns to onActivityResult under code 50; Cancel, any
     * other button or backing out clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.zensator.mcbruninho.vocemeconquistou"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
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

    /**
     * The playlist goes to the manager through a static setter, set before startService so it is
     * in place when the SAVE action is handled; the intent carries only the JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager.action.SAVE", null, this, Audio352361_PlaylistManager.class);

        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", "Audio352361_playlist.json");
        Audio352361_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }
    /**
     * Replies arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts, and the receiver
     * answers NOT_LOADED by expanding.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager.action.LOAD", null, this, Audio352361_PlaylistManager.class);

        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", "Audio352361_playlist.json");
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Seeds the manager with a playlist built only from the key, source and modes, then sends the
     * resource ids of the four track arrays, the file name and save-after-expanding through the
     * intent. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio352361_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio352361/playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();

        Audio352361_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352361_track_files);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352361_track_titles);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio352361_track_descriptions);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352361_track_types);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", "Audio352361_playlist.json");
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }
    /**
     * Without the refresh item, the request is remembered in progressPending and
     * onCreateOptionsMenu starts the spinner once the menu exists.
     */
    private void startRefresh() {
        boolean pending;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }

        progressPending = pending;
    }
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    // Points the given playlist at the track the service is on and hands it to the service.
    private void syncWithServicePlaylist(Playlist playlist) {
        // If the service's playlist already matches ours, only the playback state is copied. If it
        // is a different list from the given one, the method returns without touching the service.
        // Otherwise the given playlist is pointed at the service's current item before being
        // handed over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is used when it still points at the service's
                    // current item. Otherwise the item is searched for: if the reloaded list holds
                    // the item at index 5 as a different object, indexOf gives -1 and indexOfUri
                    // gives 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                // Fall back to matching by URI.
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the playlist's cursor
                    // unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                playlist.playbackState = audioService.getState();
            }

            // A service with no playlist of its own also receives the given one here.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both replace currentPlaylist with the
     * manager's playlist while keeping the current modes, sync it with the service and redraw the
     * list and indicators; LOADED also saves, updates the controls and restarts the blink for a
     * paused track, and EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist playlist;
                // Computed before currentPlaylist is replaced, so it compares the service with the
                // old list: true when the service has no playlist or was on ours.
                boolean serviceHasPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));
                // Modes are captured before the swap and copied onto the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                playlist = Audio352361_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            // Blink the time while the current track is paused.
                            AudioService.PlaybackState state = audioService.getState();

                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist playlist;
                boolean serviceHasPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                playlist = Audio352361_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefresh();
            } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352361.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
                // spinner, and an unknown name makes valueOf throw.
                String status = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus code = PlaylistStatus.valueOf(status);

                    switch (code) {
                        case ERROR_EXPANDING:
                            stopRefresh();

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
     * Storage-permission stage. The request is recorded again here because onActivityResult also
     * enters this way. When permission is missing, a rationale dialog is shown if the system asks
     * for one, otherwise the request goes out directly; the answer arrives in
     * onRequestPermissionsResult. When already granted, the sound is set at once and the request
     * cleared.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio352361.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_FILE_SAVE_1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;
                case PERMISSIONS_REQUEST_FILE_SAVE_2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case PERMISSIONS_REQUEST_FILE_SAVE_3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and for
     * ringtones a telephony-capable device. Each failure gives its own toast naming the sound
     * type; on success the item, playlist folder and type go to SetRingtoneService.
     */
    private void setAsSound(int position, int soundType) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;

                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeString = getTypeLabel(soundType);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSetRingtone = true;

                        if (soundType == RingtoneManager.TYPE_RINGTONE) {
                            canSetRingtone = hasTelephony();

                            if (!canSetRingtone) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                        }

                        if (canSetRingtone) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getTypeLabel(soundType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Broadcasts are dropped unless the service is on our playlist, so playback from another
     * screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.STATE");

                intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and the pause button; Stopped resets progress and
                // blanks a real title; Paused shows play and starts the blink; Playing redraws all
                // controls. After any state the list redraws and a new cache pass reflects the
                // player's state in the rows.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A title that is already the no_track placeholder is kept; any other
                        // title is blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;

                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheUpdate();
            } else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, position updates are ignored.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the placeholder. While stopped, new text blanks the title
                // unless the title is already the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String error = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int soundType) {
        int id;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;

                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;

                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;

                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }
    /**
     * Builds "title (parts)" from whichever of album, artist and year are present, joined by ", ":
     * title T, album A and year Y give "T (A, Y)", artist B alone gives "T (B)", and no parts give
     * "T". Remote items get a space and the URI appended. Without a title the URI is used, and the
     * result is wrapped in the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";

                    if (hasAlbum) {
                        description += album;

                        if (hasArtist) {
                            description += ", " + artist;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            description += artist;

                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }

                    description += ")";
                } else {
                    description = title;
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }
}
