/*
 * Runs an audio player screen: a RecyclerView lists the tracks of a Playlist, a bound AudioService
 * plays them and a bound AudioCacheService keeps records of downloaded copies. The playlist is
 * either built from resource arrays or loaded and expanded by the playlist manager service, whose
 * results come back as local broadcasts and are fetched from its static current-playlist slot.
 * onStart binds both services and registers three receivers, and onStop undoes both. Per-track
 * context actions set sounds through permission steps, share, show track info through dialogs 3
 * and 2, and manage downloads, while shuffle and repeat modes persist in shared preferences.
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

public class Audio352285 extends AndromoActivity implements View.OnClickListener,
                                                            TrackListAdapter.OnTrackSelectedListener,
                                                            TrackListAdapter.ContextMenuListener
{
    private static boolean statusEnabled = true;

    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent screen can be reached with the "material" key.
     */
    private static AndromoActivity.ActivityNavigator navigator = new AndromoActivity.ActivityNavigator();

    // Theme
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string to decide whether service text may
     * replace or blank the title.
     */
    private String statusText;

    // Service objects
    private AudioService audioService;
    /**
     * Registered in onStart only while null, and unregistered and nulled in onStop, so a non-null
     * value means it is currently registered; the other two receiver fields follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection and cleared by its disconnect callback or by onStop; onStart
     * binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Taken from the binder on connect. While it is null, the download and delete menu actions
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in onCreate; every receiver of this screen is registered with it, so they only see
     * broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The latest sync task started; startCacheSync cancels the previous one before replacing it,
     * and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The content view for the "Track information" dialog
     */
    private View trackInfoView;

    /**
     * Saves the Y-position of the scrollview with the track information
     */
    int trackInfoScrollY;

    /**
     * Cached track information values
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener statistics for shoutcast streams; an empty string makes onPrepareDialog
     * hide that section of the info dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item we are currently retrieving information about; or null if we aren't
     */
    AudioItem pendingTrack;

    /**
     * The asynchronous task that is currently running to retrieve track information; or null if there is none
     */
    MetadataLoadTask pendingTask;

    /**
     * URL of the last stream known to be bad; remote track info requests for it are skipped
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list has to be expanded by the playlist manager. It chooses
     * between loading and building in onCreate, and gates saving in onStop and reloading in
     * onRestart; it is saved across recreation.
     */
    private boolean playlistExpandable;

    // Activity states

    /**
     * Flag that the current playlist should play after binding to the playback service
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls when the activity
     * is recreated for a configuration change, and reset in onPause.
     */
    private boolean configurationChanging;

    // Media playlist
    /**
     * RecyclerView object for the list
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager
     */
    protected LinearLayoutManager layoutManager;

    // Loading playlist
    /**
     * Menu item to refresh/reload
     */
    private MenuItem refreshMenuItem;

    /**
     * Indicates if we should start the progress display once the menu item exists
     */
    private boolean startProgressWhenReady;

    /**
     * Indicates if the refresh action is shown in the menu
     */
    private boolean needRefreshAction;

    /**
     * Flag set if we are showing the track information dialog
     */
    boolean showingTrackInfo;

    // The loaded playlist
    private Playlist playlist;
    private MetadataLoadTask infoTask;
    /**
     * These view references are looked up lazily with findViewById on first use; onStop nulls
     * seekBar and trackTitleView so they are found again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track information and View/Dialog support
    int localStatusTextResId = -1;

    /**
     * Request code of a set-sound flow in progress: 1 ringtone, 2 notification, 3 alarm, or -1 for
     * none. It survives the confirmation dialog, the write-settings screen and the runtime
     * permission request, and each outcome of that flow resets it.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track for pendingPermissionRequest; -1 when nothing is pending.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toast reference so we can update an existing toast message
    private Toast toast = null;

    /**
     * ARGB colours for the controls, white with alpha 0xdf until applyToolbarTheme replaces them.
     * The active colour marks enabled modes and the main buttons, the inactive colour marks
     * disabled modes.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set whenever bindService is called and stays set until onStop; onStart
     * binds only when neither flag is set, so a repeated onStart before the connection arrives
     * doesn't bind twice.
     */
    private boolean serviceBound     = false;
    private boolean serviceBinding   = false;
    /**
     * Feature switches: the ringtone, notification, alarm and share flags gate both adding the
     * context items and acting on them; shareMenuEnabled gates the share entry of the options
     * menu.
     */
    private boolean ringtoneEnabled     = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled        = true;
    private boolean shareEnabled        = true;
    private boolean shareMenuEnabled   = true;

    // Support for blinking the current playback time, when paused
    private boolean textBlinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted here, including those
     * from the metadata callbacks, run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    // Current display orientation
    private int displayRotation = -1;

    // Support for playing the requested track
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService instance when binding completes, redraws the controls and
     * reconciles playlists: a service list that is the same playlist is adopted, an empty service
     * gets the activity's list, and a different non-empty service list stays unless a pending
     * auto-play hands ours over through playTrack. Pending auto-play requests are honoured once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // ServiceBinder's serviceRef.get() can yield null, which is why audioService is
            // tested before each use below.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            // Set even when the reference came back null, so onStop still unbinds.
            serviceBound = true;

            // Runs before the playlist handover, so the controls first reflect whatever the
            // service was already doing.
            refreshPlaybackUi();

            // A service already paused on this playlist gets the blinking time display, just as a
            // Paused broadcast would give it.
            if ((null != audioService) && isPlayingCurrentPlaylist() &&
                (AudioService.PlaybackState.Paused == audioService.getState()))
            {
                if (null != blinkTimer)
                    blinkTimer.start();
            }

            // Connect the current playlist with the service and optionally start playback
            if ((null != playlist) && (null != audioService))
            {
                // A null or empty service playlist counts as no playlist and takes the else
                // branch.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((null != servicePlaylist) && (0 != servicePlaylist.size()))
                {
                    // The service has a playlist; adopt it if it is the same as ours
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's own object lets index changes made by the service
                        // show up in the list without copying.
                        playlist = servicePlaylist;
                        // The same reset of start position and auto-resume that playTrack applies
                        // before the service plays a list.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // No playlist in the service; inject the one the activity has
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack comes from the launch intent in onCreate. A requested index takes
                // precedence over autoPlayPending, and both are cleared so playback is started
                // only once.
                if (autoPlayTrack >= 0)
                {
                    // Play the item that was asked for
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Start from the beginning
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle/repeat indicators since the active playlist may have changed
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: on connect it switches the service to the shared cache
     * file, merges and deletes this screen's own cache file, and starts a sync pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio352285_cache.dat");
            // The sync task reads audioCacheService, so it is started from here, once the
            // reference exists, rather than from onStart.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            infoTask = null;
        }
    };

    /**
     * Timer object for the blink animation
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        /**
         * Switches the current playback time between shown and hidden.
         */
        @Override
        public final void run()
        {
            // Read once so the null check and the visibility update use the same view.
            final TextView timeView = currentTimeView;
            if (null != timeView)
            {
                timeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);

                // Toggle the current state
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and elapsed time current: it reposts itself on the seek bar every second
     * while the service reports playing and stops once it doesn't, after which refreshPlaybackUi
     * starts it again. Posting through the bar keeps the work on the UI thread.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            AudioService service = audioService;
            if (null != service)
            {
                final SeekBar bar = seekBar;
                if (null != bar)
                {
                    int playbackPosition = service.getPosition();
                    // getPosition returns -1 when no position is known; the text then falls back
                    // to 0:00.
                    if (-1 != playbackPosition)
                    {
                        bar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormatter.format(playbackPosition));
                    }
                    else
                    {
                        bar.setProgress(playbackPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (service.isPlaying())
                    {
                        bar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track: the title, then any album, artist and year in parentheses,
     * plus the URI for remote items, or only the URI when there is no title. For example title
     * Song, no album, artist Band and year 1999 give "Song (Band, 1999)". The result is always
     * wrapped in the listening_to string, even for a null item.
     */
    private String listeningToText(AudioItem item)
    {
        String details = "";

        if (null != item)
        {
            String title = item.title;
            if ((null != title) && (title.length() > 0))
            {
                details = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Add any information we have
                final boolean hasAlbum = (null != album) && (album.length() > 0);
                final boolean hasArtist = (null != artist) && (artist.length() > 0);
                final boolean hasYear = (null != year) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    // We have some information; format is "Title (Album, Artist, Year)"
                    details += " (";
                    if (hasAlbum)
                    {
                        details += album;
                        if (hasArtist)
                            details += ", " + artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        details += artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                        details += year;

                    details += ")";
                }

                // Add the URL for remote items
                if (item.isRemote())
                {
                    // A single space separates the URI from the title part.
                    if (details.length() > 0)
                        details += " ";
                    details += item.uri;
                }
            }
            else
            {
                // We don't have a title; instead, use the URL
                String url = item.uri;
                if ((null != url) && (url.length() > 0))
                    details = item.uri;
            }
        }

        return getString(R.string.listening_to, details);
    }

    /**
     * Starts or resumes a set-sound flow for the track at position. With WRITE_EXTERNAL_STORAGE
     * granted it goes straight to setItemAsSoundType; otherwise it requests the permission, after
     * a rationale dialog when the platform asks for one, and onRequestPermissionsResult finishes
     * the job. The request code doubles as the permission request code, so 1, 2 and 3 mean
     * ringtone, notification and alarm there too.
     */
    private void setItemAsSound(int requestCode, int position)
    {
        // Start the process of setting a sound from a track
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack   = position;

        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            //  We need to get permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Ask first
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which)
                                      {
                                          // Handle the user response
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  // Cancelled; abort
                                                  pendingPermissionRequest = -1;
                                                  pendingPermissionTrack   = -1;
                                                  break;

                                              // Reads the field rather than requestCode because
                                              // the click arrives later; only the cancel paths
                                              // reset the field before this point.
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // Request permission; the callback will continue the process
                                                  ActivityCompat.requestPermissions(Audio352285.this,
                                                          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                                  break;

                                              default:
                                                  pendingPermissionRequest = -1;
                                                  pendingPermissionTrack   = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(DialogInterface dialog)
                                      {
                                          // The dialog was canceled
                                          pendingPermissionRequest = -1;
                                          pendingPermissionTrack   = -1;
                                      }
                                  });
                // Returns with the pending fields still set, because the permission result
                // callback needs the track index.
                return;
            }

            // Request permission; the callback will continue the process
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // We have permission; continue the process
        switch (requestCode)
        {
            // Codes match the context-menu groups: 1 ringtone, 2 notification, 3 alarm; any other
            // code does nothing.
            case 1:
                setItemAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Reached only when the permission was already granted, so the flow is complete and the
        // pending state is dropped.
        pendingPermissionRequest = -1;
        pendingPermissionTrack   = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with maxAge in
     * milliseconds; onCreate passes 86400000 (24 hours) normally and 0 while restoring the track
     * info dialog. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352285.PlaylistManager.action.LOAD",
                                   null, this, Audio352285_PlaylistManager.class);

        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
                        "Audio352285_playlist.json");
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Called from the metadata task callbacks. Clearing pendingTask and pendingTrack first means a
     * cancel on the progress dialog no longer finds a task, and onSaveInstanceState no longer
     * saves the track. tags holds a file or asset track's tags; it is null for streams and for
     * unreadable tags.
     */
    private void showTrackInfo(final AudioItem track, final ListenerStats stats, final TrackInfo tags)
    {
        // Finished getting information for the track; show it
        pendingTask = null;
        pendingTrack = null;
        // The dialog and field work is posted so it runs on the UI thread whatever thread the task
        // callback used.
        if (null != uiHandler)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dismisses and discards the progress dialog, so a later lookup creates it
                    // afresh and onPrepareDialog runs again for it.
                    removeDialog(3);

                    // Compared by reference with ListenerStats.empty(); file and asset lookups
                    // pass null and so take the plain branch.
                    if ((null != stats) && (stats != ListenerStats.empty()))
                    {
                        // Set track info details for shoutcast stations
                        String separator = System.getProperty("line.separator");
                        if (stats.getDescription().length() > 0)
                            trackInfoTitle = track.title + separator + separator + stats.getDescription();
                        else
                            trackInfoTitle = track.title;
                        // One line each for online state, current and unique listeners, peak,
                        // maximum and bitrate, joined by the platform line separator; a status of
                        // 0 reads as offline.
                        trackInfoShoutcast = getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                             getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator +
                                             getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
                                             getString(R.string.metadata_max_listeners, stats.maxListeners) + separator +
                                             getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        // Set track info details for directly requested audio streams and files
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Without tags artist, album and year are cleared, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = (null != tags) ? tags.artist : "";
                    trackInfoAlbum = (null != tags) ? tags.album : "";
                    trackInfoYear = (null != tags) ? tags.year : "";
                    trackInfoDescription = track.description;

                    // A new lookup starts at the top; a saved scroll offset only matters when the
                    // dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog once and calls onPrepareDialog on every
                    // show, which copies the fields set above into the view.
                    showDialog(2);

                    isDifferentFromLastBad(track.uri);
                }
            });
        }
    }

    /**
     * Reconciles the service's playlist with a freshly loaded or expanded one. Callers assign
     * playlist = newPlaylist before calling, so the matches check below compares the service
     * list with the new playlist as well.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((null != audioService) && (null != newPlaylist))
        {
            Playlist activeList = audioService.getPlaylist();
            if (null != activeList)
            {
                // When the service list doesn't match the activity's playlist, it is only touched
                // if it is the same playlist; otherwise the service keeps its own list and the
                // method returns without changes.
                if (!activeList.matches((Object) playlist))
                {
                    if (!activeList.isSameAs(newPlaylist))
                        return;

                    // Keep the currently playing track selected in the new playlist
                    int track = activeList.getCurrentIndex();
                    if ((-1 == track) || !AudioItem.areSame(activeList.getItem(track), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem)
                        {
                            track = newPlaylist.indexOf(currentItem);
                            if (-1 == track)
                                track = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            track = -1;
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(track))
                        newPlaylist.setCurrentIndex(track);
                }

                // Set the status in the new playlist
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service has no playlist yet, so the first loaded list is
            // handed over too.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, saves it
     * and optionally shows message. The activity list is shuffled when the mode is SHUFFLE; the
     * service list is shuffled only when there is no activity list or hasSameOrder reports a
     * different order from it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (null != playlist)
        {
            playlist.shuffleMode = shuffleMode;
            if (Playlist.ShuffleMode.SHUFFLE == shuffleMode)
                playlist.shuffle();
        }
        AudioService service = audioService;
        Playlist servicePlaylist = (null != service) ? service.getPlaylist() : null;
        if (null != servicePlaylist)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if ((Playlist.ShuffleMode.SHUFFLE == shuffleMode) && ((null == playlist) || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode
        SharedPreferences preferences = getModePreferences();
        if (null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change synchronously on the calling thread.
                editor.commit();
            }
        }

        // Menu selections pass null, so only the toolbar buttons show a toast.
        if ((null != message) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Sequential and any other mode show the shuffle icon greyed; SHUFFLE only switches to the
     * active colour and keeps the drawable the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, redraws the indicator
     * and stores it under REPEAT_MODE; message follows the same toast rule as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        AudioService service = audioService;
        if (null != service)
            service.setRepeatMode(repeatMode);
        if (null != playlist)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode
        SharedPreferences preferences = getModePreferences();
        if (null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0))
            showToast(message);
    }

    /**
     * OFF and unknown modes show the plain icon greyed; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share listener, which tells them apart by its which argument; cancelListener
     * covers dismissing with back or a touch outside.
     */
    private void showConfirmDialog(String messageText,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playback is active and the service
     * holds this screen's playlist. A service playing another screen's list therefore leaves the
     * play button visible here.
     */
    private void updatePlayPauseButtons(boolean playbackIsActive)
    {
        final boolean playing = playbackIsActive && isPlayingCurrentPlaylist();

        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
        {
            // If audio is playing, hide the play button
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
        {
            // If audio is playing, show the pause button
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null url, so a stream without a URI never starts a remote lookup; otherwise true
     * unless url equals the value a failed remote lookup stored in lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        return ((null != url) && !url.equals(lastBadHtml));
    }

    /**
     * Asks the user to open the system screen where WRITE_SETTINGS is granted for this package.
     * That screen is started with request code 50, and onActivityResult resumes the flow from the
     * saved pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // Save our context
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack   = position;

        // We need the permission; ask the user if we can have it
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                         new DialogInterface.OnClickListener() {
                             @Override
                             public final void onClick(DialogInterface dialog, int which) {
                                 // Handle the user response
                                 switch (which)
                                 {
                                     case DialogInterface.BUTTON_NEGATIVE:
                                         // Cancelled; abort
                                         pendingPermissionRequest = -1;
                                         pendingPermissionTrack   = -1;
                                         break;

                                     case DialogInterface.BUTTON_POSITIVE:
                                     {
                                         // Open the system settings; the result continues the process
                                         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         intent.setData(Uri.parse("package:com.zensator.mcbruninho.vocemeconquistou"));
                                         startActivityForResult(intent, 50);
                                         break;
                                     }

                                     default:
                                         pendingPermissionRequest = -1;
                                         pendingPermissionTrack   = -1;
                                         break;
                                 }
                             }
                         },
                         new DialogInterface.OnCancelListener()
                         {
                             @Override
                             public final void onCancel(DialogInterface dialog)
                             {
                                 // The dialog was canceled
                                 pendingPermissionRequest = -1;
                                 pendingPermissionTrack   = -1;
                             }
                         });
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the current one instead of queuing
     * another; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((null != message) && (message.length() > 0))
        {
            if (null == toast)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (null != toast)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the music controls. A color of -1 means take the primary text colour of the toolbar
     * theme; any other value becomes the active colour. The inactive colour is the theme's
     * secondary text colour derived from the active one, or the active colour itself when no
     * toolbar theme attribute is set.
     */
    private void applyToolbarTheme(int color)
    {
        // With -1 and no toolbar theme attribute, activeColor keeps its previous value.
        if (-1 == color)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (0 != themeResId)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        }
        else
            activeColor = color;

        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (0 != themeResId)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (null != play)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (null != pause)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (null != trackTitle)
            trackTitle.setTextColor(activeColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (null != timeCurrent)
            timeCurrent.setTextColor(activeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (null != prev)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (null != next)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start greyed; updateShuffleIndicator and updateRepeatIndicator later
        // recolour whichever mode is active.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffle)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (null != timeTotal)
            timeTotal.setTextColor(activeColor);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
     * for ringtones, a phone-capable device, showing a long toast and stopping at the first
     * failure. On success SetRingtoneService receives the track, the playlist folder and the type.
     */
    private void setItemAsSoundType(int position, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (null == playlist)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (null == track)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (track.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (RingtoneManager.TYPE_RINGTONE == type))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    // Run the cache synchronization task; a running one is cancelled first, as onStop does
    private void startCacheSync()
    {
        if (null != cacheSyncTask)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // Set before execute because doInBackground reads the playlist and both services through
        // this reference on a background thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Looks the view up on first use and skips the update when the layout has no such view.
     */
    private void setTotalTimeText(String text)
    {
        if (null == totalTimeView)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (null != totalTimeView)
            totalTimeView.setText(text);
    }

    /**
     * Selects position in the activity's playlist; then, if the adapter has an item there and the
     * service is known, hands the playlist to the service and starts its play action with
     * TRACK_INDEX. Without a service reference only the selection changes.
     */
    private void playTrack(int position)
    {
        if (null != playlist)
            playlist.setCurrentIndex(position);

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The adapter's item is checked, so the index has to be valid for the list currently
        // shown.
        if (((null != adapter) ? (AudioItem) adapter.getItem(position) : null) != null && (null != audioService))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            // When the connection is not live, binds again with the same play intent and lets
            // onServiceConnected redraw the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText, for the elapsed time view.
     */
    private void setCurrentTimeText(String text)
    {
        if (null == currentTimeView)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeView)
            currentTimeView.setText(text);
    }

    /**
     * Always "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, for example 99 gives "Invalid type: 99".
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so later checks and the saved state see
     * the new text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (null == trackTitleView)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (null != trackTitleView)
            trackTitleView.setText(text);
    }

    /**
     * Asks the playlist manager to expand the resource track arrays into a full playlist and save
     * it to the JSON file afterwards. A template playlist carrying the key, source, current modes
     * and this class name is stored in the manager's static slot before the request is sent. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started
     * here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352285.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio352285_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio352285/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio352285_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio352285_track_files);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio352285_track_titles);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio352285_track_descriptions);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio352285_track_types);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
                        "Audio352285_playlist.json");
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, scrolls to the saved position, then handles a pending auto-play. The requested
     * or first track plays only when the service is stopped, or paused on a different playlist; a
     * service paused on this same playlist stays paused.
     */
    private void refreshList()
    {
        if (null == recyclerView)
            return;

        if (null == recyclerView.getAdapter())
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                                                         R.layout.audio_list_row_audio352285));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (null != adapter)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if ((null != playlist) && (null != audioService))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !samePlaylist).
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                // Cleared whether or not playback started, so the request is used once.
                autoPlayTrack = -1;
            }
            else
            {
                // Returns early when nothing is pending; autoPlayPending is already false then.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat live in this named file, apart from the per-activity getPreferences file
     * that holds the list position.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sources in order: the saved preference, the activity's playlist, the service, then OFF.
     * loadRepeatMode already defaults to OFF, so the later sources are only used when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (null == repeatMode)
        {
            if (null != playlist)
                repeatMode = playlist.repeatMode;
            else if (null != audioService)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (null == shuffleMode)
        {
            if (null != playlist)
                shuffleMode = playlist.shuffleMode;
            else if (null != audioService)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant;
     * loadShuffleMode behaves the same for ShuffleMode.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences preferences = getModePreferences();
        return (null != preferences)
               ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
               : null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences preferences = getModePreferences();
        return (null != preferences)
               ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
               : null;
    }

    /**
     * Scrolls to the index stored by saveListPosition, or to 0 when none was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences)
        {
            int position = preferences.getInt("listIndex", 0);
            if (null != layoutManager)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the playlist's state name and current index; nothing is written without a layout manager.
     */
    private void saveListPosition()
    {
        if (null != layoutManager)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == position)
                position = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor)
                {
                    editor.putInt("listIndex", position);
                    if (null != playlist)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the bar and the elapsed text without touching the total time or the service.
     */
    private void resetSeekPosition()
    {
        if (null == seekBar)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Compares playlists only; it stays true while the service holds this playlist even when
     * playback is stopped or paused.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (null != audioService) && (null != playlist) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; on earlier versions the manifest grants the
        // setting, so true is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as telephony; PHONE_TYPE_NONE hides the ringtone item and
     * blocks setting ringtones.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (null == telephonyManager) || (TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage fails the check.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress display; when onCreateOptionsMenu
     * hasn't created the item yet, the flag makes it start there instead.
     */
    private void startRefreshAnimation()
    {
        boolean startWhenReady;
        if (null != refreshMenuItem)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else
        {
            // The menu item doesn't exist yet; start once it does
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the progress display and cancels any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (null != refreshMenuItem)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. When the service holds this
     * playlist and has a track, the bar spans its duration and the progress loop starts if it
     * plays; otherwise everything returns to the idle state with the no_track title.
     */
    private void refreshPlaybackUi()
    {
        // Looked up every time, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar)
        {
            if ((null != audioService) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // Without a track the bar stays enabled at 0 and no progress loop starts.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Service text replaces the title only when nothing has been shown yet or the
                    // title reads no_track, so text set by an ERROR broadcast survives a refresh.
                    if ((null == trackTitleView) || (null == statusText) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    String positionText;
                    if (-1 != position)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    // -1 means no known duration.
                    setTotalTimeText((-1 != duration) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // Replaced on each refresh. A drag reaches the service only while it plays this
                // playlist, though the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // fromUser filters out the setProgress calls made by the progress loop and
                        // the broadcasts.
                        if (fromUser && (null != audioService))
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // updatePlayPauseButtons repeats the playlist check, so the buttons only show
                // playing for this list.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state: the bar is disabled so it can't be dragged while no service or another
            // playlist is active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();

            // Rows are redrawn to match the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the activity's playlist into the manager's static slot, then asks the manager to write
     * it to the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352285.PlaylistManager.action.SAVE",
                                   null, this, Audio352285_PlaylistManager.class);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME",
                        "Audio352285_playlist.json");
        Audio352285_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and shows the time again, since a stop during the hidden phase would
     * otherwise leave it invisible.
     */
    private void resetTimeBlink()
    {
        if ((null != blinkTimer) && (null != currentTimeView))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // OnTrackSelectedListener
    @Override
    public final void onTrackSelected(final int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;

        // Play it
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // ContextMenuListener
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int offset)
    {
        // Each item uses the track offset as its id and the action as its group, which
        // onContextItemSelected decodes; nothing is added for an invalid offset.
        if ((null != playlist) && playlist.isValidIndex(offset))
        {
            AudioItem track = playlist.getItem(offset);
            if (null != track)
            {
                contextMenu.setHeaderTitle(track.title);
                // Track info is offered only when the track itself is available.
                contextMenu.add(6, offset, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone item needs a phone-capable device as well as the flag.
            if (ringtoneEnabled && hasTelephony())
                contextMenu.add(1, offset, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(2, offset, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(3, offset, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(4, offset, 0, R.string.audio_context_menu_share);
        }
    }

    // AndromoActivity
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio352285_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // There's no custom window color
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from requestWriteSettingsPermission. If write access was granted
        // the flow resumes with setItemAsSound, which may still ask for storage permission;
        // otherwise the pending state is dropped.
        switch(requestCode)
        {
            case 50:
                // Continue with pending request
                if (canWriteSettings())
                {
                    if ((-1 != this.pendingPermissionRequest) && (-1 != this.pendingPermissionTrack))
                        setItemAsSound(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
                else
                {
                    // Clear the pending state
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack   = -1;
                }
                break;

        }
        // Every result, including 50, is passed on to the base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Each control of the music bar routes here by view id.
        if (null == view)
            return;

        final int id = view.getId();

        if (R.id.play == id)
        {
            // Send a play request
            if (null != audioService)
            {
                // Play hands the activity's playlist over first and starts at its current index,
                // or 0 without a playlist; it doesn't bind, so without a service reference the tap
                // does nothing.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX",
                           (null != playlist) ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
                startService(i);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (R.id.pause == id)
        {
            // Send a pause request
            if (null != audioService)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (R.id.stop == id)
        {
            // Send a stop request
            if (null != audioService)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (R.id.prev == id)
        {
            // If this playlist isn't playing, only the selected item of the playlist changes
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (null != playlist)
                {
                    // Without the service on this playlist, previous and next only move the
                    // selection, and the adapter is redrawn to show it.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (R.id.next == id)
        {
            // If this playlist isn't playing, only the selected item of the playlist changes
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (null != playlist)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (R.id.indicator_shuffle == id)
        {
            // Toggles between the two modes, with a toast naming the new one.
            if (Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode())
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (R.id.indicator_repeat == id)
        {
            // Advance the repeat mode
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch(repeatMode)
            {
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

    /**
     * The menu item id carries the track offset and the group id carries the action. Groups 1 to 4
     * and 6 come from onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An id of -1 goes to the base class unhandled.
        final int offset = item.getItemId();
        if (-1 != offset)
        {
            AudioItem track;

            switch (item.getGroupId())
            {
                // WRITE_SETTINGS is checked here and storage permission inside setItemAsSound, so
                // up to two prompts can precede setting the sound; groups 2 and 3 follow the same
                // path.
                case 1:
                    // Set the audio file as the ringtone after requesting permission if necessary
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            setItemAsSound(1, offset);
                        else
                            requestWriteSettingsPermission(1, offset);
                    }
                    break;

                case 2:
                    // Set the audio file as the notification sound after requesting permission if necessary
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setItemAsSound(2, offset);
                        else
                            requestWriteSettingsPermission(2, offset);
                    }
                    break;

                case 3:
                    // Set the audio file as the alarm sound after requesting permission if necessary
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setItemAsSound(3, offset);
                        else
                            requestWriteSettingsPermission(3, offset);
                    }
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        // Build and display a share intent
                        Intent intent = null;

                        if (null != playlist)
                        {
                            final AudioItem trackItem = playlist.getItem(offset);
                            if (null != trackItem)
                            {
                                String text = listeningToText(trackItem);
                                // Falls back to naming the app when the share text is empty.
                                if (0 == text.length())
                                    text = getString(R.string.listening_to, AppInfo.getLabel(this, localStatusTextResId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (null != intent)
                            startActivity(intent);
                    }
                    break;

                // Only records the track and shows dialog 3; onPrepareDialog for that dialog
                // starts the lookup.
                case 6:
                    if (null != playlist)
                    {
                        // Get details on the selected track
                        track = playlist.getItem(offset);
                        if (null != track)
                        {
                            // Show a progress dialog while the information is retrieved
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;

                // Download with auto-play: a PLAY intent for AudioService carrying the track
                // index, playlist id, manager action prefix, title and a load intent for the saved
                // playlist is wrapped in a PendingIntent and handed to the cache service with the
                // download request.
                case 11:
                    if (null != playlist)
                    {
                        track = playlist.getItem(offset);
                        if ((null != track) && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            // Create the autoplay intent and start the cache download
                            final int requestCode = RequestCodes.next();

                            Playlist targetPlaylist = playlist;
                            String title = track.title;

                            Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.audio.action.PLAY",
                                                       null, this, AudioService.class);
                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", offset);
                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
                            if (null != targetPlaylist)
                            {
                                intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_ID",
                                                targetPlaylist.id);
                            }
                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio352285_PlaylistManager.getActionPrefix());
                            if ((null != title) && !title.isEmpty())
                                intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TITLE", title);
                            Intent loadIntent = Audio352285_PlaylistManager.createLoadIntent(this, "Audio352285_playlist.json");
                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // A fresh request code per download matters because PendingIntents
                            // whose intents differ only in extras are shared when their request
                            // codes match.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (null != autoPlayIntent)
                            {
                                // Calls the bound service directly; otherwise the DOWNLOAD intent
                                // carries the same URI, auto-play flag and pending intent.
                                if (null != audioCacheService)
                                    audioCacheService.downloadFile(track.uri, false, true, autoPlayIntent);
                                else
                                {
                                    // The cache service connection isn't live; start the service with the request
                                    Intent cacheServiceIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD",
                                                                           null, getApplicationContext(),
                                                                           AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI",
                                                                track.uri);
                                    cacheServiceIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY",
                                                                true);
                                    cacheServiceIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY_INTENT",
                                                                autoPlayIntent);
                                    startService(cacheServiceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download without auto-play; live streams and tracks that aren't
                // downloadable are skipped.
                case 12:
                    if (null != playlist)
                    {
                        track = playlist.getItem(offset);
                        if ((null != track) && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            // Download (but don't autoplay)
                            if (null == audioCacheService)
                            {
                                // The connection isn't live; start the service with the request
                                Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", track.uri);
                                intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.download(track.uri);
                            }
                        }
                    }
                    break;

                // Cancelling only works while the cache service is bound; otherwise nothing
                // happens.
                case 13:
                    if ((null != playlist) && (null != audioCacheService))
                    {
                        track = playlist.getItem(offset);
                        if (null != track)
                            audioCacheService.cancelDownload(track.uri);
                    }
                    break;

                // Both groups play the track, as a row tap does.
                case 14:
                case 15:
                    playTrack(offset);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause the item if it is the current item of the active playlist
                    if ((null != audioService) && (null != playlist) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(offset))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop the item if it is the current item of the active playlist
                    if ((null != audioService) && (null != playlist) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(offset))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Reset the playback position of the item
                    if ((null != audioService) && (null != playlist))
                    {
                        boolean needUpdate = false;

                        // For the playing track the service also seeks to 0; any other track only
                        // has its stored progress reset, which needs the bound cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(offset))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (null != audioCacheService)
                                audioCacheService.setItemProgress(playlist.getUri(offset), 0);

                            needUpdate = true;
                        }
                        else if (null != audioCacheService)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(offset), 0);

                            needUpdate = true;
                        }

                        if (needUpdate)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service isn't bound.
                case 19:
                    if (null != playlist)
                    {
                        track = playlist.getItem(offset);
                        if (null != track)
                        {
                            if (null == audioCacheService)
                            {
                                // The connection isn't live; start the service with the request
                                Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DELETE",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Not our menu item; pass it on to the superclass
                    return super.onContextItemSelected(item);
            }

            // Any known group counts as handled, even when its checks skipped the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and the list, restores saved dialog, refresh and title state, reads an
     * auto-play request from a fresh launch, then either loads or builds the playlist unless the
     * manager is already busy with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Normal initialization
        super.onCreate(savedInstanceState);

        // Create our local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the action bar title
        setToolbarTitle(R.string.Audio352285_activity_title);

        // Inflate the music controls
        final ViewStub musicControlsHolder = (ViewStub)findViewById(R.id.music_controls);
        if (null != musicControlsHolder)
        {
            musicControlsHolder.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            musicControlsHolder.setInflatedId(View.NO_ID);
            if (null == musicControlsHolder.inflate())
                musicControlsHolder.setVisibility(View.GONE);
        }

        // Set up the button OnClick listeners
        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton)
        {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton)
        {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton)
        {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton)
        {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app label id feeds the share fallback text.
        if (-1 == localStatusTextResId)
            localStatusTextResId = AppInfo.getLabelId(this);

        // Set if a track info dialog was showing or being prepared before the activity was recreated
        boolean restoringTaskAfterDestroy;

        // Restore any saved state
        if (null != savedInstanceState)
        {
            // Restoration is needed when the info dialog was showing or a lookup was still
            // running, which a saved pendingTrack shows.
            restoringTaskAfterDestroy = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTaskAfterDestroy;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrack)
                restoringTaskAfterDestroy = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTaskAfterDestroy = false;

        // Check for a play request
        final Intent intent = getIntent();
        // Read only on a fresh launch, so recreating the screen after rotation doesn't play the
        // track again.
        if (null != intent && null == savedInstanceState)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is made here and
        // playlist stays unset in onCreate.
        if (!Audio352285_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Create and load a playlist to use
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio352285_track_types,
                                                       R.array.Audio352285_track_files);

            if (playlistExpandable)
            {
                // Load the playlist from storage
                needRefreshAction = true;     // Ensure we show the refresh button
                // 86400000 ms is 24 hours; 0 is passed when the info dialog or its lookup is being
                // restored.
                loadPlaylist((!showingTrackInfo && !restoringTaskAfterDestroy) ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist from the pre-defined tracks
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio352285/playlist_0";
                final Playlist.PlaylistExpander resourceExpander =
                        expander.withResources(this,
                                                   R.array.Audio352285_track_files,
                                                   R.array.Audio352285_track_titles,
                                                   R.array.Audio352285_track_descriptions,
                                                   R.array.Audio352285_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                // Built synchronously, so the list can be shown at once without waiting for a
                // broadcast.
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            if (null == savedInstanceState)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio352285_track_types,
                                                           R.array.Audio352285_track_files);
                // On recreation these flags come from the saved state instead.
                needRefreshAction = playlistExpandable;
            }

            if (Audio352285_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Go straight to music volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Init ads
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the current display rotation
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
            displayRotation = display.getRotation();

        // -1 means derive the colours from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs: 3 is the cancellable progress spinner of a lookup, 2 the
     * track info dialog. The framework calls this once per id and reuses the dialog until
     * removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 3:
                // Progress while getting track information
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling the spinner stops a running task and clears the lookup state;
                    // with no task the dialog just closes.
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancel the track information retrieval task
                        MetadataLoadTask task = pendingTask;
                        if (null != task)
                        {
                            task.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // Track information
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Both closing paths clear the flag, so it is no longer saved as
                                // showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes share and refresh, and remembers the refresh
     * item so startRefreshAnimation can drive it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh action only if it is needed
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts now that the item is there.
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            // Nulled so startRefreshAnimation defers instead of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad after the base class handles the delayed load.
        super.onDelayedAdLoad();
        // Init ads
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the lookup and service references before the base
     * teardown.
     */
    @Override
    public void onDestroy()
    {
        // Stop track info task if it's running
        MetadataLoadTask task = pendingTask;
        if (null != task)
        {
            task.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;

        // Normal teardown
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // false lets the base class also process the item.
        boolean handled;

        switch (item.getItemId())
        {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh the playlist
                saveListPosition();

                // The scroll position is saved first so refreshList can return to it once the
                // expanded list arrives.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Without a playlist the repeat choices fall through to the base class.
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            // Share text prefers the service's now-playing text plus the URI of a remote current
            // item, then the activity playlist's current item, and finally the app label.
            case R.id.share:
            {
                // Get the current item description
                String text = "";
                AudioService service = audioService;
                if ((null != service) && service.hasTrack())
                {
                    String title = service.getNowPlayingText();
                    // The no_track text is never shared as a title.
                    if ((null != title) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = service.getCurrentItem();
                    if ((null != currentItem) && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else if ((null != playlist) && (-1 != playlist.getCurrentIndex()))
                {
                    text = listeningToText(playlist.getCurrentItem());
                }
                if (0 == text.length())
                    text = getString(R.string.listening_to, AppInfo.getLabel(this, localStatusTextResId));

                // Send the share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;      // May still be handled elsewhere
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;      // May still be handled elsewhere
                break;

            case R.id.stop:
                // Send a stop request
                if (null != audioService)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;      // May still be handled below
                break;
        }

        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position each time the screen leaves the foreground and resets the
     * configuration flag.
     */
    @Override
    public void onPause()
    {
        // Standard pause handling
        super.onPause();

        // Save the current list position
        saveListPosition();

        configurationChanging = false;
    }

    /**
     * Called before each show of a managed dialog, including dialogs the framework restores after
     * recreation. For dialog 2 it copies the cached strings into the view; for dialog 3 it starts
     * the lookup for pendingTrack, whose callbacks end in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (2 == id)
        {
            // Set the dialog string items
            if ((showingTrackInfo) && (null != trackInfoView))
            {
                TextView textView;

                // Set the title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != textView)
                    textView.setText(((null != trackInfoTitle) && (trackInfoTitle.length() > 0))
                                     ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Set the artist fields
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0))
                {
                    if (null != artistHeading)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (null != artistLine)
                        artistLine.setVisibility(View.VISIBLE);
                    if (null != artistText)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != artistHeading)
                        artistHeading.setVisibility(View.GONE);
                    if (null != artistLine)
                        artistLine.setVisibility(View.GONE);
                    if (null != artistText)
                        artistText.setVisibility(View.GONE);
                }

                // Set the album fields
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0))
                {
                    if (null != albumHeading)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (null != albumLine)
                        albumLine.setVisibility(View.VISIBLE);
                    if (null != albumText)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != albumHeading)
                        albumHeading.setVisibility(View.GONE);
                    if (null != albumLine)
                        albumLine.setVisibility(View.GONE);
                    if (null != albumText)
                        albumText.setVisibility(View.GONE);
                }

                // Set the year fields
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((null != trackInfoYear) && (trackInfoYear.length() > 0))
                {
                    if (null != yearHeading)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (null != yearLine)
                        yearLine.setVisibility(View.VISIBLE);
                    if (null != yearText)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != yearHeading)
                        yearHeading.setVisibility(View.GONE);
                    if (null != yearLine)
                        yearLine.setVisibility(View.GONE);
                    if (null != yearText)
                        yearText.setVisibility(View.GONE);
                }

                // Set the shoutcast fields
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0))
                {
                    if (null != shoutcastHeading)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (null != shoutcastLine)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (null != shoutcastText)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != shoutcastHeading)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (null != shoutcastLine)
                        shoutcastLine.setVisibility(View.GONE);
                    if (null != shoutcastText)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Set the description fields
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0))
                {
                    if (null != descriptionHeading)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (null != descriptionLine)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (null != descriptionText)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Set the scroll position in a post so it happens after the text is displayed
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (null != descriptionHeading)
                        descriptionHeading.setVisibility(View.GONE);
                    if (null != descriptionLine)
                        descriptionLine.setVisibility(View.GONE);
                    if (null != descriptionText)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (3 == id)
        {
            // Start the task that retrieves the track information
            final AudioItem track = pendingTrack;
            if (null != track)
            {
                // Live streams query the station with RemoteTrackInfoTask unless the URI already
                // failed; files use FileMetadataTask and assets AssetInfoTask.
                if (track.type.isLiveStream())
                {
                    if (isDifferentFromLastBad(track.uri))
                    {
                        // Create and start the remote task
                        pendingTrack = track;
                        // Listener statistics go to showTrackInfo with no tags.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.Listener()
                        {
                            @Override
                            public void onResult(ListenerStats stats)
                            {
                                showTrackInfo(track, stats, null);
                            }

                            @Override
                            public void onError(String badHtml, int errorCode)
                            {
                                // Only error codes -3 and -1 keep the bad HTML on the activity.
                                if ((-3 == errorCode) || (-1 == errorCode))
                                    lastBadHtml = badHtml;
                            }
                        });
                        // Stored before execute so a cancel on the spinner can reach the task.
                        pendingTask = task;
                        task.execute(track.uri);
                    }
                    else
                    {
                        // The URL is known to be bad; show the information we have
                        showTrackInfo(track, ListenerStats.empty(), null);
                    }
                }
                else
                {
                    pendingTrack = track;
                    // Shared by both local branches; the tags are handed to showTrackInfo as they
                    // arrive.
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo tags)
                        {
                            showTrackInfo(track, null, tags);
                        }
                    };
                    if (track.isAsset())
                    {
                        // Create and start the asset metadata retrieval task
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try
                        {
                            // Prefix the asset path with the playlist folder if one is set
                            String assetPath = track.uri;
                            // For example folder music and uri song.mp3 open music/song.mp3 from
                            // the assets.
                            String subdir = playlist.folder;
                            if ((null != subdir) && !"".equals(subdir))
                            {
                                assetPath = subdir + "/" + assetPath;
                            }

                            // openFd throws when the asset is missing or stored compressed, which
                            // the catch below handles.
                            task.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // Clear the asset task state
                            pendingTask = null;
                            pendingTrack = null;

                            // Dismiss the "waiting" prompt
                            if (null != uiHandler)
                            {
                                // Posted, so the removal runs after onPrepareDialog returns.
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Create and start the metadata retrieval task
                        FileMetadataTask task = new FileMetadataTask(listener);
                        pendingTask = task;
                        task.execute(track.uri);
                    }
                }
            }
            else
            {
                // Nothing to retrieve; dismiss the progress dialog
                if (null != uiHandler)
                {
                    // Without a track there is nothing to look up, so the spinner is removed.
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes, read through the
     * preference-first getters.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the current menu state
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleMenu)
        {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (null != shuffleSubmenu)
            {
                MenuItem shuffleItem = shuffleSubmenu.findItem((Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode()) ?
                                                               R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != shuffleItem)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (null != repeatMenu)
        {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (null != repeatSubmenu)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(menuId);
                if (null != repeatItem)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a set-sound flow started by setItemAsSound; a denial simply ends it. The pending
     * state is cleared for every request code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // We have the necessary permission; continue with pending file
                    setItemAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // We have the necessary permission; continue with pending file
                    setItemAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // We have the necessary permission; continue with pending file
                    setItemAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending state for the file
        pendingPermissionRequest = -1;
        pendingPermissionTrack   = -1;
    }

    /**
     * Only expandable playlists react: a playlist the manager last expanded is expanded again, one
     * it last saved is reloaded with a 24-hour maximum age, and any other status leaves the
     * current list.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // Display interstitial ad
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio352285_PlaylistManager.readStatus(this);

            if (PlaylistStatus.EXPANDED == status)
            {
                expandPlaylist();
                return;
            }
            if (PlaylistStatus.SAVED == status)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        // Standard resumed initialization
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Save the "is configuration changing" flag
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the lookup target, the bad URL, the dialog flag and scroll
     * offset, the cached info strings, the refresh flags and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Standard save instance state
        super.onSaveInstanceState(outState);

        // Save the item whose information is being retrieved
        if (null != pendingTrack)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastBadHtml);

        // Save any "in progress" state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track information
        if (showingTrackInfo && (null != trackInfoView))
        {
            // The offset is read from the live view so the dialog reopens where it was scrolled.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView)
            {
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

        // Save any pending refresh state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services, registers the receivers and
     * redraws. Binding completes later in the connection callbacks, so the redraw here may show
     * the idle state until onServiceConnected redraws again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Create the broadcast receivers
        if (null == audioServiceReceiver)
        {
            IntentFilter filter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.broadcast.STATE_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.POSITION_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.TRACK_CHANGED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (null == setRingtoneReceiver)
        {
            IntentFilter filter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (null == playlistManagerReceiver)
        {
            // Listen for playlist changes
            IntentFilter filter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.Audio352285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352285.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Set the display from our audio service information
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves the playlist when the manager is idle, stops the sync, unbinds,
     * unregisters, drops view references and stops the refresh animation.
     */
    @Override
    public void onStop()
    {
        // Standard stop activity
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio352285_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop the cache synchronization task if it is running
        if (null != cacheSyncTask)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound)
        {
            // Only unbinds once the connection completed; serviceBinding is reset too so the next
            // onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Destroy the service receivers
        if (null != audioServiceReceiver)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear any references to views that may have been destroyed
        trackTitleView = null;
        seekBar = null;

        // Kill any running animation
        stopRefreshAnimation();
    }

    /**
     * A mainColor of -1 leaves the controls' background unchanged; the text colour is applied
     * either way, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int textPrimaryColor)
    {
        // Use the swatch color for the music controls background
        if (mainColor != -1)
        {
            toolbarColor = mainColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textPrimaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout for the whole screen, installed during the base activity's setup.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the activity's,
     * keeps the current modes and is pushed to the service; a failed load triggers an expansion,
     * and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // We receive a number of actions; check which one we got
            String action = intent.getAction();

            if ("com.zensator.mcbruninho.vocemeconquistou.Audio352285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only update the service if it isn't playing a different playlist
                boolean updateActivePlaylist = (null != audioService) &&
                                               ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSameAs(playlist));

                // Save the current playlist params
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the new playlist to render the list
                Playlist newPlaylist = Audio352285_PlaylistManager.getCurrentPlaylist();
                // updateActivePlaylist was computed against the old list, so the service is only
                // updated if it had no list or held this screen's playlist.
                if (null != newPlaylist)
                {
                    // Use the new playlist, but preserve the existing repeat and shuffle modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the modified playlist in the local file cache
                    savePlaylist();

                    if (updateActivePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // The blink is restored when the service is paused on the new list.
                    if ((null != audioService) && isPlayingCurrentPlaylist() &&
                            (AudioService.PlaybackState.Paused == audioService.getState()))
                    {
                        if (null != blinkTimer)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist and save the results
                expandPlaylist();
            }
            else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Only update the service if it isn't playing a different playlist
                boolean updateActivePlaylist = (null != audioService) &&
                                               ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSameAs(playlist));

                // Save the current playlist params
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the result of the playlist expansion
                Playlist newPlaylist = Audio352285_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist)
                {
                    // Use the new playlist, but preserve the existing repeat and shuffle modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the display with the new data
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateActivePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Make the refresh button stop animating
                stopRefreshAnimation();
            }
            else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352285.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS");
                if (null != status)
                {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
                    switch (enumStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Follows the audio service's broadcasts, but only while the service holds this screen's
     * playlist. State changes drive the buttons, blink and list rows and start a cache sync pass;
     * position and text changes update the bar and title; errors appear as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // We receive a number of actions; check which one we got
            String action = intent.getAction();

            // Ignore the intent if the player isn't playing this playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the new state and update the screen accordingly
                final String state = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.STATE");
                intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state string.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (null != audioService)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Preparing counts as playing for the buttons, so pause is offered at
                        // once.
                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        // Reset the playback position
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekPosition();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // Blank the text view unless it shows the "no track" text
                        if ((null != statusText) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // A full refresh restarts the once-per-second progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (null != blinkTimer)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Update the list view to show the state
                final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (null != listAdapter)
                    listAdapter.notifyDataSetChanged();
                // Each state change reruns the sync so cache rows reflect the new playing track.
                startCacheSync();
            }
            else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.POSITION_CHANGED".equals(action))
            {
                // Get the new position and update the seek position and the time
                if (null != seekBar)
                {
                    // Defaults to 0 when the extra is absent.
                    final int position = intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text becomes an empty title while the
                // service is stopped and some other text is showing.
                if ((null != text) && (text.length() != 0))
                {
                    // Don't overwrite other text while the service is stopped
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                // Update the status text
                setTrackTitle(text);
            }
            else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.ERROR".equals(action))
            {
                // Show the error message, if any
                String message = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.ERROR_MESSAGE");
                if (null != message)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist track with the
     * files on disk and, when the audio service is known, with the player's state. Cached flags
     * are dropped for missing files and set for downloaded ones that exist, queued downloads
     * restart on Wi-Fi, and stale PLAYING or STREAMING marks become STOPPED while the active track
     * gets STREAMING, PLAYING or PAUSED. It returns whether anything changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; all state is read through it.
         */
        Audio352285 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist targetPlaylist = activity.playlist;
            boolean needUpdate = false;

            if ((null != targetPlaylist) && (null != activity.audioCacheService))
            {
                // The Wi-Fi flag is read once per run. cacheValid below depends only on the cached
                // files on disk, not on the network.
                boolean downloadableNetwork = NetworkUtils.isWifi();

                if (null != activity.audioService)
                {
                    // Get information about the currently active track
                    boolean activePlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is active, tracks are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem activeTrack = activePlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int totalItems = activity.playlist.size();
                    for (int pos = 0; pos < totalItems; pos++)
                    {
                        // Checked per track, so cancel(true) ends the pass between tracks.
                        if (isCancelled())
                            break;

                        AudioItem track = activity.playlist.getItem(pos);
                        if (null != track)
                        {
                            String url = track.uri;
                            boolean activeTrackSelected = track.isSameAs(activeTrack);

                            // Synchronize the cache item for this URL with the cached files
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.cached)
                                {
                                    // Valid means a non-empty file name that exists in the cache
                                    // directory; for example fileName a.mp3 checks a.mp3 inside
                                    // getCacheDirectory().
                                    boolean cacheValid = ((null != activity.audioCacheService) &&
                                                          (null != item.fileName) &&
                                                          (item.fileName.length() > 0) &&
                                                          new File(activity.audioCacheService.getCacheDirectory(), item.fileName).exists());
                                    if (!cacheValid)
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheValid = ((null != activity.audioCacheService) &&
                                                          (null != item.fileName) &&
                                                          (item.fileName.length() > 0) &&
                                                          new File(activity.audioCacheService.getCacheDirectory(), item.fileName).exists());
                                    // A finished download whose file exists is flagged as cached;
                                    // without the file the record drops back to NONE.
                                    if (cacheValid)
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState state = item.state;

                                // Queued downloads restart only on Wi-Fi and only for
                                // downloadable, non-live tracks.
                                if (downloadableNetwork && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Restart queued downloads
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // The item is marked active but the player isn't playing it
                                    if (!activePlaylistPlaying || !activeTrackSelected)
                                    {
                                        // STOPPED replaces a playing mark the player no longer
                                        // backs.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // Mirror the player state on the active track
                            if (activePlaylistPlaying && activeTrackSelected)
                            {
                                // isStreaming selects between the two playing marks.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run.
                    int totalItems = activity.playlist.size();
                    for (int pos = 0; pos < totalItems; pos++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem track = activity.playlist.getItem(pos);
                        if (null != track)
                        {
                            String url = track.uri;

                            // Synchronize the cache item for this URL with the cached files
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.cached)
                                {
                                    boolean cacheValid = ((null != activity.audioCacheService) &&
                                                          (null != item.fileName) &&
                                                          (item.fileName.length() > 0) &&
                                                          new File(activity.audioCacheService.getCacheDirectory(), item.fileName).exists());
                                    if (!cacheValid)
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheValid = ((null != activity.audioCacheService) &&
                                                          (null != item.fileName) &&
                                                          (item.fileName.length() > 0) &&
                                                          new File(activity.audioCacheService.getCacheDirectory(), item.fileName).exists());
                                    if (cacheValid)
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (null != activity.playlist)
            {
                // No cache service; nothing to synchronize
                AudioCacheService service = activity.audioCacheService;
            }

            return needUpdate;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // doInBackground returns a Boolean, so the cast holds.
            Boolean needUpdate = (Boolean)result;
            // A cancelled task skips the redraw.
            if (!isCancelled() && needUpdate && (null != activity.recyclerView))
            {
                // Update the UI with the items that are now cached/not cached
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
