/*
 * Runs a music screen that lists one playlist, steers a separate audio service through
 * start-service intents and redraws its controls from that service's local broadcasts. The
 * playlist is built from resource arrays or obtained from a playlist-manager service, which
 * returns results through a static slot plus a broadcast; receivers then swap the shared playlist
 * field and pass it to the audio service while keeping the current track. onStart binds the audio
 * and cache services and registers the receivers, and onStop undoes all of it. Shuffle and repeat
 * modes persist in shared preferences and outrank modes stored in playlists.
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
import android.content.pm.PackageManager;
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

import com.zensator.mcbruninho.vocemeconquistou.AudioService.PlaybackState;
import com.zensator.mcbruninho.vocemeconquistou.CacheItem.CacheState;
import com.zensator.mcbruninho.vocemeconquistou.Playlist.PlaylistSource;
import com.zensator.mcbruninho.vocemeconquistou.Playlist.RepeatMode;
import com.zensator.mcbruninho.vocemeconquistou.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio352352 extends AndromoActivity implements
        View.OnClickListener, TrackListAdapter.OnTrackSelectedListener,
        TrackListAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so this receiver may touch views
     * directly. It is registered in onStart for five audio-service actions and unregistered in
     * onStop, so nothing here runs while the screen is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)  {
            String action;

            action = intent.getAction();

            // The service reports on whatever playlist it holds; when that is another screen's
            // list, this screen ignores every broadcast and keeps the idle look that
            // refreshPlayerUi gave it.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.STATE_CHANGED".equals( action )) {

                String stateName = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.STATE");
                intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
                // The extra must name a PlaybackState constant exactly; Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                PlaybackState newState = PlaybackState.valueOf(stateName);
                switch (newState) {

                    // refreshPlayerUi re-reads duration and position and posts the one-second seek
                    // updater, and the blinking that marks a pause is stopped so the elapsed time
                    // stays visible.
                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Pausing starts the blinker, which toggles the elapsed-time view; the
                    // Playing, Preparing and Stopped cases all stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // A track is being prepared: its title comes from the service now, the pause
                    // button is shown so a second tap can pause, and the time display is reset to
                    // 0:00 until position broadcasts arrive.
                    case Preparing:
                        if (Audio352352.this.audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (Audio352352.this.seekBar != null) {
                            Audio352352.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // onStop nulls seekBar, so after a restart this case may run before
                    // refreshPlayerUi has looked the view up again.
                    case Stopped:
                        if (Audio352352.this.seekBar == null) {
                            Audio352352.this.seekBar = (SeekBar)Audio352352.this.findViewById(R.id.seekbar);
                        }
                        if (Audio352352.this.seekBar != null) {
                            Audio352352.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A title other than the no_track string is blanked, while the no_track
                        // string itself is kept. Example: stopping a track titled "Song A" leaves
                        // an empty title.
                        if (Audio352352.this.statusText != null) {
                            if (!Audio352352.this.statusText.equals(Audio352352.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                }

                // Every state change ends here, including states not matched above: rows are
                // redrawn and a new cache sync runs, so per-track cache states such as PLAYING or
                // PAUSED follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();

            } else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.POSITION_CHANGED".equals(action)) {

                if (Audio352352.this.seekBar != null) {
                    // The position uses the same unit as getDuration, which refreshPlayerUi set as
                    // the bar's maximum, so it goes onto the bar unchanged and is formatted for
                    // the label.
                    int seekPosition = intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.SEEK_POSITION", 0);
                    Audio352352.this.seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An absent or empty text becomes the no_track string. Otherwise, while the
                // service is stopped and the title shows anything but no_track, the text is
                // replaced with an empty string, as the Stopped case does; for example, a stopped
                // service announcing a new title while "Song A" is shown leaves the title empty.
                String nowPlayingText = intent.getStringExtra( "com.zensator.mcbruninho.vocemeconquistou.extra.NOW_PLAYING_TEXT" );
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = Audio352352.this.getString(R.string.no_track);
                } else {
                    if (Audio352352.this.audioService != null) {
                        PlaybackState state = Audio352352.this.audioService.getState();
                        if (state == PlaybackState.Stopped) {
                            if (Audio352352.this.statusText != null ) {
                                if (!Audio352352.this.statusText.equals(Audio352352.this.getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.ERROR".equals(action)) {

                // Errors are shown in the title area; a broadcast without a message leaves the
                // current title unchanged.
                String errorMessage = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)  {
            String action;

            action = intent.getAction();
            if ("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results of the playlist-manager service. The playlist itself is not in the intent:
     * the manager leaves it in a static slot read by getLoadedPlaylist, and the broadcast only
     * says which action finished.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)  {
            String action;

            action = intent.getAction();
            if ("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, because it compares the service's list
                // with the list this screen showed until now: true when a service is bound and it
                // has no list or holds this same playlist.
                boolean autoStart = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read before the swap and copied onto the new list, so a loaded list
                // takes the current shuffle and repeat setting instead of whatever it carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio352352_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {

                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    newList = playlist;

                    // Passes the new list to the service while trying to keep the index of the
                    // track that is playing; see syncServicePlaylist.
                    syncServicePlaylist(newList);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list, now carrying the current modes, is handed back to
                    // the manager to be written to the playlist file.
                    savePlaylistFile();

                    // Repeats the hand-over that syncServicePlaylist may already have done and
                    // resets the start position to 0.
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // refreshPlayerUi does not start the blinker, so a track paused on this list
                    // gets it started here.
                    if ((audioService != null) && isCurrentPlaylistPlaying()) {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

            } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: the list is rebuilt from the resource arrays, which
                // also starts the refresh animation until PLAYLIST_EXPANDED or an expansion error
                // arrives.
                expandPlaylist();
            } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED, except that the list is not saved here, since
                // expandPlaylist asked the manager to save after expanding, and the player
                // controls are not refreshed.
                boolean autoStart = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio352352_PlaylistManager.getLoadedPlaylist();

                if (newList != null) {

                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    newList = playlist;

                    syncServicePlaylist(newList);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a list came back, so the refresh indicator does not stay on
                // after an expansion finishes.
                stopRefreshAnimation();

            } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING has an effect, ending the refresh animation; other statuses are
                // ignored.
                String statusName = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Runs the cache sync task; a running one is cancelled first, as onStop does.
    private void startCacheSync() {
        // Cancelling with interruption allowed lets the old task's loop stop early, since it
        // checks isCancelled on every track, and AsyncTask then skips its onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads playlist, audioService and audioCacheService through this reference, so
        // it must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /*
     * We have a new loaded playlist, but we don't want to stop playing
     * the current track. Instead, find the current track and update its index.
     * 1. If current track's index is valid and the current track matches
     * what is in the new list at that same index, use the index as is.
     * 2. Otherwise, get the now playing item, if any, and search for the object
     * in the new playlist. If the object is found, that's the new index.
     * 3. If the object was not found, look for the object's URL.
     * 4. If nothing was found, use -1.
     */
    private void syncServicePlaylist(Playlist newList) {

        // Without a bound service there is nothing to sync; the new list only becomes this
        // screen's playlist in the caller.
        if ((audioService != null) && (newList != null)) {

            Playlist current = audioService.getPlaylist();
            if (current != null) {

                if (!current.matches(playlist)) {

                    // A service busy with some other playlist is left untouched: returning here
                    // also skips the setPlaylist call at the end.
                    if (!current.isSameAs(newList)) {
                        return;
                    }

                    // The service's own current index is trusted only when it still points at the
                    // item the service reports as current, compared with AudioItem.areSame.
                    int newIndex = current.getCurrentIndex();
                    if ((newIndex == -1) || !AudioItem.areSame(current.getItem(newIndex), audioService.getCurrentItem())) {

                        // Get currently playing item and search in the new list
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newList.indexOf(currentItem);
                            if (newIndex == -1) {

                                // If item is not in new playlist by object search by url
                                newIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // A search result of -1, or any index the new list rejects, is not applied, so
                    // the new list keeps the current index it arrived with.
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // The state is copied whenever the service had a list, so saveListPosition later
                // writes the service's real state for this list.
                newList.playbackState = audioService.getState();
            }

            // Make the new playlist current
            audioService.setPlaylist(newList);
            // Reached also when the service had no list, so a first load gives the service this
            // screen's playlist.
            audioService.startPosition = 0;
        }
    }

    /**
     * Adapter callback for a tapped row; a negative index means no valid row and is ignored.
     */
    @Override
    public void onTrackSelected(int index) {

        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu entries carry the track index as their item id and the action in their group id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Nothing is added for an index the playlist rejects.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {

                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Setting a ringtone is offered only where telephony exists;
                // startSetRingtoneService checks the same thing again before starting the service.
                if (ringtoneEnabled) {
                    if (isPhoneDevice()) {
                        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    private static boolean enabled = true;
    private static AndromoActivity.ActivityNavigator parentChecker = new AndromoActivity.ActivityNavigator();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Resolved once in onCreate; used for the share text when a track yields no text.
     */
    int appLabelId = -1;
    /**
     * Track to start once both the list and the service are ready, read from the launching intent
     * on a fresh start only. onServiceConnected or refreshPlaylistView consumes it and resets it
     * to -1, so a later rebind does not play it again.
     */
    private int autoPlayTrackIndex = -1;
    private int displayRotation = -1;
    /**
     * Last text passed to setTrackTitle, even when the view was not found. It is compared with the
     * no_track string to decide whether a title may be overwritten, and saved across recreation.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous one and onStop cancels
     * and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private android.view.View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog (id 2). They are filled
     * before showDialog(2), copied into views by onPrepareDialog and saved in onSaveInstanceState,
     * so a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while the progress dialog (id 3) is up;
     * onPrepareDialog reads it to choose a loader, and it is saved so the fetch restarts after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running loader for track information, cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    MetadataLoadTask infoLoadTask;
    /**
     * Set by the remote stats loader's error callback and compared with a stream's URI by
     * isNewErrorHtml; a match makes onPrepareDialog show the plain track info without a new
     * request. Declared volatile so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager; such a
     * list is loaded from, and saved to, the playlist file instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until the menu is created, or when refreshNeeded
     * is false and the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for while refreshItem was still null;
     * onCreateOptionsMenu replays it once the item exists.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action stays in the menu; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True from showDialog(2) until the dialog is dismissed with OK or cancelled; it keeps
     * onPrepareDialog filling views and decides whether the scroll position is saved.
     */
    boolean trackInfoShowing;
    /**
     * The list this screen shows. It can be the very object the service holds, adopted in
     * onServiceConnected, so changes to its index or order then also reach the service.
     */
    private Playlist playlist;
    private CacheConnectionState pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Pending ringtone request across the permission dialogs: the code is 1, 2 or 3 for ringtone,
     * notification or alarm, and pendingRingtoneType holds the track index passed in as
     * requestType. Both are -1 when nothing is pending and are cleared on every exit path of the
     * chain.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private int toolbarSwatchColor;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced, instead of a new toast being created for each
     * message.
     */
    private Toast toast = null;
    /**
     * Tints for the player controls until applyToolbarColors replaces them: active for buttons and
     * times, inactive for the shuffle and repeat indicators when they are off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBound follows the connection callbacks; serviceBindRequested stops onStart from
     * issuing a second bind while one from onStart or playTrack is still pending. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Switches for context-menu entries and the share action; each entry is added only when its
     * switch is on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blinker applies on its next run.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; loader
     * callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to the audio service, bound in onStart or playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder exposes the service through serviceRef; get() may yield null, hence the
            // null checks that follow.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            /*
             * Update the user interface with the correct buttons
             */
            refreshPlayerUi();

            /*
             * If this is the active list and the track is paused,
             * blink the elapsed time.
             */
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            /*
             * Set the active playlist.
             */
            if ((playlist != null) && (audioService != null)) {
                // An empty service takes this screen's list. A service already holding the same
                // playlist keeps its object and this screen adopts it, so both share one instance
                // and the adapter is pointed at it. A service holding another list is not changed
                // here.
                Playlist active = audioService.getPlaylist();
                if ((active == null) || (active.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {

                    // If the active playlist matches this one, reference it directly
                    if (playlist.isSameAs(active)) {
                        playlist = active;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Set this playlist in the adapter
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(active);
                        }
                    }
                }

                // A pending auto-play track starts now that a service is available, then is
                // cleared so it cannot fire again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Same binder pattern as the audio connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The cache service is switched to the shared cache file and the per-screen file is
            // merged and deleted before the first sync runs, so the sync sees the entries those
            // calls leave.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio352352_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible; stopTitleBlink stops the
     * blinker and forces the view visible so the time is not left hidden.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Audio352352.this.currentTimeView != null) {
                Audio352352.this.currentTimeView.setVisibility(Audio352352.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio352352.this.blinkVisible = !Audio352352.this.blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar to the service's position and reposts itself after 1000 ms while the
     * service plays. The chain ends on its own when playback stops or after onStop nulls seekBar.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar theSeekBar = Audio352352.this.seekBar;
                if (theSeekBar != null) {
                    String text;
                    int newPosition = audioService.getPosition();
                    // -1 means no position: the bar receives -1, which ProgressBar clamps to its
                    // minimum, and the label shows 0:00.
                    if (newPosition != -1) {
                        theSeekBar.setProgress(newPosition);
                        text = TimeFormatter.format(newPosition);
                    } else {
                        theSeekBar.setProgress(newPosition);
                        text = "0:00";
                    }
                    Audio352352.this.setCurrentTimeText(text);
                    if (audioService.isPlaying()) {
                        theSeekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item: its title followed by the artist, album and year that are
     * present, in parentheses and comma separated, plus the URI for remote items, all wrapped in
     * the listening_to format. Example: title "Song", artist "Ana", no album, year "1999", local
     * file gives "Song (Ana, 1999)".
     */
    private String buildNowPlayingText( AudioItem item ) {
        String nowPlayingText;
        String title;
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        nowPlayingText = "";
        if (item != null) {
            title = item.title;
            // Without a title the text is the item's URI alone; with neither, the text stays empty
            // and only the listening_to format remains.
            if ((title == null) || (title.length() <= 0)) {
                title = item.uri;
                if ((title != null) && ( title.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            } else {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasAlbum = ((album != null) && (album.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));
                // Parentheses are added only when at least one of the three fields is present;
                // each field after the first is preceded by a comma and a space.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }

                // Remote items also show their URI after a space, so "Song (Ana)" becomes "Song
                // (Ana) " followed by the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlayingText = title;
            }
        }

        // Even a null item goes through the format, so callers get the format's own text around an
        // empty value.
        nowPlayingText = getString( R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Second step of the ringtone chain, after WRITE_SETTINGS is granted. requestCode 1, 2 or 3
     * picks ringtone, notification or alarm and requestType carries the track index. With storage
     * permission already granted the service starts at once; otherwise the answer arrives in
     * onRequestPermissionsResult, which reads the stored pending values.
     */
    private void ensureStoragePermission(int requestCode, int requestType) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = requestType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // The rationale dialog appears when the user denied the permission before; OK then
                // issues the request with the stored code, and any other outcome clears the
                // pending pair.
                showPermissionDialog( this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio352352.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 start nothing, but the pending pair is still cleared.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds; callers pass 86400000, which is 24 × 60 × 60 × 1000 or one day, or 0. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale( long maxAge ) {
        Intent intent;

        intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.LOAD", null, this,
                Audio352352_PlaylistManager.class);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", "Audio352352_playlist.json");
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Request code 50 is the system write-settings screen opened by ensureWriteSettingsPermission.
     * If the permission was granted there and a request is pending, the chain continues with the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if (canWriteSettings()) {

                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the track info dialog for a stream, with listener statistics when newStats holds real
     * values. All dialog work is posted to handler, so loader callbacks may call this from any
     * thread; the progress dialog (id 3) is removed before the info dialog (id 2) is shown.
     */
    private void showTrackInfo( final AudioItem item, final ListenerStats newStats ) {

        infoLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);
                    final ListenerStats stats = newStats;
                    String title;
                    String shoutCast;
                    // ListenerStats.empty() is compared by reference as the no-data marker: with
                    // it, the dialog shows only the item title and an empty statistics section,
                    // which onPrepareDialog then hides.
                    if ((stats != null) && (stats != ListenerStats.empty())) {

                        String separator = System.getProperty("line.separator");
                        if (stats.getDescription().length() > 0) {
                            title = item.title + separator + separator + stats.getDescription();
                        } else {
                            title = item.title;
                        }

                        // One line per statistic, joined with the platform line separator; status
                        // 0 reads as offline and any other value as online.
                        shoutCast = Audio352352.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                Audio352352.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator +
                                Audio352352.this.getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
                                Audio352352.this.getString(R.string.metadata_max_listeners, stats.maxListeners) + separator +
                                Audio352352.this.getString(R.string.metadata_bitrate, stats.bitrate);

                    } else {
                        shoutCast = "";
                        title = item.title;
                    }

                    Audio352352.this.trackInfoTitle = title;
                    Audio352352.this.trackInfoShoutcast = shoutCast;

                    // Stream info has no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    Audio352352.this.trackInfoArtist = "";
                    Audio352352.this.trackInfoAlbum = "";
                    Audio352352.this.trackInfoYear = "";
                    Audio352352.this.trackInfoDescription = item.description;

                    Audio352352.this.trackInfoScrollY = 0;

                    Audio352352.this.trackInfoShowing = true;
                    Audio352352.this.showDialog(2);

                    Audio352352.this.isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle state: SHUFFLE keeps the current drawable and takes the active tint,
     * SEQUENTIAL resets the drawable and takes the inactive tint.
     */
    private void updateShuffleIcon( ShuffleMode shuffleMode ) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list, the service's list, the indicator and the
     * preferences, in that order. Turning shuffle on reorders this screen's list at once.
     */
    private void setShuffleMode( ShuffleMode shuffleMode, String message ) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist active;
        if (audioService != null) {
            active = audioService.getPlaylist();
        } else {
            active = null;
        }
        if (active != null) {
            active.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from this screen's
            // list, or when this screen has no list; if both fields reference one object, the
            // hasSameOrder check keeps it from being shuffled twice.
            if ((shuffleMode == ShuffleMode.SHUFFLE) && ((playlist != null) ? !active.hasSameOrder(playlist) : true)) {
                active.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Saved under PLAYLIST_MODE with a synchronous commit; getShuffleMode reads it back before
        // any playlist value.
        SharedPreferences pref = getPlayerPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state: ONE_TRACK gets the repeat-one drawable, OFF the plain drawable with
     * the inactive tint, ALL_TRACKS the plain drawable with the active tint applied at the end.
     */
    private void updateRepeatIcon( RepeatMode repeatMode ) {

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through its setRepeatMode call rather
     * than a field on its playlist; it is then stored on this screen's list and in preferences
     * under REPEAT_MODE.
     */
    private void setRepeatMode( RepeatMode repeatMode, String message ) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences pref = getPlayerPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog runs the separate cancel listener instead.
     */
    private void showPermissionDialog( String message,
                                       DialogInterface.OnClickListener listener,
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
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this screen's list, so playback from another screen leaves the play
     * button here.
     */
    private void updatePlayPauseButtons( boolean playing ) {

        boolean showPause;

        showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null gives false.
     */
    private boolean isNewErrorHtml( String html ) {

        if (html != null) {
            if (html.equals(lastBadHtml)) {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * First step of the ringtone chain when Settings.System.canWrite is false. OK opens the system
     * screen for this app's package with request code 50, and onActivityResult continues from
     * there with the pending pair stored here; cancel or dismissal clears it.
     */
    private void ensureWriteSettingsPermission(int requestCode, int requestType) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = requestType;
        showPermissionDialog(
                Audio352352.this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zensator.mcbruninho.vocemeconquistou"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast( String theText ) {

        if ((theText != null) && (theText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(theText);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls for the toolbar. tintColor -1 means no tint was given: the active
     * tint then comes from the toolbar theme's primary text color, or stays as it was when the
     * theme attribute is missing. The inactive tint is the theme's secondary text color derived
     * from the active tint, or equals the active tint without a theme.
     */
    private void applyToolbarColors( int tintColor ) {

        View view;
        int toolbarTheme;

        if (tintColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                activeTint = ThemeUtils.getPrimaryTextColor(themedContext);
            }
        } else {
            activeTint = tintColor;
        }
        inactiveTint = activeTint;

        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {

            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveTint = ThemeUtils.getSecondaryTextColor(themedContext, activeTint);
        }

        view = findViewById(R.id.play);
        if (view != null) {
            ImageView image = (ImageView)view;
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            ImageView image = (ImageView)view;
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.track_title);
        if (view != null) {
            TextView trackText = (TextView)view;
            trackText.setTextColor(activeTint);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            TextView currentText = (TextView)view;
            currentText.setTextColor(activeTint);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            ImageView image = (ImageView)view;
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            ImageView image = (ImageView)view;
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ImageView image = (ImageView)view;
            image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ImageView image = (ImageView)view;
            image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            TextView totalText = (TextView)view;
            totalText.setTextColor(activeTint);
        }
    }

    /**
     * Starts the ringtone service for the track at itemIndex. Checks run in order: storage
     * mounted, playlist present, item found, not a live stream, and telephony present for the
     * ringtone type; each failure shows a long toast instead.
     */
    private void startSetRingtoneService( int itemIndex, int ringtoneType ) {
        AudioItem selection;

        if (isStorageMounted()) {

            if (playlist != null) {
                selection = null;
                if (playlist.isValidIndex(itemIndex)) {
                    selection = playlist.getItem(itemIndex);
                }

                if (selection != null) {
                    // A live stream cannot be saved as a sound, so the toast names the requested
                    // type through getSetTypeLabel.
                    if (selection.type.isLiveStream()) {
                        Toast.makeText(Audio352352.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSetTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
						/*
						 * A ringtone can only be set on a device with phone service.
						 */
                        if (isPhoneDevice() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {

                            Intent intent;

                            intent = new Intent(Audio352352.this, SetRingtoneService.class);
                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_ITEM", selection);
                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            Audio352352.this.startService(intent);

                        } else {

                            Toast.makeText(Audio352352.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                } else {
                    Toast.makeText(Audio352352.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio352352.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(Audio352352.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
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
     * Plays the track at index: the index is set on this screen's list, the row's item is fetched
     * through the adapter, and only when it is found and a service is known does the service get
     * this list plus a play intent with TRACK_INDEX.
     */
    private void playTrack( int index ) {
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView must already exist from onCreate; the item comes from the adapter, which
        // refreshPlaylistView pointed at this playlist.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null) {

            /*
             * Hand the playlist to the service and ask it to play the track.
             */
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again and
                // makes refreshPlayerUi take the title from the service.
                titleView = null;

                // Make sure the player is bound to this activity
                if (!serviceBound) {
                    // When not yet bound, the play intent also serves for binding and the flag
                    // keeps onStart from binding a second time; once bound, the controls are
                    // refreshed directly.
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the comparisons elsewhere see the
     * latest requested title.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        View view;

        if (titleView == null) {
            view = findViewById(R.id.track_title);
            titleView = (TextView)view;
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. The empty list
     * built here goes into the manager's static slot first, carrying the key, source, current
     * modes and this activity's class name; the intent then supplies the resource IDs and asks for
     * the result to be saved. The refresh animation runs until PLAYLIST_EXPANDED or an expansion
     * error.
     */
    private void expandPlaylist() {

        Intent intent;

        intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio352352_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio352352/playlist_6";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio352352_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352352_track_files);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352352_track_titles);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio352352_track_descriptions);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352352_track_types);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", "Audio352352_playlist.json");
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the track list at the current playlist, restores the scroll position and then handles
     * a pending auto-play. The adapter is created on the first call and reused afterwards.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        TrackListAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio352352);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by saveListPosition, or row 0 when nothing was saved.
        restoreListPosition();

        boolean autoStart;
        if ((playlist != null) && (audioService != null)) {

            if (autoPlayTrackIndex >= 0) {
                autoStart = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play fires only if the service is stopped, or is paused on a different
                // list. For example, paused on this same list gives false and the track is not
                // started. The pending index is cleared either way.
                autoStart = audioService.isStopped() ||
                        (audioService.isPaused() && !autoStart);

                if (autoStart) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                // The auto-play flag follows the same rule but starts the first track.
                autoStart = playlist.isSameAs(audioService.getPlaylist());
                autoStart = audioService.isStopped() ||
                        (audioService.isPaused() && !autoStart);
                if (autoStart) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: return before autoPlayPending is reset.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Player modes live in a named preferences file, separate from this activity's own preferences
     * that hold the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved mode wins. getSavedRepeatMode defaults to OFF whenever preferences exist, so the
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode;

        repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode;

        shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private RepeatMode getSavedRepeatMode() {
        SharedPreferences pref;
        String repeatMode;
        RepeatMode mode;

        pref = getPlayerPreferences();
        mode = null;
        if (pref != null) {
            repeatMode = pref.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = RepeatMode.valueOf(repeatMode);
        }

        return mode;
    }

    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences pref;
        String shuffleMode;
        ShuffleMode mode;

        pref = getPlayerPreferences();
        mode = null;
        if (pref != null) {
            shuffleMode = pref.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(shuffleMode);
        }

        return mode;
    }

    /**
     * Uses getPreferences, the file private to this activity class, under the key listIndex.
     */
    private void restoreListPosition() {

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        int listIndex;
        if (pref != null) {
            listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, turning -1 (no fully visible row) into 0, together with
     * this list's playback state and current index; nothing is saved before layoutManager exists.
     */
    private void saveListPosition() {

        int listIndex;
        listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever the service's state; paused and
     * stopped count too.
     */
    private boolean isCurrentPlaylistPlaying() {

        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) WRITE_SETTINGS is granted at install, so only newer systems need the
     * runtime check.
     */
    private boolean canWriteSettings() {

        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE is treated as a device
     * without telephony.
     */
    private boolean isPhoneDevice() {

        TelephonyManager manager;
        boolean result;

        manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        result = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the action view is expanded and the flag cleared; without it the
     * flag records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        refreshAnimating = refreshItem == null;
        if ( refreshItem != null ) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshAnimation() {
        if ( refreshItem != null ) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Brings the player controls in line with the service. When the service holds this list, the
     * bar is enabled, its maximum set to the track duration, times and title updated and the seek
     * listener installed; otherwise everything returns to the idle look with the no_track title.
     * Nothing happens when the layout has no seek bar.
     */
    private void refreshPlayerUi() {

        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    String text;
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when unknown or showing
                    // no_track, so a more specific text such as an error message is kept.
                    if ((titleView == null)
                            || (statusText == null)
                            || statusText.equals( Audio352352.this.getString(R.string.no_track)) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is still the service's list; the
                // time label follows the thumb either way. setProgress calls made in code pass
                // fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                // Idle look: disabled bar, play button, 0:00 times and the no_track title.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Redraw the list rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn to match the idle state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Writes the current playlist to the playlist file by placing it in the manager's static slot
     * and starting the SAVE action; whatever the slot held is replaced.
     */
    private void savePlaylistFile() {
        Intent intent;

        intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.action.SAVE", null, this,
                Audio352352_PlaylistManager.class);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", "Audio352352_playlist.json");
        Audio352352_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only once currentTimeView has been looked up; the view is forced visible in case the
     * blinker stopped on a hidden frame.
     */
    private void stopTitleBlink() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            Audio352352.this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio352352_activity_title);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes player button taps. Play and pause go to the service as intents; prev and next go to
     * the service only when it holds this list, and otherwise only move this list's current index
     * and redraw the rows.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over this list and asks for its current index, or index 0 without a
                // list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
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
        } else if (id == R.id.next) {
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
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles; the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each with a toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An item id of -1 does not name a track and is left to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 (track info) stores the item and opens the progress dialog; onPrepareDialog then
        // starts the loader.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selection = playlist.getItem(itemId);
                if (selection != null) {
                    pendingItem = selection;
                    showDialog(3);
                }
            }
            return true;
        }

        AudioItem selection;
        // Groups 1 to 3 reuse their number as the permission request code. When writing settings
        // is not yet allowed, the write-settings screen comes first; otherwise the storage
        // permission step follows directly.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        ensureWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        ensureWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        ensureWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        selection = playlist.getItem(itemId);
                        if (selection != null) {
                            String text = buildNowPlayingText(selection);
                            // Falls back to naming the app when the track text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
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
            case 11:
                if (playlist != null) {
                    selection = playlist.getItem(itemId);
                    if ((selection != null) && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes, because
                        // with flags 0 a request whose intent differs only in extras would get
                        // back the earlier PendingIntent with the earlier track's extras.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = selection.title;
                        Intent playIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio352352_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for reloading the playlist
                        // file, with its own request code for the same reason.
                        Intent loadIntent = Audio352352_PlaylistManager.createLoadIntent(this, "Audio352352_playlist.json");
                        playIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service downloads directly and fires the play
                            // PendingIntent; with none bound, the same request is sent as a
                            // DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selection.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", selection.uri);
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
            case 12:
                if (playlist != null) {
                    selection = playlist.getItem(itemId);
                    if ((selection != null) && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        // Group 12 downloads without playing, through a DOWNLOAD intent when the
                        // cache service is not bound.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", selection.uri);
                            downloadIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(selection.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; with none bound the
                // selection is ignored.
                if ((playlist != null) && (audioCacheService != null)) {
                    selection = playlist.getItem(itemId);
                    if (selection != null) {
                        audioCacheService.cancelDownload(selection.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop (groups 16 and 17) act only on the track that is current in the
                // service's copy of this list.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // Restart from zero: for the current track the player seeks to 0 and its saved
                    // progress is reset; for any other track only the saved progress in the cache
                    // is reset, which needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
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
            case 19:
                if (playlist != null) {
                    selection = playlist.getItem(itemId);
                    if (selection != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", selection.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selection.uri);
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
     * Sets up the player controls and track list, restores dialog and title state after
     * recreation, and either builds the playlist from resources or asks the playlist manager for
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio352352_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own id, which
            // onToolbarSwatchReady uses to find them.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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

        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean restoringTrackInfo;
        // A pending info fetch counts as restoring track info even when no dialog was showing,
        // which also changes the load age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play comes only from a fresh launch; a recreated activity does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is requested from the saved
        // file, with a one-day limit normally or 0 while track info is shown or being restored; a
        // plain list is built right here from the resource arrays.
        if (!Audio352352_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio352352_track_types,
                    R.array.Audio352352_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylistIfStale(!trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio352352/playlist_6";
                Playlist.PlaylistExpander loaded = builder.withResources(this, R.array.Audio352352_track_files,
                        R.array.Audio352352_track_titles,
                        R.array.Audio352352_track_descriptions,
                        R.array.Audio352352_track_types);
                loaded.source = PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already under way and its broadcast will deliver the list. The flags come
            // from the resources only on a fresh start, since a recreation restored them above.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio352352_track_types,
                        R.array.Audio352352_track_files);
            }
            if (Audio352352_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks for theme colors until onToolbarSwatchReady supplies a tint.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info loads;
     * the info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio352352.this.trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio352352.this.trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and removes the dialog so the
                // next showDialog(3) builds it again; with no loader it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio352352.this.infoLoadTask != null) {
                            Audio352352.this.infoLoadTask.cancel(true);
                            Audio352352.this.infoLoadTask = null;
                            Audio352352.this.pendingItem = null;
                            Audio352352.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for lists that need refreshing; an animation requested
        // before the menu existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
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

    @Override
    public void onDestroy() {
        // Cancels a running info loader and drops the service reference; unbinding already
        // happened in onStop.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Shuffle entries return false after applying the mode, so the superclass also sees them;
        // other handled entries stop here.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Share text prefers the service's current track: its now-playing text unless
                // empty or no_track, plus the URI for remote items. Without a track in the
                // service, the current item of this list is used; with nothing at all, the text
                // names the app.
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0)
                            && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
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

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so restoreListPosition can use it.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields. Each section (artist, album, year,
        // listener statistics, description) is shown with its heading and divider only when its
        // text is non-empty, and hidden otherwise.
        if (id == 2) {
            if (trackInfoShowing && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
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

                        // Restore the scroll position once the text is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it happens after the new text is laid out;
                        // trackInfoScrollY is 0 for new content and the saved value after
                        // recreation.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio352352.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks a loader for pendingItem: a stats request for live streams, an asset
            // reader for bundled files, and a file metadata task for the rest.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingItem = item;
                        // A stats request is made only when the stream URI differs from
                        // lastBadHtml; a result shows the dialog through showTrackInfo, and an
                        // error may record lastBadHtml for the next attempt.
                        RemoteTrackInfoTask statsTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.Listener() {
                            @Override
                            public void onResult(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only error codes -3 and -1 keep their message
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        });
                        infoLoadTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A URI matching lastBadHtml shows the item info without statistics.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                // Metadata results are applied on the handler: values found in the file replace
                // the item's artist, album and year, and with null info the item's own values are
                // used.
                pendingItem = item;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        infoLoadTask = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = (info != null) ? info.artist : item.artist;
                                trackInfoAlbum = (info != null) ? info.album : item.album;
                                trackInfoYear = (info != null) ? info.year : item.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                trackInfoShowing = true;
                                showDialog(2);
                            }
                        });
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    infoLoadTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Assets sit under the playlist folder when one is set: folder "music" and
                        // URI "a.mp3" open "music/a.mp3"; an empty or null folder opens the URI as
                        // is.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still produces a dialog, showing the
                        // item's own title and description.
                        e.printStackTrace();
                        infoLoadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ListenerStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                FileMetadataTask remoteTask = new FileMetadataTask(metadataListener);
                infoLoadTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item: the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the shuffle and repeat sub-menu entries matching the current modes each time the
        // menu is prepared.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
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
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results for codes 1 to 3 come from ensureStoragePermission; a grant starts the service
        // for the stored track index. The pending pair is cleared for every code, granted or not.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back after being stopped, an expandable list is refreshed: an EXPANDED status
        // triggers a new expansion and a SAVED status a load with a one-day limit; other statuses
        // do nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio352352_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when non-null, so onCreate reads null when no fetch was
        // running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while the dialog shows.
        if (trackInfoShowing && (trackInfoView != null)) {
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless already bound or a bind is pending; the connection
        // callback then adopts or supplies the playlist.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache connection has no pending flag; cacheServiceBound becomes true in its
        // callback.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null; onStop unregisters and nulls them,
        // so each start registers one of each.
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
            IntentFilter filter = new IntentFilter("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352352.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the idle or playing controls right away, before the service connection arrives.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written out before the screen goes away, unless the manager is
        // already saving or expanding it.
        if (playlistExpandable && !Audio352352_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // The sync task holds this activity and uses its services, so it is cancelled before they
        // are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        // -1 means no background color; the controls keep their own.
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles the cache service's per-track entries with the files on disk and, when the audio
     * service is known, with the playing track. doInBackground runs on a worker thread and reads
     * the activity's fields directly; it returns whether any entry changed, and onPostExecute
     * redraws the rows if so.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        Audio352352 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... args) {

            Playlist list;
            AudioItem nowPlaying;
            int count;
            int i;
            boolean changed = false;

            list = activity.playlist;
            if ((list != null) && (activity.audioCacheService != null)) {
                boolean displayingCurrentPlaylist;

                // Queued downloads start only when NetworkUtils.isWifi reports true.
                boolean allowDownload = NetworkUtils.isWifi();
                if (activity.audioService != null) {

                    displayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as
                    // now-playing, so no track of this list matches it.
                    nowPlaying = displayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    changed = false;

                    String url;
                    CacheItem cache;
                    CacheState state;
                    AudioItem item;
                    boolean isMyTrack;
                    boolean exists;

                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;

                            // Ignore current track if not in this player's playlist
                            isMyTrack = item.isSameAs(nowPlaying);

                            // Only tracks the cache service knows are checked: pinned entries
                            // whose file is gone are unpinned, and DOWNLOADED entries are pinned
                            // when the file exists or reset to NONE when it does not.
                            if (activity.audioCacheService.hasItem(url)) {
                                cache = activity.audioCacheService.getItem(url);

                                /* If the file for this item is pinned but it no longer
                                 * exists, unpin it.
								 */
                                if (cache.cached) {
                                    // A file counts as present only when the path is non-empty
                                    // and the file exists.
                                    exists = (activity.audioCacheService != null) &&
                                            ((cache.fileName != null) && (cache.fileName.length() > 0) &&
                                                    new File(activity.audioCacheService.getCacheDirectory(), cache.fileName).exists());
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheState.DOWNLOADED) {

                                    exists = (activity.audioCacheService != null) &&
                                            ((cache.fileName != null) && (cache.fileName.length() > 0) &&
                                                    new File(activity.audioCacheService.getCacheDirectory(), cache.fileName).exists());
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // A QUEUED entry starts downloading when downloads are allowed and
                                // the item is downloadable and not a live stream.
                                state = cache.state;
                                if (allowDownload && (state == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }

                                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING status left on a track that is not
                                    // the service's current one is reset to STOPPED.
                                    if (!displayingCurrentPlaylist || !isMyTrack) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service sets nothing
                            // here.
                            if (displayingCurrentPlaylist && isMyTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without the audio service only the file checks run; playback statuses are
                    // left as they are.
                    count = activity.playlist.size();
                    changed = false;

                    String url;
                    CacheItem cache;
                    AudioItem item;
                    boolean exists;

                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                cache = activity.audioCacheService.getItem(url);

                                /* If the file for this item is pinned but it no longer
                                 * exists, unpin it.
								 */
                                if (cache.cached) {
                                    exists = (activity.audioCacheService != null) &&
                                            ((cache.fileName != null) && (cache.fileName.length() > 0) &&
                                                    new File(activity.audioCacheService.getCacheDirectory(), cache.fileName).exists());
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }

                                } else if (cache.state == CacheState.DOWNLOADED) {

                                    exists = (activity.audioCacheService != null) &&
                                            ((cache.fileName != null) && (cache.fileName.length() > 0) &&
                                                    new File(activity.audioCacheService.getCacheDirectory(), cache.fileName).exists());
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object args) {

            boolean changed = (Boolean) args;

            // A cancelled task does not redraw, and an unchanged pass skips the redraw.
            if (!isCancelled() && changed) {

                // Update the rows displayed by the track list adapter
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
