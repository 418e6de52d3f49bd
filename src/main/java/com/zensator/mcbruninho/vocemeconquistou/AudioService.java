/*
 * Plays a Playlist through one MediaPlayer at a time. Start intents pick a track, play builds a
 * fresh player for it, and the prepared, completion and error callbacks move playback on. Every
 * state change is copied into the held playlist and broadcast locally, as are track changes,
 * now-playing text, seeks and errors. A PLAY for a playlist not yet held waits in
 * pendingPlaylistId and pendingTrackIndex until a static hook, posted to the main thread, finds
 * the service through instance. A remote track plays from its downloaded file in the
 * audio_cache.dat map when one exists, otherwise from its address.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. The screens bind to it and send it play, pause, stop,
 * previous and next intents; it tells them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing follows prepareAsync, and Playing follows onPrepared or a resume. Paused is set
     * only by a PAUSE while Playing.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The prefix is shared by every action, extra and broadcast name below.
     */
    private static final String PREFIX = "com.zensator.mcbruninho.vocemeconquistou.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    /**
     * The track index read from a PLAY intent is -1 when the extra is missing, and play rejects it
     * through isValidIndex.
     */
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * EXTRA_PLAYER_TYPE goes out with every state broadcast, always as 0.
     */
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * Every broadcast is sent with CATEGORY_DEFAULT added, so a receiver's IntentFilter must list
     * that category to match.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** The cache map of the screens, whose downloaded files play instead of their addresses. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, which the playlist managers' hooks reach; set on the main thread. */
    private static AudioService instance;

    /** Where the next track starts, in milliseconds; it is used once. */
    public int startPosition;

    /**
     * The playlist stays null until setPlaylist or a pending load supplies one. While it is null,
     * PREV, NEXT and play do nothing.
     */
    private Playlist playlist;
    /**
     * A new player is made by play for each new track and set to null by release.
     */
    private MediaPlayer player;
    /**
     * play compares this by reference to choose between resuming and restarting. stop, and so
     * onError, set it to null.
     */
    private AudioItem currentItem;
    /**
     * It is true only for a non-asset track with no usable downloaded file, which therefore plays
     * from its address.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText;
    /**
     * The id of the playlist a PLAY waits for, or null when nothing waits. Each new waiting PLAY
     * overwrites both this and pendingTrackIndex, so only the latest request is kept.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcaster;

    /**
     * Called by a playlist manager when it has loaded a playlist: a play request that waits for
     * that playlist plays it now.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The work is posted to the main thread, where onStartCommand also changes the pending
        // fields, so both paths touch them on one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // With no running service, or a playlist that is not the awaited one, the loaded
                // playlist is not taken.
                if (service != null && service.isPending(loaded)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // play checks the stored index against the new playlist and returns without
                    // playing if it is out of range.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager with a playlist as it was before it was expanded: a play
     * request that waits for it is dropped, since its track index named the old list.
     */
    public static void onPlaylistExpanded(final Playlist replaced) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isPending(replaced)) {
                    // Only the wait ends; the held playlist and any current playback are left
                    // alone.
                    service.pendingPlaylistId = null;
                }
            }
        });
    }

    private boolean isPending(Playlist other) {
        // The match is by id, not by object, so a newly built copy of the awaited playlist counts.
        return pendingPlaylistId != null && pendingPlaylistId.equals(other.id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is cleared again in onDestroy, so the hooks see null before creation and after
        // destruction.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * A PLAY for another playlist than the one held waits for it: its load intent is sent, and
     * the manager's onPlaylistLoaded hands the playlist over.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            // A PLAY waits only when both the id and the load intent are present and the id
            // differs from the held playlist's. Otherwise the index plays on the held playlist.
            // Example: holding playlist a, a PLAY for b at index 4 stores b and 4 and sends b's
            // load intent.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so nothing plays.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE while Preparing, Paused or Stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (playlist != null && (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action))) {
            if (ACTION_PREV.equals(action)) {
                playlist.previous();
            } else {
                // NEXT passes MANUAL, while onCompletion passes TRACK_ENDED, so the playlist
                // receives which of the two moved it.
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            // play rechecks the index, so an invalid result leaves the current playback running.
            play(playlist.getCurrentIndex());
        }

        // With START_NOT_STICKY, the system does not restart a killed service with a null intent.
        return START_NOT_STICKY;
    }

    /** Plays the playlist's track at the index; its paused current track resumes. */
    private void play(int index) {
        // Returning here changes nothing, not even the playlist's current index.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        // The index is stored even when the same paused track only resumes.
        playlist.setCurrentIndex(index);

        // Resuming needs the very same AudioItem object. An equal item from a reloaded playlist
        // gets a new player instead.
        if (state == PlaybackState.Paused && item == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // The old player is released before the new one is built, so at most one player exists.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The flag is reset here; only the non-asset branch can set it to true.
        streaming = false;

        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor asset = getAssets().openFd(
                        folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                String path = cachedFile(item.uri);
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            // prepareAsync returns at once; playback begins in onPrepared.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened takes the player-error path: stop, then an error
            // broadcast naming this track's uri. The early return skips the track-changed and
            // Preparing broadcasts.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }

        // An empty or null title shows the uri instead.
        setNowPlayingText(item.title != null && !item.title.isEmpty() ? item.title : item.uri);
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
        // The order is the now-playing text, then TRACK_CHANGED, then the Preparing state.
        setState(PlaybackState.Preparing);
    }

    /** The downloaded file of a remote track in the screens' cache, or null when it has none. */
    private static String cachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // There is no cached file when no map is registered under CACHE_FILE. Otherwise either the
        // downloaded flag or the DOWNLOADED state is enough.
        if (cache == null || !(cache.isDownloaded(uri) || cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADED)) {
            return null;
        }
        String path = cache.getFilePath(uri);
        // The file must still exist on disk; an empty path or a missing file gives null, so the
        // address streams.
        return !path.isEmpty() && new File(path).exists() ? path : null;
    }

    private void stop() {
        release();
        currentItem = null;
        setNowPlayingText(getString(R.string.no_track));
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek uses startPosition once and then resets it to 0, so later tracks start at the
        // beginning. A value of zero or less skips the seek.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist picks the next index itself. If it reports an invalid index, playback
        // stops.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);

        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The uri is read before stop, which sets currentItem to null.
        String message = currentItem != null ? currentItem.uri : "";
        stop();
        broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, message)));
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // With no playlist held, only the broadcast happens.
            playlist.playbackState = newState;
        }
        broadcaster.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With true, a stopped player starts the playlist's current track at once. */
    public void setAutoResume(boolean autoResume) {
        // false, or any state other than Stopped, does nothing.
        if (autoResume && state == PlaybackState.Stopped && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    /** The track in the player, or null when it is stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Whether a track is prepared, playing or paused. */
    public boolean hasTrack() {
        // Preparing does not count, so getPosition and getDuration give -1 until onPrepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the track plays over the network. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /** The position in milliseconds, or -1 when there is no track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The length in milliseconds, or -1 when it is not known. */
    public int getDuration() {
        // A player duration of 0 or less reads as -1.
        return hasTrack() && player.getDuration() > 0 ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // The broadcast goes out right after seekTo is called and carries the requested
            // position.
            broadcaster.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist this reports OFF, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist this reports SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters let bound screens build intents for onStartCommand while the action constants
     * stay private.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
