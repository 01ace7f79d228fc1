/*
 * An Android activity that lists a fixed set of audio tracks, plays them through a bound
 * AudioService, and offers per-track actions: setting a ringtone, notification or alarm sound,
 * sharing, showing track info and managing cached downloads. Loading and expanding the playlist
 * are handed to Audio214639_PlaylistManager through service intents. The results come back as
 * broadcasts to PlaylistManagerReceiver, which installs the new playlist, syncs it with the player
 * service and refreshes the RecyclerView adapter. Playback state comes back through
 * AudioServiceReceiver broadcasts and a one-second progress runnable, which update the seek bar,
 * time labels and play/pause buttons. The player service is bound and the receivers registered in
 * onStart, and all are released in onStop; shuffle and repeat modes persist in a shared
 * preferences file read by getShuffleMode and getRepeatMode.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Receives clicks from the control bar as well as the track-selected and context-menu callbacks
 * from PlaylistAdapter, so the button row and the list rows both drive the same playTrack and
 * per-track actions. The local playlist field and the bound audioService are the two pieces of
 * state almost every method consults. isPlayingPlaylist decides whether service events apply to
 * this screen.
 */
public class Audio214639 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Starts at -1, meaning not yet resolved; onCreate fills it once from TextFormatUtils. The
	 * share actions pass it to TextFormatUtils.getAppName for their fallback text.
	 */
	int themeIndex = -1;
	/**
	 * Holds the toolbar swatch colour. onToolbarSwatchReady sets it only when the reported colour
	 * is not -1 and paints the music controls background with it.
	 */
	private int toolbarColor;

	private static boolean sAudioFlag = true;
	private static AndromoActivity.ParentNavigator sAndromoHelper = new AndromoActivity.ParentNavigator();

	/**
	 * Carry a context-menu request (code 1, 2 or 3 for ringtone, notification or alarm) and its
	 * track index across the write-settings screen, the rationale dialog and the system permission
	 * callback. A value of -1 in either field means nothing is pending. Each exit from that flow
	 * puts both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Read again from PodcastPreferences in onStart, so this default is overwritten each time the
	 * activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * Set when Playlist.isExpandable reports true for the track type and file arrays. It is saved
	 * in instance state and decides whether onRestart reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set in onCreate for
	 * expandable playlists and survives recreation through the saved bundle.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress was asked for while refreshMenuItem was still null.
	 * onCreateOptionsMenu replays the request once the item exists, and hideRefreshAction clears
	 * it.
	 */
	private boolean startProgressWhenReady;
	private AudioCacheInterface pendingMetadataTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Toast toast = null;
	/**
	 * When true, the next service connection or adapter refresh starts track 0 and then clears the
	 * flag, so each request causes at most one automatic start.
	 */
	private boolean needsPlaybackStart;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Each flag gates both the context menu entry added for a track and the handling of the
	 * matching group in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	private boolean showShareAction = true;

	/**
	 * serviceStarting is set when bindService is called, before onServiceConnected arrives.
	 * onStart skips binding while either flag is set, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private ServiceConnection playerConnection = new ServiceConnection () {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder whose serviceReference holds the AudioService;
			// any other binder type throws ClassCastException at this cast.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// The current time label blinks only while the service is paused on this playlist.
			if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.State.Paused)
				startBlinking();
			// There are three outcomes. If the service holds a non-empty playlist that isSameAs
			// ours, the local field is replaced by the service's instance and the adapter shows
			// it, so both share current index and state. If the service holds nothing, ours is
			// handed over. If it holds a different non-empty list, that list is left untouched.
			if (playlist != null) {
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p != null && p.size() != 0) {
						if (playlist.isSameAs(p)) {
							playlist = p;
							// startIndex goes to 0 and autoplay off here, just as in every other
							// place where the activity adopts or hands over the service's
							// playlist.
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
							if (pa != null)
								pa.setPlaylist(p);
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
					}
					if (needsPlaybackStart) {
						playTrack(0);
						needsPlaybackStart = false;
					}
				}
			}
			// The indicators are redrawn from getShuffleMode and getRepeatMode once the connection
			// exists.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Set when the connection arrives and nulled in onDestroy. Clicks, menu actions and broadcasts
	 * can arrive before binding completes, which is why most methods test it for null first.
	 */
	private AudioService audioService;

	private boolean cacheServiceBound;
	/**
	 * On connection the cache service loads this screen's own cache file by name. On disconnection
	 * the pending metadata task reference is dropped together with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.loadCache("Audio214639_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingMetadataTask = null;
		}
	};

	private AudioCacheService audioCacheService;

	private View trackInfoView;
	/**
	 * Text shown by the track info dialog. It is filled by the fetch listener or by
	 * trackInfoPopulate and saved across recreation; trackInfoScrollY restores the description's
	 * scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	boolean showingTrackInfo;
	/**
	 * Marks a live-stream url whose metadata fetch is not repeated. hasNewUrl compares against it,
	 * and onPrepareDialog shows empty stream info for it. Being volatile, a write made on another
	 * thread is seen by the UI thread. It is kept across recreation through the saved bundle.
	 */
	volatile String lastBadUrl;
	/**
	 * The item whose track info is being fetched for dialog 3. It is saved as a parcelable, and a
	 * non-null value after recreation makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/** Posted track-info runnables (Audio214639TrackInfoFailedTask and Audio214639ShowTrackInfoTask), kept so they can be removed from handler. */
	Runnable trackInfoTimeout, showTrackInfoDelayed;

	/**
	 * The last text passed to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and it is compared with the no_track string before a stop blanks the title.
	 */
	private String statusText;

	/**
	 * Flipped on every blink tick, so the label alternates between visible and invisible on
	 * successive ticks.
	 */
	private boolean blinkOn = false;

	// Toggles the current time label on and off while playback is paused
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Cancelled and dropped in onStop, so a background pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The mode name stored under PLAYLIST_MODE wins, with SEQUENTIAL as the default when nothing
	 * is stored. Enum.valueOf throws IllegalArgumentException for a stored name that is not a
	 * ShuffleMode. The chain through the playlist, the service and SEQUENTIAL is reached only when
	 * no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (result == null) {
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Uses the same scheme as getShuffleMode for the REPEAT_MODE key. A stored name wins and OFF
	 * is the default when unset; the playlist, service and OFF fallbacks apply only without a
	 * preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (result == null) {
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}
	
	/**
	 * Built with the no-argument constructor while the activity is constructed, so it uses the
	 * main thread's looper and every runnable posted to it runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting a file no older
	 * than oldestAge milliseconds. Callers pass DateUtils.DAY_IN_MILLIS (86,400,000 ms), or 0 when
	 * track info is involved. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which leads to requestPlaylistExpand.
	 */
	private void startPlaylistLoad(long oldestAge)
	{
		Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.action.LOAD", null, this, Audio214639_PlaylistManager.class);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", "Audio214639_playlist.json");
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", oldestAge);
		startService(intent);
	}

	/**
	 * Builds a fresh playlist descriptor with this screen's key, the persisted modes and this
	 * class name, and publishes it as the manager's current playlist. It then sends the four track
	 * resource arrays with SAVE_AFTER_EXPANDING. PLAYLIST_EXPANDED later installs the manager's
	 * current playlist and hides the progress shown here.
	 */
	private void requestPlaylistExpand()
	{
		Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214639_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.key = "Audio214639/playlist_644751_633959_214639";
		pe.expansionType = Playlist.ExpansionType.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();
		Audio214639_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214639_track_files);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214639_track_titles);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214639_track_descriptions);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214639_track_types);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", "Audio214639_playlist.json");
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Both start as translucent white and are replaced by applyThemeColors. Primary colours the
	 * active controls; secondary colours the shuffle and repeat indicators when they are off.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Creates the PlaylistAdapter on the first call and otherwise swaps the playlist into the
	 * existing adapter. It then scrolls to the listIndex saved by savePlaylistState, or 0 when
	 * none is saved. It runs after a playlist is built or loaded, so it also honours a pending
	 * needsPlaybackStart.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio214639));
			else {
				PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
				if (pa != null)
					pa.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int idx = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(idx);
			}

			// Playback starts only when the service is stopped, or paused on a different playlist;
			// a paused session of this same playlist is left to be resumed. The flag is cleared in
			// every case, so the request fires once.
			if (needsPlaybackStart && playlist != null && audioService != null) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					playTrack(0);
				needsPlaybackStart = false;
			}
		}
	}
	
	/**
	 * The gate for applying service state to this screen. It is true only when a service is bound
	 * and its playlist isSameAs the local one.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private TextView titleView;

	/**
	 * Looks the label up lazily and caches it; setTotalTimeText and setTrackTitle work the same
	 * way. When the view is absent from the layout, these calls simply do nothing.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText is recorded even when the label is absent, so onSaveInstanceState still saves the
	 * text.
	 */
	private void setTrackTitle(String value)
	{
		statusText = value;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(value);
	}

	/**
	 * Builds the "listening to" text. For example, title "Wind" with artist "A" and album "B"
	 * gives "Wind (A, B)". With only year "2001" it gives "Wind (2001)". With no title, the url
	 * alone is used. When isUrlVisible, the url is appended after a space.
	 */
	private String describeItem(AudioItem item)
	{
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}
				if (item.isUrlVisible()) {
					if (title.length() > 0)
						title += " ";
					title += item.url;
				}
			}
			else {
				// Without a title, the url alone is used, or an empty string when there is none.
				// The result is still passed through the listening_to string resource.
				String url = item.url;
				if (url != null && url.length() > 0)
					title = item.url;
				else
					title = "";
			}
			result = title;
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Only the ringtone, notification and alarm types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getMediaTypeName(int type)
	{
		String result = "";

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				result = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				result = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				result = getString(R.string.alarm_sound);
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	/**
	 * Only a reported phone type of PHONE_TYPE_NONE counts as no telephony; when no
	 * TelephonyManager is available, the device is treated as having telephony. The ringtone entry
	 * and the ringtone action both depend on this check.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage. Live streams cannot be set, and a ringtone needs telephony.
	 * Otherwise the item, its folder and the type go to SetRingtoneService, which reports back
	 * through the RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAsMedia(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				// An out-of-range index leaves item null, which falls through to the
				// could-not-get-selected-item toast.
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. The pending
	 * fields are stored first so the rationale dialog and onRequestPermissionsResult can pick up
	 * the request later. Every outcome resets them to -1.
	 */
	private void setAsMediaWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// WRITE_EXTERNAL_STORAGE must be held before setAsMedia runs. If the user refused once
		// already, the rationale dialog asks first, and its OK button requests the permission with
		// pendingRequestCode. Otherwise the request goes out directly. Either way the answer
		// arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int buttonIndex)
						{
							switch (buttonIndex) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio214639.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else {
			// The permission is already held, so the code maps straight to a media type. The
			// pending fields are cleared at once because no callback will follow.
			switch (requestCode) {
				case 1:
					setAsMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsMedia(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons, so it must tell them apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE. Dismissal by back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, yesListener)
			.setNegativeButton(android.R.string.cancel, yesListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Before Build.VERSION_CODES.M, writing system settings needs no runtime grant, so the check
	 * only applies on M and later.
	 */
	private boolean canWriteSettings()
	{
		boolean result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
		return result;
	}

	/**
	 * Opens the system write-settings page for this package with request code 50. onActivityResult
	 * then rechecks canWriteSettings and, if access was granted, resumes through
	 * setAsMediaWithPermission, which may still ask for storage access. Choosing cancel or
	 * dismissing the dialog drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int buttonIndex)
				{
					switch (buttonIndex) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.brarovex.scaryvoice.horrorsounds"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});

	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reuses a single Toast, so quick repeated toggles replace the text instead of queueing
	 * several toasts. Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist when each is present, then redraws
	 * the indicator. The name is written under REPEAT_MODE with commit, which writes
	 * synchronously, so getRepeatMode reads the new value at once. A null or empty message skips
	 * the toast, as the options menu calls do.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon in
	 * primaryColor, and ALL_TRACKS the plain icon in primaryColor. Any other value is drawn like
	 * OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatToggle = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatToggle != null) {
			switch (mode) {
				case OFF: {
					repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatToggle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatToggle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The local list is shuffled first. The service's list gets its own shuffle only when
	 * hasSameTracks(playlist) is false, or when there is no local list. The mode is then persisted
	 * for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!p.hasSameTracks(playlist))
						p.shuffle();
				}
				else
					p.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SHUFFLE only recolours the icon, keeping whatever drawable is showing. SEQUENTIAL and any
	 * other value restore the shuffle icon in secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleToggle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleToggle != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffleToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleToggle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleToggle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleToggle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible;
	 * that is stored as 0. This uses the activity's own preferences, not the shared mode file.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null) {
			int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (idx == RecyclerView.NO_POSITION)
				idx = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", idx);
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
	 * Exactly one of play and pause is visible at a time. Pause shows only when isPlaying is true
	 * and the service is on this playlist, so a different playlist playing in the service still
	 * leaves play showing here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isCurrent = isPlaying && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isCurrent)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isCurrent)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Any non-null url other than lastBadUrl counts as new and is worth fetching.
	 */
	private boolean hasNewUrl(String url)
	{
		boolean result = url != null && !url.equals(lastBadUrl);
		return result;
	}

	/**
	 * True only when the cache service is bound, the url is non-empty and a file exists at the
	 * path the cache service reports for that url.
	 */
	private boolean isCachedFileValid(String url)
	{
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Visibility is restored after stopping, so a blink cannot leave the label hidden. Nothing
	 * happens until currentTimeView has been looked up.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the seek bar and shows "0:00"; the Stopped state uses it.
	 */
	private void resetPosition()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	@Override
	protected boolean isParentReachable()
	{
		return sAndromoHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The body is empty, so super.onUserLeaveHint is not called.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String result = getString(R.string.Audio214639_activity_title);
		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio214639_activity_title);

		// The control bar is inflated from a ViewStub. Setting NO_ID as the inflated id means the
		// inflated root keeps the id from its own layout instead of receiving a new one.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleToggle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleToggle != null)
			shuffleToggle.setOnClickListener(this);
		ImageButton repeatToggle = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatToggle != null)
			repeatToggle.setOnClickListener(this);

		// The recycler is used without null checks here and later, in playTrack, the receivers and
		// the context menu, so the layout must provide R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
			themeIndex = TextFormatUtils.getThemeIndex(this);

		// Becomes true when a track-info fetch was pending at save time, which forces a fresh
		// playlist load below.
		boolean refreshCurrent = false;
		if (savedInstanceState != null) {
			// The keys read here must match the ones written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				refreshCurrent = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsPlaybackStart = false;

		// If the manager is not already loading, an expandable playlist is loaded from the saved
		// file, while a plain one is built synchronously from the four resource arrays and shown
		// at once. If a load is under way, only the flags are restored and the playlist arrives
		// later as a broadcast.
		if (!Audio214639_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio214639_track_types, R.array.Audio214639_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved playlist file may be up to a day old; 0 is passed when track info is
				// showing or being fetched.
				long maxage = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || refreshCurrent)
					maxage = 0;
				startPlaylistLoad(maxage);
			}
			else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.key = "Audio214639/playlist_644751_633959_214639";
				Playlist.PlaylistExpander pe2 = pe.withResources(this, R.array.Audio214639_track_files,R.array.Audio214639_track_titles, R.array.Audio214639_track_descriptions,R.array.Audio214639_track_types);
				pe2.expansionType = Playlist.ExpansionType.AUTOMATIC;
				pe2.shuffleMode = getShuffleMode();
				pe2.repeatMode = getRepeatMode();
				pe2.ownerClassName = getClass().getName();
				playlist = pe2.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// Without saved state the flags cannot be restored, so they are recomputed. An
			// expansion that is already running gets its progress indicator.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio214639_track_types, R.array.Audio214639_track_files);
			if (Audio214639_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Routes the hardware volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdController.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Records the starting display rotation and applies the theme colours before any toolbar
		// swatch arrives.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		applyThemeColors(-1);
	}

	private int lastRotation = -1;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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

	/**
	 * A headerColor of -1 means there is no swatch, so the controls background is left alone. The
	 * title colour is passed on, and -1 there makes applyThemeColors fall back to the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int headerColor, int toolbarTitleColor)
	{
		if (headerColor != -1) {
			toolbarColor = headerColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(toolbarTitleColor);
	}

	/**
	 * primaryColor comes from headerColor, or from the toolbar theme when headerColor is -1; it
	 * stays unchanged if the theme attribute does not resolve. secondaryColor starts as
	 * primaryColor and is replaced by a theme colour derived with primaryColor when the theme
	 * resolves. Play, pause, prev, next, the title and the time labels get the primary colour;
	 * shuffle and repeat get the secondary one.
	 */
	private void applyThemeColors(int headerColor)
	{
		if (headerColor == -1) {
			int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0)
				primaryColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, themeRes));
		}
		else
			primaryColor = headerColor;

		secondaryColor = primaryColor;
		int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0)
			secondaryColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, themeRes), primaryColor);

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(primaryColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(primaryColor);
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleToggle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleToggle != null)
			shuffleToggle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatToggle = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatToggle != null)
			repeatToggle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(primaryColor);
	}

	@Override
	public void onTrackSelected(int index)
	{
		// Negative indices are ignored.
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * track info). Its item id carries the track index, which onContextItemSelected reads back. An
	 * invalid index gets no entries at all.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also requires telephony, matching the check setAsMedia makes.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index; -1 is left to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case 1: {
				// Groups 1 to 3 first need write-settings access. Without it, the request is
				// parked in the pending fields and the settings page is opened; with it, the
				// storage permission step runs directly.
				if (ringtoneEnabled) {
					if (canWriteSettings())
						setAsMediaWithPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings())
						setAsMediaWithPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings())
						setAsMediaWithPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;
			}
			// Shares a text/plain description of the chosen track built by describeItem, falling
			// back to the app name when that text is empty.
			case 4: {
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String description = describeItem(audioItem);
							if (description.length() == 0)
								description = getString(R.string.listening_to, TextFormatUtils.getAppName(this, themeIndex));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			}
			// Stores the item and shows progress dialog 3; onPrepareDialog for that id starts the
			// actual fetch.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Downloading needs a downloadable, non-live item. With the cache service
					// bound it is called directly; otherwise a DOWNLOAD intent with AUTOPLAY true
					// goes to AudioCacheService. Group 12 does the same with autoplay off.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (audioCacheService != null)
							audioCacheService.download(audioItem.url, false, true);
						else {
							Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (audioCacheService != null)
							audioCacheService.download(audioItem.url, false, false);
						else {
							Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.url);
				}
				break;
			}
			// Both groups play the track at the item's index.
			case 14:
			case 15: {
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause and stop act only on the track the service is currently on within this
				// playlist. They go through startService with the service's own action strings.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Resets a track's saved play position to 0. For the current track the player is also
			// seeked to 0; for any other track only the cache record changes, and nothing changes
			// without a cache service. The list is redrawn when anything changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					else
						changed = false;
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletes the cached copy of the track, either directly or through a DELETE intent
			// when the cache service is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null)
							audioCacheService.deleteItem(audioItem.url);
						else {
							Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		// Every group handled above reports the item as consumed, even when its conditions blocked
		// the action.
		return true;
	}

	/**
	 * Request code 50 comes from the write-settings page. The result code is not used; instead the
	 * permission is rechecked with canWriteSettings, and when it is granted the parked request
	 * resumes through setAsMediaWithPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setAsMediaWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are the ones setAsMediaWithPermission passes to requestPermissions, and the
	 * pending index stored then selects the track. The pending fields are cleared after any
	 * result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				// grantResults can be empty when the request is interrupted; only an explicit
				// grant sets the media.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * These are managed dialogs: 2 shows the track info layout, and 3 is an indeterminate progress
	 * dialog shown while info is fetched. onPrepareDialog fills in or starts them on every
	 * showDialog call.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog result;

		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag on OK or cancel means a later onPrepareDialog or
							// saved state no longer treats the dialog as showing.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				result = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the fetch, forgets the item and removes the managed
						// dialog, so the next showDialog(3) builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * Dialog 2 fills the track info view; every field whose text is null or empty has its heading,
	 * line and text hidden. Dialog 3 starts a metadata fetch for pendingTrackItem. Live items use
	 * RemoteTrackInfoTask, asset items use AssetTrackInfoTask, and anything else uses
	 * ShoutcastInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Nothing is filled in unless showingTrackInfo is set and onCreateDialog has inflated
			// the layout. A missing title shows the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Restore the scroll position once the dialog has been laid out
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// The item is captured in a final local so the listener below can fall back to its
			// title and description after pendingTrackItem is cleared.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.source.isLive()) {
					// A url equal to lastBadUrl is not fetched again; the dialog shows empty
					// stream info instead.
					if (hasNewUrl(item.url)) {
						pendingTrackItem = item;
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio214639TrackLoadCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.url });
					}
					else
						showShoutcastInfo(item, TrackInfo2.empty());
				}
				else {
					pendingTrackItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoReady(final AudioItem info) {
							// The task fields are cleared right away, and the dialog swap is
							// posted to handler so removeDialog and showDialog run on the UI
							// thread. The fetched title wins only when it is non-empty: an empty
							// fetched title with item title "Wind" shows "Wind". Artist, album and
							// year come only from the fetched info.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
										trackInfoArtist = info != null ? info.artist : null;
										trackInfoAlbum = info != null ? info.album : null;
										trackInfoYear = info != null ? info.year : null;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String url = item.url;
							// The playlist may still be loading when a restored dialog asks.
							String folder = playlist != null ? playlist.folder : null;
							// For folder "sounds" and url "a.ogg" the asset path is
							// "sounds/a.ogg"; a null or empty folder uses the url as is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(showTrackInfoDelayed = new Audio214639ShowTrackInfoTask(this, item));
							}
						}
					}
					else {
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.url });
					}
				}
			}
			else if (handler != null) {
				// With no pending item, Audio214639TrackInfoFailedTask is posted and kept in
				// trackInfoTimeout so that cancelTrackInfoTimeout can remove it.
				handler.post(trackInfoTimeout = new Audio214639TrackInfoFailedTask(this));
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		// When the user returns to the activity, an expandable playlist is refreshed according to
		// the manager status. EXPANDED asks for a new expansion, and SAVED reloads the file if it
		// is under a day old; other statuses do nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdController.refresh();
			PlaylistStatus status = Audio214639_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				requestPlaylistExpand();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated across a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When showShareAction is set, the share item is shown as an icon action if room allows;
		// otherwise it is removed from the menu.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. Its reference lets
		// showRefreshAction expand it, and a progress request made earlier is replayed now.
		// Otherwise the reference is cleared, so showing and hiding progress do nothing.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The values written here are read back in onCreate under the same keys. The track-info
		// scroll position is captured only while the info dialog is showing.
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read again on each start, so a changed player preference takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with BIND_AUTO_CREATE, which creates the service if it is not running. The START
		// action and PLAYER_TYPE 0 travel in the bind intent, and the result arrives in
		// playerConnection.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so start/stop pairs never register a receiver twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brarovex.scaryvoice.horrorsounds.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updateSeekBar();
	}

	/**
	 * A background pass that reconciles the cache service's records with the files on disk and
	 * with the player's state. owner must be set before execute, because doInBackground reads its
	 * fields. The result is true when any record changed, so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio214639 owner;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... dummy)
		{
			boolean result = false;

			// Without a playlist or a bound cache service, nothing is examined and the result is
			// false.
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean cacheReadable = CachePolicy.isCachingEnabled();
				boolean autodownload = CachePolicy.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean isAudioPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem selected = isAudioPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem ai = owner.playlist.getItem(i);
						if (ai != null) {
							String url = ai.url;
							boolean isSelected = ai.isSameAs(selected);
							if (owner.audioCacheService.contains(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								// A record flagged as cached is marked not downloaded when caching
								// is off or its file is missing. For example, a deleted file with
								// caching on fails isCachedFileValid and is reset.
								if (cacheItem.isCached && !(cacheReadable && owner.isCachedFileValid(url))) {
									owner.audioCacheService.setDownloaded(url, false);
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, QUEUED items that are downloadable and
								// not live are downloaded now. A PLAYING or STREAMING mark on any
								// item other than the service's current item in this playlist is
								// reset to STOPPED.
								if (autodownload && state == CacheItem.CacheState.QUEUED) {
									if (ai.isDownloadable() && !ai.source.isLive())
										owner.audioCacheService.download(ai.url, false, false);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isAudioPlaylist || !isSelected)) {
									owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The service's current item then gets STREAMING or PLAYING while the
							// service plays, or PAUSED while it is paused.
							if (isAudioPlaylist && isSelected) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else {
										owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a player service, only the file checks run.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem ai = owner.playlist.getItem(i);
						if (ai != null) {
							String url = ai.url;
							if (owner.audioCacheService.contains(url) && owner.audioCacheService.getItem(url).isCached
									&& !(cacheReadable && owner.isCachedFileValid(url))) {
								owner.audioCacheService.setDownloaded(url, false);
								result = true;
							}
						}
					}
				}
			}

			return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Runs on the UI thread, and is skipped when the task was cancelled or nothing
			// changed.
			if (!isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless a save is already running.
		if (playlistExpandable && !Audio214639_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still waiting for its connection is undone as well.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so they are looked up again. Nulling titleView also makes
		// the next updateSeekBar refresh the title.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list position on every pause, so refreshPlaylistAdapter can restore it.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels any running fetch and drops the pending item and the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the persisted modes. Only SEQUENTIAL maps to
		// shuffle off; any other mode maps to on.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				int id = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				MenuItem mi2 = sm.findItem(id);
				if (mi2 != null)
					mi2.setChecked(true);
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem mi2 = sm.findItem(id);
				if (mi2 != null)
					mi2.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.share: {
				// Build a text description of what we are listening to and share it.

				String description = "";
				// Sharing prefers the service's track title, ignoring the no_track placeholder,
				// plus the url when the current item shows it. Without a service track, it
				// describes the playlist's current item. An empty result falls back to the app
				// name.
				if (audioService != null && audioService.hasTrack()) {

					String track = audioService.getTrackTitle();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
						track = getString(R.string.listening_to, track);
						description = track;
					}

					// Is there a url associated with the current track?
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isUrlVisible()) {
						if (description.length() > 0)
							description += " ";
						description += ai.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeItem(playlist.getCurrentItem());
				}

				if (description.length() == 0)
					description = getString(R.string.listening_to, TextFormatUtils.getAppName(this, themeIndex));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			// Saves the list position, then starts a new expansion with its progress indicator.
			case R.id.refresh: {
				savePlaylistState();
				requestPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The shuffle choices leave handled false, so the superclass also receives them. The
			// repeat choices count as handled only when a playlist exists.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// Always shows the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Sets the local current index, then acts only if the adapter has an item at that index and
	 * the service is bound. In that case it hands the whole playlist to the service and sends a
	 * play intent carrying the index. titleView is nulled so updateSeekBar refreshes the title.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selected = pa != null ? pa.getItem(index) : null;
		if (selected != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoplay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			// When the service is not yet bound, serviceStarting is set and the play intent
			// doubles as the bind intent.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			switch (view.getId()) {
				// Play hands the playlist to the service and resumes from the playlist's current
				// index, or from 0 without a playlist.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.PLAYER_TYPE", 0);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				// Prev and next go through the service when it is on this playlist. Otherwise they
				// only move the local playlist's cursor and redraw the list, without starting
				// playback.
				case R.id.prev:
					if (isPlayingPlaylist()) {
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						break;
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				case R.id.next:
					if (isPlayingPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						break;
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				// The shuffle button flips between SEQUENTIAL and SHUFFLE. The repeat button
				// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Clears the fetch state at once and posts the dialog swap to handler. The progress dialog is
	 * removed, the stream info is copied into the trackInfo fields, and the info dialog opens
	 * scrolled to the top.
	 */
	void showShoutcastInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio214639.this.removeDialog(3);
					Audio214639.this.trackInfoPopulate(item, trackInfo);
					Audio214639.this.trackInfoScrollY = 0;
					Audio214639.this.showingTrackInfo = true;
					Audio214639.this.showDialog(2);
					Audio214639.this.hasNewUrl(item.url);
				}
			});
		}
	}

	/** Removes a pending trackInfoTimeout from handler and clears it. */
	void cancelTrackInfoTimeout()
	{
		if (trackInfoTimeout != null) {
			handler.removeCallbacks(trackInfoTimeout);
			trackInfoTimeout = null;
		}
	}

	/** Removes a pending showTrackInfoDelayed from handler and clears it. */
	void cancelShowTrackInfoDelayed()
	{
		if (showTrackInfoDelayed != null) {
			handler.removeCallbacks(showTrackInfoDelayed);
			showTrackInfoDelayed = null;
		}
	}

	/** Called with the track info fields filled, before showDialog(2): starts the dialog at the top. */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * TrackInfo2.empty() is compared by identity, so only that instance or null counts as "no
	 * stream info". Stream info becomes five lines joined by the system line separator: online or
	 * offline status (any non-zero online value is online), current/limit listeners, peak, max
	 * and bitrate. Artist, album and year are always cleared here.
	 */
	private void trackInfoPopulate(final AudioItem item, TrackInfo2 trackInfo)
	{
		if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else {
			String nl = System.getProperty("line.separator");
			// With item title "Radio" and song title "Night", trackInfoTitle becomes "Radio", two
			// line separators, then "Night".
			if (trackInfo.getSongTitle().length() > 0)
				trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
			else
				trackInfoTitle = item.title;
			trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + nl
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + nl
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + nl
				+ getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Hands p to the player service. When the service holds a playlist that does not
	 * equalsPlaylist the local one, that playlist must be isSameAs p or nothing happens. The
	 * service's position is then carried over: its current index when that slot holds the playing
	 * item, otherwise the playing item looked up in p by item and then by url. An index of -1
	 * leaves p unchanged, and the playback state is copied before the handover.
	 */
	private void syncServicePlaylist(Playlist p)
	{
		if (audioService != null && p != null) {
			Playlist ap = audioService.getPlaylist();
			if (ap != null) {
				Playlist.isLoggingEnabled();
				if (!ap.equalsPlaylist(playlist)) {
					if (!ap.isSameAs(p))
						return;
					int apos = ap.getCurrentIndex();
					if (apos == -1 || !AudioItem.areSame(ap.getItem(apos), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							apos = p.indexOf(item);
							if (apos == -1)
								apos = p.indexOfUri(item.url);
						}
						else
							apos = -1;
					}
					if (p.isValidIndex(apos))
						p.setCurrentIndex(apos);
				}
				p.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(p);
			audioService.startIndex = 0;
		}
	}

	AudioServiceReceiver audioServiceReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			intent.getAction();
		}
	}

	/**
	 * Every broadcast is ignored unless the service is on this playlist. STATE_CHANGED must carry
	 * an AudioService.State name, since valueOf rejects anything else. Each state change also
	 * redraws the list, so the rows follow the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.brarovex.scaryvoice.horrorsounds.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.STATE");
					intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.extra.PLAYER_TYPE", 0);
					AudioService.State state = AudioService.State.valueOf(stateText);
					switch (state) {
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getTrackTitle());
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}
						// Stopped zeroes the position and clears the title, unless the title
						// already shows no_track.
						case Stopped: {
							resetPosition();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						}
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.brarovex.scaryvoice.horrorsounds.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Positions are set directly as progress and formatted with TimeFormatter,
						// so they share units with the maximum that updateSeekBar takes from
						// getDuration.
						int position = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String currentTime = TimeFormatter.format(position);
						setCurrentTimeText(currentTime);
					}
				}
				else if ("com.brarovex.scaryvoice.horrorsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped, non-empty text is
					// blanked unless the title currently shows no_track.
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.State.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								text = "";
						}
					}
					setTrackTitle(text);
				}
				else if (!"com.brarovex.scaryvoice.horrorsounds.broadcast.TRACK_CHANGED".equals(action)
						&& "com.brarovex.scaryvoice.horrorsounds.broadcast.ERROR".equals(action)) {
					// Only ERROR reaches this branch; a non-null message replaces the title.
					String errorMessage = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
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
	 * Installs playlists produced by the manager. LOADED and EXPANDED both take the manager's
	 * current playlist, override its modes with the persisted ones, sync it with the service, and
	 * refresh the list and indicators. NOT_LOADED falls back to expansion, and an ERROR with
	 * status ERROR_EXPANDING only hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when a service exists and
				// holds either no playlist or the same one. Because it is false without a service,
				// the later audioService call is guarded.
				boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist p = Audio214639_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved back right away; the seek bar and blink state are
					// then resynced for a paused session.
					savePlaylist();
					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.State.Paused)
						startBlinking();
				}
			}
			else if ("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				requestPlaylistExpand();
			}
			else if ("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist p = Audio214639_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The progress is hidden even when no playlist came back.
				hideRefreshAction();
			}
			else if (!"com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The STATUS extra must be a PlaylistStatus name for valueOf.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Publishes the local playlist as the manager's current one and asks the manager to save it
	 * under this screen's file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.Audio214639.PlaylistManager.action.SAVE", null, this, Audio214639_PlaylistManager.class);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", "Audio214639_playlist.json");
		Audio214639_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the refresh item's action view once the menu exists; before then it records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call. It is enabled only while the service is on this
	 * playlist: the maximum becomes the duration, a position or duration of -1 shows "0:00", and
	 * the progress loop is scheduled only while playing. The listener installed here seeks only
	 * for user drags, and only while this playlist is still the service's.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
						setTrackTitle(audioService.getTrackTitle());
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					pos = audioService.getDuration();
					if (pos != -1)
						setTotalTimeText(TimeFormatter.format(pos));
					else
						setTotalTimeText("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							String currentTime = TimeFormatter.format(progress);
							setCurrentTimeText(currentTime);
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
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Refreshes the position once a second while the service plays and stops rescheduling itself
	 * once playback stops; updateSeekBar starts it again. A position of -1 goes to the seek bar as
	 * is, while the label shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
}
