/*
 * Runs the audio player screen: a track list above a control bar, bound to the playback service
 * and the cache service, keeping the screen's playlist and the service's playlist in step. The
 * playlist is either built at once from resource arrays or loaded and expanded by the playlist
 * manager service; that service's broadcasts then replace the playlist field and push it into the
 * playback service. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves the playlist, cancels the cache sync task, unbinds and unregisters them, so the two
 * must stay paired. Context menu groups handle ringtone setting (with write-settings and storage
 * permission steps), sharing, cache downloads and per-track playback. A background task brings
 * cache entry states in line with the files on disk and with what the player is doing, and shuffle
 * and repeat modes persist in shared preferences.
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
 * Listens for clicks on the control bar and receives track selection and context menu callbacks
 * from TrackListAdapter, which refreshList creates with this activity as both listeners.
 */
public class Audio352360 extends AndromoActivity
    implements View.OnClickListener,
               TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen registered as
	 * "material" can be reached.
	 */
	private static AndromoActivity.ActivityNavigator navigator = new AndromoActivity.ActivityNavigator();

	private int toolbarColor;
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every method
	 * checks it for null first, because binding is asynchronous and the field is still null for
	 * the first callbacks after onCreate.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set when the cache service connects; while null, the context menu actions fall back to
	 * starting the cache service with an action intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The one cache sync task in flight; startCacheSync cancels the previous task before replacing
	 * it, and onStop cancels it and drops the reference.
	 */
	private PlaylistCacheSyncTask metadataTask;

	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; saved in onSaveInstanceState and reapplied in
	 * onPrepareDialog, so a rotation keeps the dialog scrolled to the same place.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is showing; it is put in the saved
	 * state, and a non-null value there makes onCreate treat the track info as being restored.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info task for dialog 3; cancelling the dialog or destroying the activity cancels it
	 * and clears this field.
	 */
	MetadataLoadTask infoTask;
	/**
	 * isNewBadHtml compares an item's address against this value; volatile so a write made on
	 * another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	private boolean playOnLoad;
	private boolean wasRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * expands the refresh action, and the flag survives recreation through the saved state.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is true for expandable playlists, and
	 * when false onCreateOptionsMenu removes the item.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The screen's playlist; null until it is built or loaded. onServiceConnected may replace it
	 * with the service's own instance, so changes the service makes to that instance show up in
	 * the list.
	 */
	private Playlist playlist;
	private CacheConnectionState cacheConnectionState;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the label id has not been looked up yet; onCreate fills it once from AppInfo.
	 */
	int appNameId = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
	 * permission dialogs and the system settings screen; -1 in both means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both tints start with the same value and are replaced by applyThemeColors in onCreate and
	 * again whenever the toolbar swatch arrives.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * serviceBinding stops onStart from binding a second time while a bind is still in flight;
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on first creation only;
	 * it is used at most once and reset to -1 by onServiceConnected or refreshList, whichever sees
	 * it first with a playlist and a service.
	 */
	private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
			// The binder carries a reference to the service instance whose get may return null,
			// which is why the checks below test audioService again before use.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Update the UI using the binding to the service
			updatePlaybackUi();
			// Calls that return a constant and do not touch state; the playback UI is rebuilt from
			// the service in updatePlaybackUi on the line above.
			shouldReportPosition();

			// A paused service playing this list gets the blinking time label, the same signal the
			// Paused broadcast gives in AudioServiceReceiver.
			if (audioService != null  &&  isServicePlayingPlaylist()  &&  audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null  &&  audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
					// This may be null if the service is stopped

				if (servicePlaylist != null  &&  servicePlaylist.size() != 0)
				{
					// When the service already holds an equivalent list, the screen adopts the
					// service's instance so the current index and playback state the service
					// changes appear in the list, and the adapter is pointed at the same object.
					if (playlist.isSameAs(servicePlaylist))
					{
						// Same list as the one in the service, so use the service's copy
						playlist = servicePlaylist;

						// isAutoPlayEnabled always returns false, so the service is told not to
						// resume on its own here and in the branch below.
						audioService.startPosition = 0;
						audioService.setAutoResume(isAutoPlayEnabled());
						isAutoPlayEnabled();

						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has no playlist, so set it now
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(isAutoPlayEnabled());
				}

				isAutoPlayEnabled();

				// A track requested through the launching intent wins over playOnLoad; both are
				// consumed so that a later reconnect, for example after onStop and onStart, does
				// not start playback again. Example: launched with AutoPlayTrack=3 plays index 3,
				// then autoPlayTrack becomes -1 and playOnLoad false.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playOnLoad = false;
				}
				else if (playOnLoad)
				{
					playTrackAt(0);
					playOnLoad = false;
				}
			}

			updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
			// switchToFile and mergeAndDelete are called with this screen's cache file names
			// before the first sync, so the sync task reads the entries after those two calls.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio352360_cache.dat");
			isAutoPlayEnabled();
			startCacheSync();
	    }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
			cacheServiceBound = false;
			// Dropped with the connection; the field is not read anywhere else in this class.
			cacheConnectionState = null;
			isAutoPlayEnabled();
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. startBlinking runs it
     * while a track of this list is paused, and stopBlinking stops it and forces the label back to
     * visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag is flipped after it is applied, so the first tick shows the label and
				// the second hides it.
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Refreshes the seek bar and time label from the service and posts itself again one second
     * later for as long as the service reports it is playing; once playback stops it is not
     * rescheduled until updatePlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			// seekBar is set to null in onStop, so a pending run that arrives after the screen
			// stops ends here without rescheduling.
			if (seekBar == null)
			{
				shouldReportPosition();
				return;
			}

			int position = audioService.getPosition();
				// Returns -1 if something has gone wrong

			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			// Posting on the seek bar ties the repeat to that view; after onStop drops the view,
			// the next run returns at the null check above.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000L);
		}
	};

	private static boolean shouldRefreshPlaybackUi()
	{
		return true;
	}

	private static boolean shouldReportPosition()
	{
		return false;
	}

	private static boolean shouldShowNowPlayingText()
	{
		return true;
	}

	/**
	 * Always false, so every setAutoResume call that passes this value tells the service not to
	 * resume by itself.
	 */
	private static boolean isAutoPlayEnabled()
	{
		return false;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
		// Request code 50 is the one requestWriteSettingsThenSetAs uses to open the write-settings
		// screen. If access was granted the stored set-as request carries on into the storage
		// permission step; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1  &&  pendingItemIndex != -1)
					setAsWithPermission(pendingPermissionRequest, pendingItemIndex);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

    @Override
    public void onBackPressed()
    {
		super.onBackPressed();
	}

	/**
	 * The saved preference wins; loadRepeatMode supplies OFF as its default, so it returns null
	 * only when the preferences object is missing, and only then do the playlist, the service and
	 * finally OFF serve as fallbacks.
	 */
	private Playlist.RepeatMode getCurrentRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same order as getCurrentRepeatMode: saved preference first (default SEQUENTIAL), then the
	 * playlist, the service and SEQUENTIAL when no preferences object is available.
	 */
	private Playlist.ShuffleMode getCurrentPlayMode()
	{
		Playlist.ShuffleMode playMode = loadPlayMode();

		if (playMode == null)
		{
			if (playlist != null)
				playMode = playlist.shuffleMode;
			else if (audioService != null)
				playMode = audioService.getShuffleMode();
			else
				playMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playMode;
	}

	/**
	 * Builds the share label as title plus whichever of album, artist and year are present in
	 * brackets, then the address for remote items. Example: title "Song", album empty, artist
	 * "Band", year "1999" gives "Song (Band, 1999)"; a remote item adds a space and its uri.
	 * Without a title only the uri is used, and a null item yields an empty title.
	 */
	private String buildTrackLabel(AudioItem audioItem)
	{
		String title = "";

		if (audioItem != null)
		{
			String trackTitle = audioItem.title;

			if (trackTitle != null  &&  trackTitle.length() > 0)
			{
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;
				boolean hasAlbum = trackAlbum != null  &&  trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null  &&  trackArtist.length() > 0;
				boolean hasYear = trackYear != null  &&  trackYear.length() > 0;

				if (hasAlbum  ||  hasArtist  ||  hasYear)
				{
					trackTitle += " (";

					if (hasAlbum)
					{
						trackTitle += trackAlbum;

						if (hasArtist)
							trackTitle += ", " + trackArtist;

						if (hasYear)
							trackTitle += ", " + trackYear;
					}
					else if (hasArtist)
					{
						trackTitle += trackArtist;

						if (hasYear)
							trackTitle += ", " + trackYear;
					}
					else if (hasYear)
					{
						trackTitle += trackYear;
					}

					trackTitle += ")";
				}

				// Network tracks also get their address
				if (audioItem.isRemote())
				{
					if (trackTitle.length() > 0)
						trackTitle += " ";

					trackTitle += audioItem.uri;
				}

				title = trackTitle;
			}
			else
			{
				String source = audioItem.uri;

				if (source != null  &&  source.length() > 0)
					title = audioItem.uri;
			}
		}

		// The text, which may be empty, is always wrapped in the listening_to format string.
		return getString(R.string.listening_to, title);
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so writing is treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= 23)
			canWrite = Settings.System.canWrite(this);

		return canWrite;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only a reported PHONE_TYPE_NONE
	 * counts as no phone, which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tmgr == null  ||  tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other value throws
	 * IllegalArgumentException, so callers pass only the three types below.
	 */
	private String getTypeName(int type)
	{
		String typeName;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and telephony for ringtones; each failure shows a long toast and stops. On success
	 * SetRingtoneService gets the item, the playlist's folder and the type, and reports back
	 * through the broadcasts SetRingtoneReceiver listens for.
	 */
	private void setAsType(int index, int type)
	{
		if (!isStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem audioItem = null;

			if (playlist.isValidIndex(index))
				audioItem = playlist.getItem(index);

			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				// Post a warning if the device does not have telephony
				if (!hasTelephony()  &&  type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);

				intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_TYPE", type);

				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the request first because the grant arrives later in onActivityResult; OK opens the
	 * system write-settings screen with request code 50, while the other button and cancelling
	 * both clear the pending values.
	 */
	private void requestWriteSettingsThenSetAs(int type, int index)
	{
		pendingPermissionRequest = type;
		pendingItemIndex = index;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

							// The data uri names this app's package, so the settings screen opens
							// on this app's own entry.
							intent.setData(Uri.parse("package:com.zensator.mcbruninho.vocemeconquistou"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingItemIndex = -1;
							break;

						default:
							pendingPermissionRequest = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * cancelling by back or an outside tap goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		AlertDialog dlg;

		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(android.R.string.ok, onClickListener);
		dlgBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
		dlgBuilder.setOnCancelListener(onCancelListener);
		dlg = dlgBuilder.create();
		dlg.show();
	}

	/**
	 * The request code passed to requestPermissions is the type code itself (1 to 3), which lets
	 * onRequestPermissionsResult map the answer back to a ringtone type and read the stored item
	 * index. When the permission is already held, the set-as runs at once and the pending values
	 * are cleared.
	 */
	private void setAsWithPermission(final int type, final int itemIndex)
	{
		pendingPermissionRequest = type;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android reports that an explanation should be shown, a confirm dialog comes
			// first; OK then requests the permission using the stored request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio352360.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingItemIndex = -1;
									break;

								default:
									pendingPermissionRequest = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingItemIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Request codes 1, 2 and 3 stand for ringtone, notification and alarm
			switch (type)
			{
				case 1:
					setAsType(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsType(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The mode is written into both the screen's list and the service's list; when both fields
	 * hold the same object the first step already updated it. The service list is reshuffled only
	 * when there is no screen list or hasSameOrder reports that the two orders differ. The mode is
	 * then saved so getCurrentPlayMode returns it next time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Set in the activity
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Set in the service (if present)
		Playlist servicePlaylist = null;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE  &&  (playlist == null  ||  !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(shuffleMode);
		savePlayMode(shuffleMode);

		if (message != null  &&  message.length() > 0)
			showToast(message);
	}

	/**
	 * The service is told first, then the screen's list, the icon and the saved preference; with
	 * no playlist and no service only the icon and the preference change.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Inform the service, if present
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		// Set in the activity
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update the UI
		updateRepeatIcon(repeatMode);

		// Save the repeat mode
		saveRepeatMode(repeatMode);

		if (message != null  &&  message.length() > 0)
			showToast(message);
	}

	/**
	 * Reuses one Toast object, so repeated mode taps update the same toast rather than creating a
	 * new one for each tap.
	 */
	private void showToast(String text)
	{
		if (text != null  &&  text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear this one, so it stays bound
	 * to the same layout.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Play hands the screen's list to the service and sends a play action with the list's current
	 * index and player type 0. Prev and next go to the service only while it plays this list;
	 * otherwise they just move the list's cursor and redraw the rows. The shuffle indicator
	 * toggles between two modes, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the play request uses index 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

					intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				if (isServicePlayingPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Decrement the next track to play
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Increment the next track to play
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				if (getCurrentPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode phase = getCurrentRepeatMode();

				switch (phase)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * Lower-cases "Audio" and appends a suffix, so it always returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The item is taken from the adapter, not from the playlist, so nothing plays when the adapter
	 * is missing or has no item at that index. If the service is not bound yet, the same play
	 * intent is used to bind it and the UI update waits for onServiceConnected.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			// Can be null if playlist expanding and the user taps an item
			playlist.setCurrentIndex(index);

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (audioItem != null  &&  audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing the cached title view makes the next setTrackTitleText look the view up
			// again.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved row. With a playlist and a service it consumes a pending auto-play: a requested
	 * track first, else playOnLoad starting at index 0.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio352360));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null  &&  audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// && binds tighter than ||, so this reads stopped, or paused on another list.
				// Example: paused on this same list does not restart, while paused on a different
				// list plays the requested track.
				if (audioService.isStopped()  ||  audioService.isPaused()  &&  !isSamePlaylist)
					playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				// The early return leaves playOnLoad untouched, which is already false in that
				// case.
				if (!playOnLoad)
					return;

				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()  ||  audioService.isPaused()  &&  !isSamePlaylist)
					playTrackAt(0);
			}

			playOnLoad = false;
		}
	}

    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
	}

    @Override
    public String[] getParentClassNamesArray()
    {
		// Parent screens are listed in a string array resource rather than in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isToolbarEnabled()
	{
		return true;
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

    /**
     * Inflates the shared control bar into its stub before any control is looked up, wires the
     * buttons, sets up the list, restores saved state, then either builds the playlist now or
     * starts or waits for the playlist manager. Binding to the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio352360_activity_title);

		// Associate a common controls layout with the stub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated layout keeps its own root id instead of taking
			// the stub's.
			stub.setInflatedId(-1);

			View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton rewindButton = (ImageButton)findViewById(R.id.prev);

		if (rewindButton != null)
			rewindButton.setOnClickListener(this);

		ImageButton forwardButton = (ImageButton)findViewById(R.id.next);

		if (forwardButton != null)
			forwardButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Get a reference to the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Improves performance if you know changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Cache the app name
		if (appNameId == -1)
			appNameId = AppInfo.getLabelId(this);

		// Restore state
		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			// Restore the track info if the activity was killed while
			// the track info dialog is open
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
            // The key strings here must match the ones onSaveInstanceState writes, or the restored
            // values come back null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfo != null)
            	restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Restores the title line that was showing before recreation; this also refills
			// statusText through setTrackTitleText.
			if (statusText != null)
				setTrackTitleText(statusText);

			// See if we need to restore the refresh button
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		// Intent extras are read only on first creation, so a rotation does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playOnLoad = false;

		// Init the playlist
		if (!Audio352360_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio352360_track_types, R.array.Audio352360_track_files);

			if (playlistExpandable)
			{
				// The playlist is expandable, so request that it's refreshed if it's old
				needRefreshAction = true;

				// Load the saved playlist if it is less than a day old
                startPlaylistLoad(!showingTrackInfo  &&  !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// The playlist is not expandable and is not loading, so build it here
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				// The same key is used in expandPlaylist, so the built list and the expanded list
				// carry the same key.
				builder.key = "Audio352360/playlist_10";

				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio352360_track_files, R.array.Audio352360_track_titles, R.array.Audio352360_track_descriptions, R.array.Audio352360_track_types);

				// The saved shuffle and repeat modes are copied into the builder so the new list
				// starts in the user's last modes.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getCurrentPlayMode();
				resourceBuilder.repeatMode = getCurrentRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else
		{
			// On recreation the flags restored from the bundle above are kept; they are computed
			// here only on first creation.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio352360_track_types, R.array.Audio352360_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio352360_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Init the ad block
	    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyThemeColors to read the color from the toolbar theme rather than take a
		// given color.
		applyThemeColors(-1);
	}

    @Override
    public void onDelayedAdLoad()
    {
		super.onDelayedAdLoad();
	    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
    public void onDestroy()
    {
		// A running info task is cancelled so it cannot report into a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

    @Override
    public final void onTrackSelected(int index)
    {
		// A negative index is ignored, so the adapter may report -1 for a tap it cannot place.
		if (index < 0)
			return;

		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

    /**
     * The item id carries the track index and the group id carries the action. Both are set in
     * onCreateContextMenu and in the adapter's menus. An item id of -1 is not one of ours.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
		int index = item.getItemId();

		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		// Group 6 opens progress dialog 3 for the chosen item; onPrepareDialog then starts the
		// fetch that fills the info dialog.
		if (groupId == 6)
		{
			// Track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}

			return true;
		}

		switch (groupId)
		{
			// Each set-as entry runs only while its flag is enabled; without write-settings access
			// it goes through the settings screen first, otherwise straight to the storage
			// permission step.
			case 1: // Ringtone
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setAsWithPermission(1, index);
					else
						requestWriteSettingsThenSetAs(1, index);
				}

				break;

			case 2: // Notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setAsWithPermission(2, index);
					else
						requestWriteSettingsThenSetAs(2, index);
				}

				break;

			case 3: // Alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setAsWithPermission(3, index);
					else
						requestWriteSettingsThenSetAs(3, index);
				}

				break;

			case 4: // Share
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							// Shares the label built from the item's fields; the app's name is
							// used when that label is empty.
							String shareText = buildTrackLabel(audioItem);

							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appNameId));

							shareIntent = new Intent(Intent.ACTION_SEND);

							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
						startActivity(shareIntent);
				}

				break;

			// Downloads the item into the cache and plays it when done: a pending PLAY intent
			// carries the index, player type 0, the playlist id, the manager's action prefix, the
			// title and a pending load intent for the saved playlist file. Each PendingIntent
			// takes its own code from RequestCodes.next(), because Android treats pending intents
			// with the same code and intent as the same one. Live streams and items that are not
			// downloadable are skipped.
			case 11: // Download to the cache and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null  &&  audioItem.isDownloadable()  &&  !audioItem.type.isLiveStream())
					{
						// Prepare callbacks to the PlaylistManager and the audio service to play the cached file
						int requestCode = RequestCodes.next();
						Playlist autoPlaylist = this.playlist;
						String title = audioItem.title;

						Intent autoPlayIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.audio.action.PLAY", null, this, AudioService.class);

						autoPlayIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TRACK_INDEX", index);
						autoPlayIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);

						if (autoPlaylist != null)
							autoPlayIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_ID", autoPlaylist.id);

						autoPlayIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_MANAGER_PREFIX", Audio352360_PlaylistManager.getActionPrefix());

						if (title != null  &&  !title.isEmpty())
							autoPlayIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.TITLE", title);

						Intent loadIntent = Audio352360_PlaylistManager.createLoadIntent(this, "Audio352360_playlist.json");

						autoPlayIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

						if (autoPlayPendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the service is
							// started with a DOWNLOAD action carrying the same address and
							// autoplay intent.
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayPendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			// Same path as the case above but with autoplay off and no pending intents.
			case 12: // Download to the cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null  &&  audioItem.isDownloadable()  &&  !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent cacheIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.AUTOPLAY", false);

							startService(cacheIntent);
						}
						else
						{
							audioCacheService.download(audioItem.uri);
						}
					}
				}

				break;

			// Cancelling needs the bound cache service; without it the tap does nothing.
			case 13:
				if (playlist != null  &&  audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}

				break;

			case 14:
			case 15: // Play the track
				playTrackAt(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop only act when the service plays this playlist and the index is its
			// current track, so they never affect another screen's playback.
			case 16: // Pause the track
				// Both checks ensure the command acts only on the track the service is playing
				// from this list.
				if (audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;

			case 17: // Stop the track
				if (audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;

			// On the service's current track this seeks to 0 and clears the stored progress; on
			// any other track only the stored progress is cleared, which needs the cache service.
			// The list is redrawn whenever progress was reset.
			case 18: // Restart the track
			{
				if (audioService != null  &&  playlist != null)
				{
					boolean deleteProgress = false;

					if (playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						// Reset the track progress
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(index), 0);

						deleteProgress = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						deleteProgress = true;
					}

					if (deleteProgress)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;
			}

			// Uses the bound cache service when present, otherwise starts it with a DELETE action
			// for the item's address.
			case 19: // Delete the cached file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent cacheIntent = new Intent("com.zensator.mcbruninho.vocemeconquistou.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.FROM_URI", audioItem.uri);

							startService(cacheIntent);
						}
						else
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}

				break;

			// Unknown groups go to the parent, which decides whether the item was handled.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

    /**
     * Each entry uses the track index as item id and the action as group id, which
     * onContextItemSelected reads back. The ringtone entry is offered only on devices with
     * telephony, and nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
		if (playlist != null  &&  playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled  &&  hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		// The inflated menu always contains share and refresh; each is removed below when it is
		// not wanted.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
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

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
				showRefreshAction();
		}
		else
		{
			// Remove the action since it's not used
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio352360_activity_title);
	}

    @Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

    /**
     * Share builds its text from the service's now-playing text and remote address, else from the
     * list's current item, else from the app name. The shuffle items set handled to false after
     * applying the mode, so the parent's onOptionsItemSelected also sees them. Refresh saves the
     * scroll position and starts an expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean handled = true;
		int itemId = item.getItemId();

		switch (itemId)
		{
			case R.id.share:
			{
				String shareText = "";

				if (audioService != null  &&  audioService.hasTrack())
				{
					String t = audioService.getNowPlayingText();

					// The placeholder no_track text is not shared.
					if (t != null  &&  t.length() > 0  &&  !t.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, t);

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null  &&  audioItem.isRemote())
					{
						if (shareText.length() > 0)
							shareText += " ";

						shareText += audioItem.uri;
					}
				}
				else if (playlist != null  &&  playlist.getCurrentIndex() != -1)
				{
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appNameId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode playMode = Playlist.ShuffleMode.SEQUENTIAL;

				setShuffleMode(playMode, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode playMode = Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode(playMode, null);
				handled = false;
				break;
			}

			// The repeat items act only with a playlist; without one they fall through to the
			// parent.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

					setRepeatMode(repeatMode, null);
				}
				else
					handled = false;

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(repeatMode, null);
				}
				else
					handled = false;

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(repeatMode, null);
				}
				else
					handled = false;

				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

    @Override
    public void onPause()
    {
		super.onPause();

		// Saves the list position and the playlist's state each time the screen leaves the
		// foreground.
		saveListPosition();
		wasRetained = false;
	}

	/**
	 * Dialog 2 shows the collected track info and clears showingTrackInfo when closed; dialog 3 is
	 * an indeterminate progress dialog whose cancel stops the running task and removes the dialog,
	 * so the next showDialog(3) builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogType)
	{
		Dialog dialog;

		switch (dialogType)
		{
			case 2: // Track info
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater inflater = LayoutInflater.from(this);

				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;
			}

			case 3: // Getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								gettingTrackInfo = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			}

			default:
                dialog = super.onCreateDialog(dialogType);
                break;
		}

		return dialog;
	}

    /**
     * For dialog 2 each section (artist, album, year, server stats, description) is shown only
     * when its text is non-empty, with heading, divider and text toggled together. For dialog 3
     * the fetch is started: live streams ask for server stats, assets read tags from an asset
     * descriptor, and anything else reads tags from the file address.
     */
    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog)
    {
		super.onPrepareDialog(dialogType, dialog);

		if (dialogType == 2) // Track info
		{
			// Can be null if the orientation changed while the metadata was downloading
			if (showingTrackInfo  &&  trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleTextView != null)
					titleTextView.setText(trackInfoTitle != null  &&  trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				// Artist
				View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoArtistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0)
				{
					if (trackInfoArtistHeading != null)
						trackInfoArtistHeading.setVisibility(View.VISIBLE);

					if (trackInfoArtistDivider != null)
						trackInfoArtistDivider.setVisibility(View.VISIBLE);

					if (trackInfoArtistTextView != null)
					{
						trackInfoArtistTextView.setText(trackInfoArtist);
						trackInfoArtistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackInfoArtistHeading != null)
						trackInfoArtistHeading.setVisibility(View.GONE);

					if (trackInfoArtistDivider != null)
						trackInfoArtistDivider.setVisibility(View.GONE);

					if (trackInfoArtistTextView != null)
						trackInfoArtistTextView.setVisibility(View.GONE);
				}

				// Album
				View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0)
				{
					if (trackInfoAlbumHeading != null)
						trackInfoAlbumHeading.setVisibility(View.VISIBLE);

					if (trackInfoAlbumDivider != null)
						trackInfoAlbumDivider.setVisibility(View.VISIBLE);

					if (trackInfoAlbumTextView != null)
					{
						trackInfoAlbumTextView.setText(trackInfoAlbum);
						trackInfoAlbumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackInfoAlbumHeading != null)
						trackInfoAlbumHeading.setVisibility(View.GONE);

					if (trackInfoAlbumDivider != null)
						trackInfoAlbumDivider.setVisibility(View.GONE);

					if (trackInfoAlbumTextView != null)
						trackInfoAlbumTextView.setVisibility(View.GONE);
				}

				// Year
				View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoYearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null  &&  trackInfoYear.length() > 0)
				{
					if (trackInfoYearHeading != null)
						trackInfoYearHeading.setVisibility(View.VISIBLE);

					if (trackInfoYearDivider != null)
						trackInfoYearDivider.setVisibility(View.VISIBLE);

					if (trackInfoYearTextView != null)
					{
						trackInfoYearTextView.setText(trackInfoYear);
						trackInfoYearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackInfoYearHeading != null)
						trackInfoYearHeading.setVisibility(View.GONE);

					if (trackInfoYearDivider != null)
						trackInfoYearDivider.setVisibility(View.GONE);

					if (trackInfoYearTextView != null)
						trackInfoYearTextView.setVisibility(View.GONE);
				}

				// SHOUTcast info
				View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoShoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0)
				{
					if (trackInfoShoutcastHeading != null)
						trackInfoShoutcastHeading.setVisibility(View.VISIBLE);

					if (trackInfoShoutcastDivider != null)
						trackInfoShoutcastDivider.setVisibility(View.VISIBLE);

					if (trackInfoShoutcastTextView != null)
					{
						trackInfoShoutcastTextView.setText(trackInfoShoutcast);
						trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackInfoShoutcastHeading != null)
						trackInfoShoutcastHeading.setVisibility(View.GONE);

					if (trackInfoShoutcastDivider != null)
						trackInfoShoutcastDivider.setVisibility(View.GONE);

					if (trackInfoShoutcastTextView != null)
						trackInfoShoutcastTextView.setVisibility(View.GONE);
				}

				// Description
				View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoDescriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0)
				{
					if (trackInfoDescriptionHeading != null)
						trackInfoDescriptionHeading.setVisibility(View.VISIBLE);

					if (trackInfoDescriptionDivider != null)
						trackInfoDescriptionDivider.setVisibility(View.VISIBLE);

					if (trackInfoDescriptionTextView != null)
					{
						trackInfoDescriptionTextView.setText(trackInfoDescription);
						trackInfoDescriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has been laid out;
						// scrolling earlier would have no content height to scroll through.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Restore the saved scroll position
							scrollView.post(
								new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (trackInfoDescriptionHeading != null)
						trackInfoDescriptionHeading.setVisibility(View.GONE);

					if (trackInfoDescriptionDivider != null)
						trackInfoDescriptionDivider.setVisibility(View.GONE);

					if (trackInfoDescriptionTextView != null)
						trackInfoDescriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogType == 3) // Getting track info
		{
			AudioItem audioItem = gettingTrackInfo;

			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// A remote stats request is made only when the address differs from
					// lastBadHtml; otherwise the dialog opens at once with empty stats.
					if (isNewBadHtml(audioItem.uri))
					{
						gettingTrackInfo = audioItem;

						Audio352360TrackInfoStatsListener listener = new Audio352360TrackInfoStatsListener(this, audioItem);
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);

						infoTask = remoteTask;
						remoteTask.execute(new String[]{audioItem.uri});
						return;
					}

					showTrackInfo(audioItem, ListenerStats.empty());
					return;
				}

				gettingTrackInfo = audioItem;

				Audio352360TrackInfoTagsCallback listener = new Audio352360TrackInfoTagsCallback(this, audioItem);

				if (audioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);

					infoTask = assetTask;

					try
					{
						// Get an AssetFileDescriptor from the track's asset folder and file name
						String fileName = audioItem.uri;
						String assetFolder = playlist.folder;
						// Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses the file name alone.
						String assetPath = assetFolder != null  &&  !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened the task is dropped and a plain info
						// runnable is posted for the item.
						e.printStackTrace();
						infoTask = null;
						gettingTrackInfo = null;

						if (handler != null)
							handler.post(new Audio352360TrackInfoPlain(this, audioItem));

						return;
					}
				}

				FileMetadataTask fileTask = new FileMetadataTask(listener);

				infoTask = fileTask;
				fileTask.execute(new String[]{audioItem.uri});
				return;
			}

			// Reached only when no item was set, in which case the failure runnable is posted.
			if (handler != null)
				handler.post(new Audio352360TrackInfoFailure(this));
		}
	}

	/**
	 * Clears the task and item first, then posts the dialog swap to the handler, which was created
	 * on the UI thread, so callers on other threads can use it. Dialog 3 is removed rather than
	 * dismissed so it is rebuilt next time.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ListenerStats stats)
	{
		infoTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
						setTrackInfoFromStats(audioItem, stats);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewBadHtml(audioItem.uri);
					}
				}
			);
		}
	}

	/**
	 * Package-level entry points for the listener and runnable classes built with this activity,
	 * which otherwise have no access to these private members.
	 */
	static void showListenerStats(Audio352360 activity, AudioItem audioItem, ListenerStats stats)
	{
		activity.showTrackInfo(audioItem, stats);
	}

	static void resetTrackInfoScroll(Audio352360 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	static void clearTrackInfoTask(Audio352360 activity)
	{
		activity.infoTask = null;
	}

	static void clearTrackInfoItem(Audio352360 activity)
	{
		activity.gettingTrackInfo = null;
	}

	/**
	 * Fills the info fields for a stream: a non-empty stats object adds its description below the
	 * title and builds five lines of server status, listeners, peak, maximum and bitrate.
	 * ListenerStats.empty() is compared by identity and means no stats were obtained. Artist,
	 * album and year are always cleared, and the description comes from the item.
	 */
	private void setTrackInfoFromStats(AudioItem audioItem, ListenerStats stats)
	{
		String serverInfo;

		// An empty stats object means the request failed
		if (stats != null  &&  stats != ListenerStats.empty())
		{
			String nl = System.getProperty("line.separator");

			// Example: title "Radio" and stats description "Live" give "Radio", two line breaks,
			// then "Live".
			trackInfoTitle = stats.getDescription().length() > 0 ? audioItem.title + nl + nl + stats.getDescription() : audioItem.title;
			serverInfo = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
				+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl
				+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl
				+ getString(R.string.metadata_max_listeners, stats.maxListeners) + nl
				+ getString(R.string.metadata_bitrate, stats.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			serverInfo = "";
		}

		trackInfoShoutcast = serverInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * True only for a non-null address that differs from lastBadHtml; a null address returns
	 * false.
	 */
	private boolean isNewBadHtml(String fileUri)
	{
		return fileUri != null  &&  !fileUri.equals(lastBadHtml);
	}

	/**
	 * Hands a freshly loaded list to the service while keeping the service on the track it was at.
	 * When the service's list does not match the screen's list but isSameAs the new one, the
	 * service's current item is looked up in the new list, first by item and then by address, and
	 * made current there. The service's playback state is copied across before the list is swapped
	 * in.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null  &&  newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// Find the track the service is on in the new playlist
					int index = servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only when it points at the item the
					// service reports as current; otherwise the index is searched for again.
					if (index == -1  ||  !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1, from a missing item or a failed search, leaves the new
					// list's current index as it is.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

    /**
     * Checks the submenu entries that match the current modes each time the menu opens, so the
     * checks follow changes made through the control bar buttons.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode playMode = getCurrentPlayMode();
				int itemId = playMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem playModeMenuItem = shuffleMenu.findItem(itemId);

				if (playModeMenuItem != null)
					playModeMenuItem.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();

			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
				int itemId;

				switch (repeatMode)
				{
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

				MenuItem repeatModeMenuItem = repeatMenu.findItem(itemId);

				if (repeatModeMenuItem != null)
					repeatModeMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Request codes 1 to 3 are the type codes setAsWithPermission used; an empty result array
     * means the request was cancelled. The pending values are cleared in every case, including
     * unknown codes handed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Check which request we're responding to
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);

				break;

			case 2:
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);

				break;

			case 3:
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsType(pendingItemIndex, RingtoneManager.TYPE_ALARM);

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public void onResume()
	{
		super.onResume();
	}

    /**
     * Coming back to an expandable list: an expanded status starts another expansion, and a saved
     * status reloads the file if it is more than a day old.
     */
    @Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio352360_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				// Reload the playlist if the saved file is older than 24 hours
				startPlaylistLoad(86400000L);
			}
		}
	}

    /**
     * Writes the keys onCreate reads back. The track info scroll offset is refreshed from the live
     * view only while the dialog is showing; otherwise the value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
		super.onSaveInstanceState(savedInstanceState);

        // Save the track info dialog if it's open
		if (gettingTrackInfo != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo  &&  trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save info on the refresh button
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining state; onPause resets the flag.
		wasRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Binds the playback service with a START action and player type 0 unless bound or binding
     * already, binds the cache service, and registers each receiver only if it is not registered
     * yet. onStop undoes each of these steps.
     */
    @Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound  &&  !serviceBinding)
		{
			serviceBinding = true;

			// Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
			// syncs playlists and updates the UI.
			Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter();

			filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.STATE_CHANGED");
			filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.POSITION_CHANGED");
			filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.TRACK_CHANGED");
			filter.addAction("com.zensator.mcbruninho.vocemeconquistou.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter();

			filter.addAction("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter();

			filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updatePlaybackUi();
	}

    @Override
	public void onStop()
	{
		super.onStop();

		// The list is saved only when it is expandable and the manager is not already saving or
		// expanding.
		if (playlistExpandable  &&  !Audio352360_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (metadataTask != null)
		{
			metadataTask.cancel(true);	// Ask the thread to exit
			metadataTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the views stops progressRunnable at its next run and makes the next lookups
		// find the views again after onStart.
		trackTitleView = null;
		seekBar = null;

		// Remove the refresh symbol if we're leaving now
		hideRefreshAction();
	}

    /**
     * A color of -1 means no swatch color, so the control bar background is left alone and only
     * the theme colors are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int titleColor)
    {
		if (actionBarColor != -1)
		{
			toolbarColor = actionBarColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		// Re-apply the theme when done
		applyThemeColors(titleColor);
	}

    @Override
    protected void onUserLeaveHint()
    {
	}

	/**
	 * Looks the seek bar up again on each call. While the service plays this list it sets the
	 * range, title, position and total time, starts the one-second poll when playing and enables
	 * seeking; otherwise it disables the bar, zeroes the times, shows the no_track title and
	 * redraws the list.
	 */
	private void updatePlaybackUi()
	{
		// Seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null  &&  isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when there is no cached view, no text yet or just
					// the placeholder, so text such as an error message set by a broadcast stays.
					if (trackTitleView == null  ||  statusText == null  ||  statusText.equals(getString(R.string.no_track)))
						setTrackTitleText(audioService.getNowPlayingText());

					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					// Example: a duration of 185000 ms is formatted by TimeFormatter; -1 shows
					// "0:00".
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// fromUser keeps programmatic setProgress calls from the poll and
							// broadcasts from seeking the player; the time label follows the thumb
							// even when the service plays another list.
							if (fromUser  &&  audioService != null)
							{
								if (isServicePlayingPlaylist())
									audioService.seekTo(progress);

								// Make the time text match the current progress
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);

				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * SEQUENTIAL and any other mode reset the drawable and use the inactive tint; SHUFFLE only
	 * switches to the active tint and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeat != null)
		{
			switch (mode)
			{
				case OFF:
				{
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call replaces the first, so the active tint is the
					// filter that stays.
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getCurrentPlayMode());
		updateRepeatIcon(getCurrentRepeatMode());
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	private void setTrackTitleText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * The pause button is shown only when the caller says playing and the service plays this list;
	 * otherwise play is shown. Exactly one of the two is visible.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying  &&  isServicePlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The guard used across the screen: true only when the service's list isSameAs the screen's
	 * list, so broadcasts and buttons for another screen's playback are ignored.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist());
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlinking()
	{
		// Stops only once the time view has been found, then forces it visible so a stop never
		// leaves the label hidden.
		if (blinkTimer != null  &&  currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu item exists; otherwise records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		boolean pending;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			// Show it once the menu item exists
			pending = true;
		}

		progressWhenReady = pending;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		progressWhenReady = false;
	}

	/**
	 * Sets the active tint from the given color, or from the toolbar theme's primary text color
	 * when -1 is passed; the inactive tint comes from the theme's secondary text color, falling
	 * back to the active tint. Example: with no toolbar theme attribute both tints keep their
	 * current values. The shuffle and repeat icons take the inactive tint; all other controls and
	 * labels take the active one.
	 */
	private void applyThemeColors(int initialColor)
	{
		if (initialColor == -1)
		{
			// Get the theme from the manifest for the activity
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (resId != 0)
			{
				// Get the toolbar color from the theme
				initialColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));

				activeTint = initialColor;
			}
		}
		else
		{
			activeTint = initialColor;
		}

		inactiveTint = activeTint;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resId != 0)
        {
            // Get the "inactive" color from the theme
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeTint);
        }

        // Update the foreground colors to match
		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
			textView.setTextColor(activeTint);

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
			textView.setTextColor(activeTint);

		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (imageView != null)
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
			textView.setTextColor(activeTint);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private SharedPreferences getPlayerPrefs()
	{
		// A fixed file name, so the saved modes are found again on every later launch of this
		// screen.
		return getSharedPreferences("com.zensator.mcbruninho.vocemeconquistou.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored value that is not an enum name makes valueOf throw IllegalArgumentException; a
	 * missing value reads as OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(s);
		}

		return repeatMode;
	}

	private void saveRepeatMode(Playlist.RepeatMode repeatMode)
	{
		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				String s = repeatMode.name();

				editor.putString("REPEAT_MODE", s);
				editor.commit();
			}
		}
	}

	/**
	 * Same scheme as the repeat mode with the "PLAYLIST_MODE" key and SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode loadPlayMode()
	{
		Playlist.ShuffleMode playMode = null;
		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			playMode = Playlist.ShuffleMode.valueOf(s);
		}

		return playMode;
	}

	private void savePlayMode(Playlist.ShuffleMode playMode)
	{
		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				String s = playMode.name();

				editor.putString("PLAYLIST_MODE", s);
				editor.commit();
			}
		}
	}

	private void restoreListPosition()
	{
		// getPreferences uses a file tied to this activity class, separate from the player modes
		// file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, plus the
	 * playlist's state and current index when there is a playlist.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);

					if (playlist != null)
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
	 * Puts a builder playlist carrying the key, source, modes and class name into the manager
	 * through setLoadedPlaylist, then starts the EXPAND action with the four resource array ids,
	 * the file name and a request to save afterwards. The result comes back as a PLAYLIST_EXPANDED
	 * broadcast, which hides the spinner shown here.
	 */
	private void expandPlaylist()
    {
        Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio352360_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.key = "Audio352360/playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentPlayMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio352360_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352360_track_files);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352360_track_titles);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio352360_track_descriptions);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352360_track_types);
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", "Audio352360_playlist.json");
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * The list is handed over through the manager's static setter before the SAVE action starts,
     * so the service can read it when it handles the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager.action.SAVE", null, this, Audio352360_PlaylistManager.class);

        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", "Audio352360_playlist.json");
        Audio352360_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
     * missing or too old, which triggers an expansion.
     */
    private void startPlaylistLoad(long maxFileAgeInMs)
    {
		Intent intent = new Intent("com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager.action.LOAD", null, this, Audio352360_PlaylistManager.class);

        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.FILENAME", "Audio352360_playlist.json");
        intent.putExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeInMs);
        startService(intent);
    }

	// Run the cache sync task; a running one is cancelled first, as onStop does
	private void startCacheSync()
	{
		if (metadataTask != null)
			metadataTask.cancel(true);
		metadataTask = new PlaylistCacheSyncTask();
		metadataTask.activity = this;
		// The task reads the activity's fields from its background thread, so it needs the
		// activity reference set before execute.
		metadataTask.execute();
	}

	/**
	 * False without a bound cache service or a file name; otherwise checks for the file inside the
	 * service's cache directory.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null  &&  fileName != null  &&  fileName.length() > 0  &&  new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.zensator.mcbruninho.vocemeconquistou.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * For a loaded or expanded list, autoPlay is decided against the old list before the field is
     * replaced; the new list takes the saved modes, is synced into the service and shown, and the
     * loaded case also saves it and refreshes the playback UI. A list that is not loaded triggers
     * an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode playMode;
            boolean autoPlay;

            if ("com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True when the service has no list or is playing the screen's current one, in
                // which case the service is given the new list below.
                autoPlay = audioService != null  &&  (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getCurrentRepeatMode();
                playMode = getCurrentPlayMode();

                Playlist loadedPlaylist = Audio352360_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					// Save the playlist for next time
					savePlaylist();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
                    }

                    shouldRefreshPlaybackUi();
                    updatePlaybackUi();
                    shouldReportPosition();

					if (audioService != null  &&  isServicePlayingPlaylist()  &&  audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();

                    isAutoPlayEnabled();
                }
            }
            else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved file is missing or too old, so expand the playlist
                expandPlaylist();
            }
            else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                autoPlay = audioService != null  &&  (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getCurrentRepeatMode();
                playMode = getCurrentPlayMode();

                Playlist loadedPlaylist = Audio352360_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
                    }

					isAutoPlayEnabled();
                }

                hideRefreshAction();
            }
            else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zensator.mcbruninho.vocemeconquistou.Audio352360.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
					// The status extra must be a PlaylistStatus name; any other string makes
					// valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoPlayEnabled();
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's list. State changes
     * adjust buttons, blinking, seek bar and title, then redraw the rows and run a cache sync;
     * position and title broadcasts update their views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist())
                return;

            if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.STATE");

                intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState name; a missing extra makes valueOf
                // throw.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder.
                        if (statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");

                        break;

                    case Playing:
                        shouldRefreshPlaybackUi();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
				// A cache sync follows every state change so the rows' cache states match what the
				// player is doing.
				startCacheSync();
            }
            else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
				{
					int position = intent.getIntExtra("com.zensator.mcbruninho.vocemeconquistou.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
                else
                {
                	shouldReportPosition();
                }
            }
            else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				shouldShowNowPlayingText();

				String trackText = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.NOW_PLAYING_TEXT");

				// An empty text shows the placeholder; with the service stopped a real text is
				// replaced by an empty one unless the placeholder is already showing.
				if (trackText == null  ||  trackText.length() == 0)
					trackText = getString(R.string.no_track);
				else if (audioService != null  &&  audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
						trackText = "";
				}

				setTrackTitleText(trackText);
			}
            else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.zensator.mcbruninho.vocemeconquistou.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.zensator.mcbruninho.vocemeconquistou.extra.ERROR_MESSAGE");

                if (errorText != null)
                    setTrackTitleText(errorText);
            }
        }
    }

    /**
     * Runs on a background thread and returns whether any cache entry changed; onPostExecute then
     * redraws the list. Each loop checks isCancelled per item, so startCacheSync and onStop can
     * stop it between items.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        Audio352360 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Bring the cache states of the playlist's tracks in line with the files and the player
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null  &&  activity.audioCacheService != null)
            {
				// Read once per run; queued downloads below start only when this is true.
				boolean onWifi = NetworkUtils.isWifi();

				if (activity.audioService != null)
				{
					boolean isServicePlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another list, so isSameAs
					// below is false for every item.
					AudioItem serviceAudioItem = isServicePlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();

					for (int i = 0; i < n  &&  !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String assetName = audioItem.uri;
							boolean isTrackBeingPlayed = audioItem.isSameAs(serviceAudioItem);

							if (activity.audioCacheService.hasItem(assetName))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(assetName);

								// A flagged cached entry whose file is gone loses its flag; an
								// unflagged DOWNLOADED entry gains the flag when the file exists
								// or falls back to NONE when it does not.
								if (cacheItem.cached)
								{
									// Downgraded when the file is gone
									if (!activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(assetName, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(assetName, true);
									else
										activity.audioCacheService.setItemStatus(assetName, CacheItem.CacheState.NONE);

									updated = true;
								}

								// The state read before the updates above is used, so an entry
								// changed to NONE in this pass is still judged by its earlier
								// state.
								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued downloads are resumed only on Wi-Fi, and never for
								// live streams.
								if (onWifi  &&  cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable()  &&  !audioItem.type.isLiveStream())
										activity.audioCacheService.download(audioItem.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING  ||  cacheState == CacheItem.CacheState.STREAMING)  &&  (!isServicePlayingPlaylist  ||  !isTrackBeingPlayed))
								{
									// The track is no longer being played or streamed
									activity.audioCacheService.setItemStatus(assetName, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// See if it's the current track of the service
							if (isServicePlayingPlaylist  &&  isTrackBeingPlayed)
							{
								CacheItem.CacheState state;

								// The current track is marked STREAMING or PLAYING while playing
								// and PAUSED while paused; in any other player state it is left
								// unchanged.
								if (activity.audioService.isPlaying())
								{
									state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;

									state = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setItemStatus(assetName, state);
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run: flags are dropped for missing
					// files and DOWNLOADED entries gain the flag or fall back to NONE.
					int n = activity.playlist.size();

					for (int i = 0; i < n  &&  !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String assetName = audioItem.uri;

							if (activity.audioCacheService.hasItem(assetName))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(assetName);

								if (cacheItem.cached)
								{
									if (activity.cachedFileExists(cacheItem.fileName))
										continue;

									activity.audioCacheService.setItemFlag(assetName, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(assetName, true);
									else
										activity.audioCacheService.setItemStatus(assetName, CacheItem.CacheState.NONE);
								}

								updated = true;
							}
						}
					}
				}
            }

            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;

			// The list is redrawn only when the task finished uncancelled and reported a change.
			if (!isCancelled()  &&  updated  &&  activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
