/*
 * Runs each screen in MainActivity.SCREENS as its own parameterized case and opens it the way a
 * user would: the launcher row at the screen's index is clicked, and the intent it starts is built
 * into the activity. A Host supplies bound AudioService and AudioCacheService instances and
 * delivers started intents, so host.run() after each action lets the player, cache and playlist
 * managers finish before the checks. Tests reach track rows through a RecyclerView laid out at a
 * fixed size and choose context-menu entries by group id. They read dialogs, toasts, started
 * activities, files and shared preferences to check playback, modes, track info, the alarm sound,
 * sharing, reload and refresh, caching and auto-play.
 */
package com.zensator.mcbruninho.vocemeconquistou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Each job of each screen, from the program's start: the launcher opens the screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The package prefix, used for the preference file name in the mode test.
     */
    private static final String P = "com.zensator.mcbruninho.vocemeconquistou.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            // The simple class name only labels the case; the index chooses both the screen class
            // and its launcher row.
            screens.add(new Object[] {MainActivity.SCREENS[i].getSimpleName(), i});
        }
        return screens;
    }

    private final int index;
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenTest(String name, int index) {
        this.index = index;
    }

    @Before
    public void setUp() throws Exception {
        // A new Host for each test starts the test server and creates fresh service instances, so
        // no playback or cache state carries over between cases.
        host = new Host();
        // Every source reports 60000 ms, which the time display shows as 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        // The last opened activity is taken down before host.stop() destroys the services it was
        // bound to.
        controller.pause().stop().destroy();
        host.stop();
    }

    /** Opens the screen from the launcher, with the extras given. */
    private Activity open(Intent extras) throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        // The click makes the launcher start the screen's intent; that intent is captured and
        // given the test's extras instead of being launched.
        list.performItemClick(null, index, index);
        Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity().putExtras(extras);
        // setup() takes the activity through create, start, resume and visible, and host.run()
        // then delivers the service intents the screen sent while starting.
        controller = Robolectric.buildActivity(MainActivity.SCREENS[index].asSubclass(Activity.class), intent).setup();
        screen = controller.get();
        host.run();
        return screen;
    }

    private Activity open() throws Exception {
        return open(new Intent());
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView has no child views until it is measured and laid out, so a 480 by 1600
        // layout is forced; all four rows fit, and getChildAt then gives the row at that position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Chooses the entry of the group in a row's context menu. */
    private void contextMenu(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row fills the builder through its context-menu creator, just as it would fill the
        // menu the framework shows.
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            // If several entries share the group, the last one is chosen, because the loop keeps
            // overwriting chosen; with no match, null is passed on.
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(chosen);
        host.run();
    }

    private void menu(int id) throws Exception {
        Shadows.shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    @Test
    public void startShowsTheTitleTracksControlsAndMenuAndUpLeadsToTheLauncher() throws Exception {
        open();
        assertEquals(app.getString(MainActivity.TITLES[index]), screen.getTitle().toString());
        assertEquals("Track one", text(row(0), R.id.row_title));
        assertEquals("A second of a higher tone.", text(row(1), R.id.row_description));
        assertEquals("Remote track", text(row(2), R.id.row_title));
        assertEquals("Live stream", text(row(3), R.id.row_title));
        // Before any playback, the now-playing title shows the no_track string.
        assertEquals(app.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
        assertNotNull(Shadows.shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on));

        // Up, sent as the home menu item, starts the launcher activity.
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsPauseBlinkAndGoOn() throws Exception {
        open();
        // A click on row 1 plays Track two, and host.run() lets the service and the screen catch
        // up.
        row(1).performClick();
        host.run();
        assertTrue(player().isPlaying());
        assertEquals("Track two", text(screen.getWindow().getDecorView(), R.id.track_title));
        // 60000 ms is shown as 1:00.
        assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));

        click(R.id.pause);
        assertTrue(player().isPaused());
        View time = screen.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // While paused, the current-time view blinks, so its visibility has changed after 500 ms.
        assertTrue(time.getVisibility() != visibility);

        click(R.id.next);
        assertTrue(player().isPlaying());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Once next resumes play, a further second of idling leaves the time view steadily
        // visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        // Next goes from index 1 to index 2, the remote track, and prev comes back to index 1.
        assertEquals("Remote track", player().getNowPlayingText());
        click(R.id.prev);
        assertEquals("Track two", player().getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatAreToggledCheckedAndKept() throws Exception {
        open();
        // One tap turns shuffle on; two taps on repeat reach the all-songs mode, whose toast is
        // checked; the menu then sets repeat to off.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_off);

        // The options menu is rebuilt so that its checked items reflect the modes now in force.
        screen.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(Shadows.shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(Shadows.shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_off).isChecked());
        // Both modes are stored by enum name in the AudioActivity preferences, so they are kept
        // across screens.
        assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals("OFF", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsFigures() throws Exception {
        // Every asset file descriptor maps to the data source key "asset", so the metadata added
        // below is found for any asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maker");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        open();

        // Group 6 in a row's context menu opens the track info dialog, filled from the asset's
        // tags and the row's description.
        contextMenu(0, 6);
        assertEquals("Track one", dialogText(R.id.title_text));
        assertEquals("Maker", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2017", dialogText(R.id.year_text));
        assertEquals("A second of a plain tone.", dialogText(R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        contextMenu(3, 6);
        // For the live stream, the title line adds the current song, and the shoutcast text
        // includes the listener figures formatted from 3 and 2.
        assertEquals("Live stream\n\nPlaceholder Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 3, 2)));
    }

    @Test
    public void aTrackBecomesTheAlarmSoundOnceAllowedButNotWithoutStorageNorALiveStream() throws Exception {
        // This provider takes the media store inserts that setting an alarm sound makes, so they
        // can be checked below.
        SetRingtoneServiceTest.MediaStoreOfSdk28 mediaStore = new SetRingtoneServiceTest.MediaStoreOfSdk28();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        open();

        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS refused, group 3 asks first, and its positive button opens the
        // settings screen for this package.
        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // After the op is allowed, the settings result comes back and the screen asks for a
        // runtime permission, which is granted and reported back.
        Shadows.shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(screen).getLastRequestedPermission();
        Shadows.shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();

        // Without mounted external storage, the attempt ends with the no-external-storage toast
        // for the alarm sound.
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once storage is mounted, group 3 on row 1 inserts track_2.wav into the media store and
        // sets the default alarm sound.
        contextMenu(1, 3);
        assertTrue(mediaStore.inserted.get(0).getAsString(MediaStore.MediaColumns.DATA).endsWith("track_2.wav"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Row 3, the live stream, is refused with its own toast.
        contextMenu(3, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingAndOneTrack() throws Exception {
        open();
        // Playing the remote track first gives the share its text: listening_to with the title,
        // then a space, then the track's URI.
        row(2).performClick();
        host.run();
        menu(R.id.share);
        Intent sent = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, "Remote track") + " " + TestServer.REMOTE_TRACK,
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 0 shares just that track.
        contextMenu(0, 4);
        sent = Shadows.shadowOf(screen).getNextStartedActivity();
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Track one"));
    }

    @Test
    public void theSavedListIsLoadedAgainAndRefreshExpandsItThroughItsManager() throws Exception {
        open();
        // The first open leaves a saved playlist file named after the screen class.
        assertTrue(new File(app.getFilesDir(), MainActivity.SCREENS[index].getSimpleName() + "_playlist.json").exists());
        // The server's playlist changes before the screen is reopened; the reopened screen still
        // shows Remote track, so its list came from the saved file.
        TestServer.serve("/playlist.m3u", "audio/x-mpegurl", "#EXTINF:1,New track\nnew.wav\n");
        controller.pause().stop().destroy();
        open();
        assertEquals("Remote track", text(row(2), R.id.row_title));

        // Refresh expands again through the manager and picks up the changed remote playlist: row
        // 2 becomes New track, and the list falls to 3 rows.
        menu(R.id.refresh);
        assertEquals("New track", text(row(2), R.id.row_title));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void theCacheEntriesDownloadAndPlayPauseAndDeleteARemoteTrack() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Players are recorded so that source() can read the data source of the latest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open();
        // Group 11 on the remote row downloads the track and plays it from the cache: the state is
        // PLAYING, the file is 4096 bytes, and the player reads that file rather than a stream.
        contextMenu(2, 11);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(TestServer.REMOTE_TRACK).state);
        File file = new File(cache.getFilePath(TestServer.REMOTE_TRACK));
        assertEquals(4096, file.length());
        assertTrue(player().isPlaying());
        assertEquals("Remote track", player().getNowPlayingText());
        assertEquals(DataSource.toDataSource(file.getPath()), source(players));
        assertTrue(!player().isStreaming());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = Shadows.shadowOf(connectivity);
        // With no active network, group 16 pauses both the player and the cache entry, and the
        // entry stays marked as cached.
        network.setActiveNetworkInfo(null);
        contextMenu(2, 16);
        assertTrue(player().isPaused());
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem(TestServer.REMOTE_TRACK).state);
        assertTrue(cache.getItem(TestServer.REMOTE_TRACK).cached);
        network.setActiveNetworkInfo(online);
        // With the network back, group 17 and then group 19 delete the cached file, and group 14
        // then plays the track streamed from its URI.
        contextMenu(2, 17);
        contextMenu(2, 19);
        assertTrue(!file.exists());
        contextMenu(2, 14);
        assertEquals(DataSource.toDataSource(TestServer.REMOTE_TRACK), source(players));
        assertTrue(player().isStreaming());
    }

    /**
     * Reads the data source of the most recently created player; an empty list makes get(-1)
     * throw.
     */
    private static DataSource source(List<MediaPlayer> players) {
        return Shadows.shadowOf(players.get(players.size() - 1)).getDataSource();
    }

    @Test
    public void anAutoPlayTrackIntentStartsThatTrack() throws Exception {
        // An AutoPlayTrack extra of 1 makes the screen play Track two as soon as it opens.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(player().isPlaying());
        assertEquals("Track two", player().getNowPlayingText());

        menu(R.id.stop);
        // After a stop from the menu, recreating the activity with the same AutoPlayTrack intent
        // does not start play again, and the player stays stopped.
        controller.recreate();
        screen = controller.get();
        host.run();
        assertTrue(player().isStopped());
    }
}
