/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek and skip requests to a bound AudioService as startService intents.
 * Loading and expanding the playlist is done by Audio214631_PlaylistManager, which hands a
 * playlist back through its static current-playlist slot; PlaylistManagerReceiver adopts that
 * playlist and syncs it with the service. Service state reaches the screen two ways: broadcasts to
 * AudioServiceReceiver, and direct reads in updateSeekBar, which also starts a one-second progress
 * loop while audio plays. onStart binds the service and registers the receivers, and onStop undoes
 * both, so the two methods must stay paired.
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
 * The activity is the click listener for the control bar. It is also both PlaylistAdapter
 * listeners, passed in refreshList when the adapter is created. Repeat and shuffle modes live in a
 * named preferences file. The list scroll position lives in the activity's own getPreferences
 * file.
 */
public class Audio214631 extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one navigator instance is shared by every instance of this screen;
     * isParentReachable uses it.
     */
    private static AndromoActivity.ParentNavigator parentHelper = new AndromoActivity.ParentNavigator();
    
    /**
     * Name of the preferences file that holds only the repeat and shuffle modes.
     * saveScrollPosition and refreshList use getPreferences instead, which is a different file.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.brarovex.scaryvoice.horrorsounds.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The key text differs from the constant name, but the value stored under it is a
     * Playlist.ShuffleMode name, written by setShuffleMode and read by loadShuffleMode.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance Bundle and compared with the no_track string before the Stopped handler and
     * NOW_PLAYING_TEXT_CHANGED blank the title.
     */
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. Almost every control
     * path checks it for null first, so actions taken before the service connects do nothing.
     */
    private AudioService audioService;
    /**
     * Bound service instance taken from the binder in cacheConnection. The context-menu download
     * and delete actions use it directly when it is set, and send an intent to AudioCacheService
     * when it is not.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop. When it runs, CacheCleanupTask reads this activity's
     * playlist and services from a background thread.
     */
    private CacheCleanupTask cacheTask;
    
    /**
     * True from the moment showTrackInfo opens the info dialog until the dialog's OK button or
     * cancel clears it. onSaveInstanceState and onCreate carry it across recreation, and a true
     * value makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    private View infoDialogView;
    /**
     * Scroll position of the info dialog's ScrollView. onSaveInstanceState captures it only while
     * the dialog is showing, and onPrepareDialog reapplies it in a posted runnable.
     */
    int infoScrollY;    // saved scroll position
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onPrepareDialog for DIALOG_GET_TRACK_INFO starts a lookup
     * only when this is non-null. A non-null value restored in onCreate also makes the playlist
     * load with a zero max age.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewUrl to skip remote lookups for one URL; saved under the "LastBad7Html" key.
     * Because the field is volatile, a write on one thread is visible to reads on another.
     */
    volatile String lastBadUrl;
    
    /**
     * True when the track resources need expansion by the playlist manager. It decides between
     * loading and building in onCreate, and whether onRestart and onStop talk to the manager at
     * all.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once the service connects (onServiceConnected) or the list
     * refreshes (refreshList), and is then cleared; onCreate resets it to false.
     */
    private boolean pendingPlayback;
    private boolean retainingInstance;
    /**
     * Set when startRefreshing runs before the options menu exists. onCreateOptionsMenu then calls
     * startRefreshing again once refreshItem is known. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. onCreate sets it for expandable playlists, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefresh;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate reads the theme index.
     */
    int themeIndex = -1;
    private Playlist playlist;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private AudioCacheInterface cacheInterface;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm. They serve as the
     * storage-permission request code and as the pending action resumed after the write-settings
     * screen. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Index of the track waiting to be set as a sound; -1 with no pending request.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    
    private Toast toast = null;
    private int activeColor = 0xdfffffff;   // 87% white
    /**
     * Starts equal to activeColor; applyTheme recomputes it from the toolbar theme, and the
     * shuffle and repeat indicators use it for their off state.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * and updateSeekBar branch on it.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;   // bind request in progress
    private int swatchColor;
    
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    
    /**
     * Holds the visibility the next blink tick will apply; each tick applies it and then flips it,
     * so ticks alternate visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    
    /**
     * Builds the share and now-playing text from an item's title, artist, album, year and visible
     * URL, formatted through R.string.listening_to. Example: title "Howl", no artist, album
     * "Night", year "1999" gives "Howl (Night, 1999)". If the URL is visible it is appended after
     * a space.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        String artist;
        String album;
        String year;
        boolean hasArtist, hasAlbum, hasYear;
        
        // A null item leaves title empty, so the result is the listening_to string formatted with
        // "".
        if(item != null) {
            title = item.title;
            if(title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of the three fields is non-empty.
                // Artist leads if present; otherwise album leads; year alone becomes " (1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    if(hasArtist) {
                        title += " (" + artist;
                        if(hasAlbum) title += ", " + album;
                        if(hasYear) title += ", " + year;
                    }
                    else if(hasAlbum) {
                        title += " (" + album;
                        if(hasYear) title += ", " + year;
                    }
                    else if(hasYear) title += " (" + year;
                    title += ")";
                }
                if(item.isUrlVisible()) {
                    if(title.length() > 0) title += " ";
                    title += item.url;
                }
            }
            else {
                // With no title, the URL stands in for the whole text, and no artist, album or
                // year is added; a null or empty URL becomes "".
                title = item.url;
                if(title == null || title.length() == 0) title = "";
            }
        }

        return getString(R.string.listening_to, title);
    }
    
    /**
     * Starts setting a track as ringtone, notification or alarm sound, after external-storage
     * write permission. The request is stored in the pending fields first, because the rationale
     * dialog and onRequestPermissionsResult run later and read them. When permission is already
     * granted, the sound is set at once and the pending fields are cleared.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog is shown first. Its OK
            // button makes the request with pendingRequestCode, and Cancel or dismissal clears
            // both pending fields.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio214631.this, 
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }, 
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // The requestCode doubles as the permission request code, so
                // onRequestPermissionsResult cases 1 to 3 route the answer back to
                // setSoundFromTrack with pendingTrackIndex.
                ActivityCompat.requestPermissions(this, 
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                        requestCode);
            }
        }
        else {
            // Codes other than 1, 2 and 3 set nothing but still clear the pending fields below.
            switch(requestCode) {
            case 1: setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Runs when the player service binds. It takes the service instance from the binder, refreshes
     * the seek bar and buttons, resumes blinking if this playlist is paused, and reconciles
     * playlists. It then plays a pending first track and repaints the mode indicators from
     * preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();    // also updates the play/pause buttons
            
            // A service that is already paused on this playlist when the screen reconnects resumes
            // the blinking time display.
            if(isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.State.Paused && blinkController != null) {
                blinkController.start();
            }
            
            // If a playlist exists, it must be assigned in the service 
            // before trying to play.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist
                // without autoplay, so binding alone starts no audio.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }
                else {
                    // When both playlists have the same content, the activity adopts the service's
                    // instance and retargets the adapter. After that, both share one current index
                    // and playback state. A service playing a different playlist is left alone.
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                
                // pendingPlayback is only acted on when a playlist exists; it is cleared after
                // playTrack(0) sends the play intent.
                if(pendingPlayback) {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }
            
            // The indicators are read from preferences rather than from the playlist, because
            // preferences are the stored source for both modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service. On connect it loads the cache file named for this screen; on
     * disconnect it clears the bound flag and cacheInterface.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio214631_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheInterface = null;
        }
    };
    
    /**
     * Blink step for the paused state. Each run shows or hides the current-time text according to
     * blinkVisible and then flips it. How often it runs is up to BlinkController; the Paused
     * handlers start it, and the Preparing, Playing and Stopped handlers stop it and force the
     * text visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Progress loop. It copies the service position into the seek bar and the time text, and
     * reposts itself after 1000 ms only while the service reports playing. A pause or stop
     * therefore ends the loop on its next run; updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the time text then shows "0:00"
                // instead of a formatted value.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Receives the result of a track info lookup, possibly from a task callback. The task fields
     * are cleared at once. The dialog work is posted to handler, which was created with the
     * activity and so runs on the thread that built it. A null or empty info gives only the item
     * title; otherwise the listener statistics become the Shoutcast section.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog instead of dismissing it, so the next
                    // showDialog(DIALOG_GET_TRACK_INFO) recreates it through onCreateDialog.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    if(info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The song title goes under the item title after a blank line. Example:
                        // title "Radio", song "Track" gives "Radio", an empty line, then "Track".
                        String lineSeparator = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online/offline status, current and unique listeners, peak,
                        // maximum, and bitrate, each taken from the info object and formatted
                        // through its own string resource.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSeparator + 
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for looked-up tracks; only title, Shoutcast and
                    // description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Clears the running lookup and its item, as showTrackInfo does; called by the info helpers.
     */
    static void resetTrackState(Audio214631 activity) {
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
    }

    /**
     * Scrolls the next info dialog back to the top.
     */
    static void prepareDialogState(Audio214631 activity) {
        activity.infoScrollY = 0;
    }

    /**
     * Nothing to do: the showDialog(DIALOG_TRACK_INFO) that follows fills the views in onPrepareDialog.
     */
    static void updateTrackDisplay(Audio214631 activity) {
    }

    /**
     * SHUFFLE only retints the current drawable with activeColor. SEQUENTIAL, and any other value,
     * resets the shuffle icon and tints it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(mode) {
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Applies a shuffle mode to the activity playlist, to the service playlist, to the indicator
     * and to preferences, in that order. The activity playlist is shuffled whenever SHUFFLE is
     * chosen. The service copy is shuffled only when there is no activity playlist or the two do
     * not have the same tracks. A null or empty toastMessage, as the menu paths pass, shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && 
                    (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so loadShuffleMode called right after reads the new value.
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in activeColor; OFF
     * and any other value show the repeat icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null) {
            switch(mode) {
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS: 
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Reads the stored repeat mode, defaulting to OFF when the key is absent. Enum.valueOf throws
     * IllegalArgumentException for a stored string that is not a RepeatMode name. The playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
            if(playlist != null) mode = playlist.repeatMode;
            else if(audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    
    /**
     * Same scheme as loadRepeatMode, for shuffle: the default is SEQUENTIAL, and a stored name
     * that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(pref != null) {
            mode = Playlist.ShuffleMode.valueOf(pref.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null) {
            if(playlist != null) mode = playlist.shuffleMode;
            else if(audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    
    /**
     * Applies a repeat mode to the service, then to the playlist, then to the indicator and
     * preferences, and shows the toast only for a non-empty message. The onClick cycle passes
     * messages; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(audioService != null) audioService.setRepeatMode(mode);
        if(playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * One listener serves both the OK and Cancel buttons, so callers must switch on the `which`
     * argument. The cancel listener covers back-press or outside-touch dismissal, which hits
     * neither button.
     */
    private void showConfirmDialog(String message, 
            DialogInterface.OnClickListener listener, 
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = 
            new AlertDialog.Builder(this);
        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
        builder.create().show();
    }
    
    /**
     * The pause button shows only when the caller says playing and the service holds this screen's
     * playlist. Example: the service is playing another playlist, so doPlay becomes false and the
     * play button shows. Both buttons are looked up once and cached.
     */
    private void updatePlayPause(boolean doPlay) {
        
        if(doPlay && isPlayingCurrentPlaylist()) {
            doPlay = true;
        }
        else {
            doPlay = false;
        }

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(doPlay) playButton.setVisibility(View.GONE);
            else       playButton.setVisibility(View.VISIBLE);
        }
        
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(doPlay) pauseButton.setVisibility(View.VISIBLE);
            else       pauseButton.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Null never counts as new. lastBadUrl is not updated here.
     */
    private boolean isNewUrl(String url) {
        // With lastBadUrl still null, any non-null url counts as new; a url equal to lastBadUrl is
        // not new.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the SAVE service,
     * so the manager can read it when it handles the intent. The filename matches the one used by
     * loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.action.SAVE",
                null, this, Audio214631_PlaylistManager.class);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", "Audio214631_playlist.json");
        Audio214631_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Reuses one Toast object. A later message replaces the text of the showing toast instead of
     * queueing another; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    // A color of -1 takes the color from the toolbar theme
    private void applyTheme(int color) {
        int attrId;
        int resId;
        
        // When the toolbar theme attribute cannot be resolved, activeColor keeps its earlier
        // value, the 87% white default on the first call.
        if(color == -1) {
            attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(attrId != 0) {
                resId = ThemeUtils.getThemeStyle(this, attrId);
                activeColor = ThemeUtils.getThemeColor(resId);
            }
        }
        else {
            activeColor = color;
        }
        
        // inactiveColor falls back to activeColor and is then taken from the toolbar theme style,
        // with activeColor as the default that getThemeColor is given.
        inactiveColor = activeColor;
        attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(attrId != 0) {
            resId = ThemeUtils.getThemeStyle(this, attrId);
            inactiveColor = ThemeUtils.getThemeColor(resId, activeColor);
        }

        // Playback buttons and time and title texts get activeColor; shuffle and repeat get
        // inactiveColor here, and updateShuffleIndicator and updateRepeatIndicator retint them
        // later by mode.
        ImageView button = (ImageView)findViewById(R.id.play);
        if(button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.pause);
        if(button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if(text != null) text.setTextColor(activeColor);
        text = (TextView)findViewById(R.id.time_current);
        if(text != null) text.setTextColor(activeColor);
        button = (ImageView)findViewById(R.id.prev);
        if(button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.next);
        if(button != null) button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if(button != null) button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null) button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if(text != null) text.setTextColor(activeColor);
        
    }
    
    /**
     * Asks SetRingtoneService to set one track as a system sound. Checks run in this order:
     * storage mounted, a playlist present, a valid index, the item is not a live stream, and
     * telephony if the type is ringtone. Each failed check shows a long toast and starts nothing.
     * The intent carries the item, the playlist folder and the ringtone type.
     */
    private void setSoundFromTrack(final int trackIndex, final int ringtoneType) {
        
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio214631.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null) {
            AudioItem item = null;
            if(playlist.isValidIndex(trackIndex)) item = playlist.getItem(trackIndex);
            if(item != null) {
                if(item.source.isLive()) {
                    Toast.makeText(Audio214631.this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                }
                else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio214631.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(Audio214631.this, R.string.error_could_not_get_selected_item, 
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio214631.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }
    
    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The total-time view is found on first use and cached.
     */
    private void setTotalTime(String timeStr) {
        if(totalTimeView == null) totalTimeView = 
            (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }
    
    /**
     * Plays one track through the service. It moves the playlist cursor, fetches the item from the
     * adapter (so recyclerView must already be set), and hands the whole playlist to the service
     * with the track index. Nothing is sent while audioService is null.
     */
    private void playTrack(int index) {
        AudioItem item = null;

        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(index);
        }

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, 
                    this, audioService.getClass());
            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar call setTrackTitle with
            // the new track, since that method sets the title only when the view is not cached.
            trackTitleView = null;
            
            // When not yet bound, updateSeekBar is called once the service connects.
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }

    }
    
    private void setCurrentTime(String timeStr) {
        if(currentTimeView == null) currentTimeView = 
            (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Returns "audio_event": the literal is lower-cased before the suffix is added.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException; callers pass only the three constants.
     */
    private String getSoundTypeName(int type) {
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    /**
     * statusText is updated even when no title view exists, so the text can be saved and restored
     * in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) trackTitleView = 
            (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Requests expansion from resources. An empty expander playlist carrying the stored modes and
     * this class name goes into the manager's static slot. The intent carries the resource array
     * ids for files, titles, descriptions and track types, plus the save file name. The manager's
     * PLAYLIST_EXPANDED or ERROR broadcast later stops the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio214631_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio214631/playlist_644751_633959_214631";
        expander.expansionType = Playlist.ExpansionType.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio214631_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio214631_track_files);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio214631_track_titles);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio214631_track_descriptions);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio214631_track_types);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", "Audio214631_playlist.json");
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
        
    }
    
    // Matches the current track of the service's playlist in the new playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service playlist already equals the playlist this screen held before,
                // the index matching is skipped. When it does not and has different content, the
                // service is left untouched and the method returns.
                if(!servicePlaylist.equalsPlaylist(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item is the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first as an item and then by URL. Example: service index 3 holds another
                    // item, and the current item is found at 5, so the new playlist's cursor
                    // becomes 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if(trackIndex == -1) trackIndex = newPlaylist.indexOfUri(item.url);
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist inherits the service's playback state, so list rows can reflect
                // playing or paused right away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist; the new playlist is installed either
            // way with a start index of 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, sync it into the service and refresh the list. NOT_LOADED
     * starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner. PLAYLIST_SAVED is
     * registered but matches no branch, so it changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            PlaylistStatus playlistStatus;
            Playlist playlistFromManager;
            boolean serviceUsesPlaylist = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            
            if("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the playlist held before replacement. It is false when no
                // service is bound or when the service plays a different playlist, and such a
                // service keeps its own playlist.
                if(audioService == null || 
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                // The stored modes override whatever modes the loaded playlist carried.
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                playlistFromManager = Audio214631_PlaylistManager.getCurrentPlaylist();
                if(playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The freshly loaded playlist is written back through savePlaylist; the
                    // expanded branch skips this, since its request asked the manager to save
                    // after expanding.
                    savePlaylist();
                    // True here implies audioService is non-null, because a null service sets it
                    // false above.
                    if(serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    
                    if(audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.State.Paused) {
                        if(blinkController != null) blinkController.start();
                    }

                }
            }
            else if("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                
                expandPlaylist();
                
            }
            else if("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService == null || 
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                playlistFromManager = Audio214631_PlaylistManager.getCurrentPlaylist();
                if(playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if(serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                }
                stopRefreshing();
            }
            else if("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status does nothing. A status that is not a PlaylistStatus name makes
                // valueOf throw, and only ERROR_EXPANDING has an effect.
                status = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.STATUS");
                if(status != null) {
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners and the row layout,
     * or retargets the existing one. It then scrolls to the index saved by saveScrollPosition,
     * defaulting to 0. A pending play starts track 0 only when the service is stopped, or is
     * paused on a different playlist.
     */
    private void refreshList() {
        if(recyclerView != null) {
            PlaylistAdapter adapter;
            if(recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio214631);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore saved scrolling position after updating playlist
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if(pref != null) {
                int scrollIndex = pref.getInt("listIndex", 0);
                if(layoutManager != null) layoutManager.scrollToPosition(scrollIndex);
            }
            if(pendingPlayback && playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                boolean doPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
                if(doPlay) playTrack(0);
                pendingPlayback = false;
            }
        }
    }
    
    /**
     * Compares playlist content only, not playback state, so it is true while the service holds
     * this playlist even when paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }
    
    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
     * playback state name and current index. Everything goes in the activity's getPreferences file
     * under the keys refreshList reads.
     */
    private void saveScrollPosition() {
        if(layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition(); 
            if(scrollIndex == RecyclerView.NO_POSITION) scrollIndex = 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if(pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if(editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message;
        
        switch(item.getItemId()) {
        case R.id.share:
            // Prefer the track being played, then the selected track.
            message = "";
            // Prefers the service's current track. Its title is used unless it is empty or equals
            // the no_track text, and a visible URL is appended after a space.
            if(audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if(title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isUrlVisible()) {
                    if(message.length() > 0) message += " ";
                    message += currentItem.url;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1) {
                message = getNowPlayingText(playlist.getCurrentItem());
            }
            // With nothing playing or selected, the message names the app instead.
            if(message.length() == 0) {
                message = getString(R.string.listening_to,
                        TextFormatUtils.getAppName(this, themeIndex));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
            break;
        case R.id.stop:
            if(audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, 
                        this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded playlist arrives.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // The three repeat choices apply only when a playlist exists; without one the item falls
        // through to the superclass.
        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            // This menu item always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214631_activity_title);
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettings passes to the write-settings screen.
        // With access now granted, the stored request is replayed through
        // setAsSoundWithPermission, which may still ask for storage permission. With access still
        // denied, the pending request is dropped.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() { return false; }
    
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Background pass that brings the cache service's entries in line with the playlist and the
     * player. It clears cached flags whose files are gone or whose caching is off, and starts
     * queued auto-downloads. Entries marked playing or streaming that are not current are set to
     * STOPPED, and the current track's state is mirrored from the service. The `activity` field
     * must be set before execute. The Boolean result tells onPostExecute whether to redraw the
     * list.
     */
    final class CacheCleanupTask extends AsyncTask {
        Audio214631 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if(activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    AudioItem currentItem;
                    int size;
                    // When the service holds another playlist, an empty item is used as the
                    // current item, so no row matches and only the cleanup rules apply.
                    boolean sameAs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if(sameAs) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            boolean matchesCurrent = item.isSameAs(currentItem); 
                            if(activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Kept items lose their flag unless kept files are wanted and the file exists
                                boolean delete = cacheItem.isCached && !(keepCached && 
                                        activity.cacheService != null && url != null && url.length() > 0 && 
                                        (new File(activity.cacheService.getFilePath(url)).exists()));
                                if(delete) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry for a downloadable,
                                // non-live item starts a background download without autoplay.
                                // Otherwise, entries marked PLAYING or STREAMING are stopped
                                // unless they are the service's current track in this playlist.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else {
                                    if(state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if(!sameAs || !matchesCurrent) {
                                            activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's entry takes STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused; a stopped service
                            // leaves the entry as set above.
                            if(sameAs && matchesCurrent) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only stale cached flags are cleared; no states are
                    // changed and no downloads start.
                    int size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            if(activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean delete = cacheItem.isCached && !(keepCached && 
                                        activity.cacheService != null && url != null && url.length() > 0 && 
                                        (new File(activity.cacheService.getFilePath(url)).exists()));
                                if(delete) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
            
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn only when something changed and the task was not cancelled by
            // onStop.
            boolean changed = (Boolean)result;
            if(!isCancelled() && changed) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
    }

    /**
     * Before Android M there is no per-app write-settings grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? 
                Settings.System.canWrite(this) : true);
    }
    
    /**
     * Stores the pending sound request and asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, answered in onActivityResult.
     * Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brarovex.scaryvoice.horrorsounds"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }, 
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view.
     */
    private void startRefreshing() {
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            // Menu not created yet; start once it is
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Clears startProgressWhenReady as well, so a menu created later does not restart a finished
     * refresh.
     */
    private void stopRefreshing() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = 
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null || 
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Mirrors player service broadcasts on screen. Every broadcast is ignored unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int position;
            String title;
            
            if(!isPlayingCurrentPlaylist()) return;
            
            if("com.brarovex.scaryvoice.horrorsounds.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.STATE");
                intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.extra.PLAYER_TYPE", 0);
                AudioService.State audioState = AudioService.State.valueOf(state);
                switch(audioState) {
                // Paused shows the play button and starts the blinking time display.
                case Paused:
                    updatePlayPause(false);
                    if(blinkController != null) {
                        blinkController.start();
                    }
                    break;
                // Preparing shows the new title and the pause button, stops blinking with the time
                // visible, and resets progress to zero.
                case Preparing:
                    if(audioService != null) {
                        title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    updatePlayPause(true);
                    if(blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    
                    if(seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    // updateSeekBar also restarts the one-second progress loop, because the
                    // service now reports playing.
                    updateSeekBar();    // refreshes info for all players
                    updatePlayPause(true);
                    if(blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Stopped:
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if(seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    
                    updatePlayPause(false);

                    if(blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    
                    // The title is blanked unless it already shows the no_track text.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;
                default:
                    break;
                }
                // Every state change redraws the rows so per-track play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else if("com.brarovex.scaryvoice.horrorsounds.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    position = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.brarovex.scaryvoice.horrorsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                title = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and the title shows
                // something other than no_track, the new text is blanked instead of shown.
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if(audioService != null && 
                        audioService.getPlaybackState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if("com.brarovex.scaryvoice.horrorsounds.broadcast.ERROR".equals(action)) {
                title = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.ERROR_MESSAGE");
                if(title != null) setTrackTitle(title);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Asks the manager to load the saved playlist file, passing the maximum age it may have.
     * onCreate passes 0 while track info is shown or fetched, and 24 hours otherwise. The manager
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.action.LOAD",
                null, this, Audio214631_PlaylistManager.class);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", "Audio214631_playlist.json");
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                maxAgeMillis);
        startService(intent);
    }
    
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown, so the checks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        MenuItem subItem;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int id;
        
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                shuffleMode = loadShuffleMode();
                id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? 
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                subItem = subMenu.findItem(id);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                repeatMode = loadRepeatMode();
                switch(repeatMode) {
                case ONE_TRACK: id = R.id.repeat_mode_single; break;
                case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                case OFF: default: id = R.id.repeat_mode_off; break;
                }
                subItem = subMenu.findItem(id);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ids for the managed dialogs: the info display and the progress dialog that runs the info
     * lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View headingView;
        View lineView;
        
        // Fills the cached info view. Each of the artist, album, year, Shoutcast and description
        // sections shows its heading, divider and text only when its value is non-empty; an empty
        // title falls back to track_has_no_title.
        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && infoDialogView != null) {
                textView = (TextView)infoDialogView.findViewById(R.id.title_text);
                if(textView != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                headingView = infoDialogView.findViewById(R.id.artist_heading);
                lineView = infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView)infoDialogView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }
                
                headingView = infoDialogView.findViewById(R.id.album_heading);
                lineView = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView)infoDialogView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }
                
                headingView = infoDialogView.findViewById(R.id.year_heading);
                lineView = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView)infoDialogView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }

                headingView = infoDialogView.findViewById(R.id.shoutcast_heading);
                lineView = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }
                
                headingView = infoDialogView.findViewById(R.id.description_heading);
                lineView = infoDialogView.findViewById(R.id.description_line);
                textView = (TextView)infoDialogView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(headingView != null) headingView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; it is reapplied only when a description is shown.
                        final ScrollView scrollview = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                        if(scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(headingView != null) headingView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == DIALOG_GET_TRACK_INFO) {
            
            final AudioItem item = gettingTrackInfoItem;
            if(item != null) {
                // Live streams get remote info once per URL. A URL equal to lastBadUrl is answered
                // with empty info instead of a new request.
                if(item.source.isLive()) {
                    // Shoutcast, won't decode stream
                    if(isNewUrl(item.url)) {
                        gettingTrackInfoItem = item;
                        // The callback carries this activity and the item, and reports back
                        // through showTrackInfo.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio214631TrackLoadCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    }
                    else {
                        // A URL equal to lastBadUrl is answered at once with empty info, so only
                        // the item title shows.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    // Not Shoutcast, will try to decode stream
                    gettingTrackInfoItem = item;

                    // Asset tracks are read from an AssetFileDescriptor by AssetTrackInfoTask;
                    // other non-live tracks go to ShoutcastInfoTask with the URL.
                    if(item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio214631TrackInfoListener(this, item));
                        trackInfoTask = task;
                        try {
                            String assetName = item.url;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "sounds" and url "a.mp3" open "sounds/a.mp3".
                            // The playlist may still be loading when a restored dialog asks.
                            if(playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetName = playlist.folder + "/" + item.url;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        }
                        catch(IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // posted task reports for the item instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Audio214631ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio214631TrackInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    }
                }
            }
            else {
                // A progress dialog shown with no item to look up posts the failure task instead
                // of starting a lookup.
                if(handler != null) {
                    handler.post(new Audio214631TrackInfoFailedTask(this));
                }
            }
        }
    }

    
    /**
     * The info view is inflated once per dialog creation and cached in infoDialogView, where
     * onPrepareDialog fills it. Closing the info dialog, by OK or cancel, clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch(id) {
        case DIALOG_TRACK_INFO: {
            infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            builder =
                new AlertDialog.Builder(this);
            dialog = builder
                .setCancelable(true)
                .setView(infoDialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
            }
        case DIALOG_GET_TRACK_INFO: {
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running lookup, clears its state and
            // removes the dialog, so the next request creates a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Null until the options menu is built, and null again when the refresh item is removed;
     * startRefreshing and stopRefreshing check it.
     */
    private MenuItem refreshItem;
    
    /**
     * Pins Share to the action bar with its icon, or removes it. The refresh item is kept only
     * when needRefresh is set, and a refresh requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater baseInflater = getMenuInflater();
        baseInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(baseInflater, menu, false);
    }

    
    /**
     * Cancels any running info lookup and drops the service reference; unbinding itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }
    
    /**
     * Group ids for context menu items. onCreateTrackContextMenu adds the info, set-as and share
     * groups, with the track index as the item id, and onContextItemSelected switches on the
     * group.
     */
    private static final int GROUP_SET_AS_RINGTONE = 1;
    private static final int GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_REMOVE_FROM_CACHE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_SEQUENTIAL = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_SET_AUDIO_CACHE_ITEM_PRIORITY = 18;
    private static final int GROUP_DELETE = 19;
    
    /**
     * The item id is the track index given in onCreateTrackContextMenu; -1 goes straight to the
     * superclass. The matched groups return true, and an unmatched group returns the superclass's
     * answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean refreshNeeded;
        boolean handled;
        AudioItem item;
        Intent intent;
        String message;
        Intent shareIntent;
        
        int itemId = menuItem.getItemId();
        if(itemId != -1) {
            
            switch(menuItem.getGroupId()) {
            case GROUP_SET_AS_RINGTONE:
                // Set-as actions check write-settings access first; with it, storage permission is
                // checked next in setAsSoundWithPermission, and without it the write-settings
                // dialog stores the request and resumes it later.
                if(showRingtoneItem) {
                    if(canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } 
                    else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case GROUP_SET_AS_NOTIFICATION_SOUND:
                if(showNotificationItem) {
                    if(canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } 
                    else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case GROUP_SET_AS_ALARM_SOUND:
                if(showAlarmItem) {
                    if(canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } 
                    else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case GROUP_SHARE:
                if(showShareItem) {
                    shareIntent = null;
                    if(playlist != null) {
                        item = playlist.getItem(itemId);
                        if(item != null) {
                            message = getNowPlayingText(item);
                            // getNowPlayingText always returns the formatted listening_to string,
                            // so this fallback runs only when that format yields empty text.
                            if(message.length() == 0) {
                                message = getString(R.string.listening_to, 
                                        TextFormatUtils.getAppName(this, themeIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            shareIntent = intent;
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case GROUP_INFO:
                if(playlist != null) {
                    item = playlist.getItem(itemId);
                    if(item != null) {
                        item.source.isLive();
                        gettingTrackInfoItem = item;
                        // Showing the progress dialog runs onPrepareDialog, which starts the
                        // lookup for gettingTrackInfoItem.
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case GROUP_DOWNLOAD_AND_PLAY:
                if(playlist != null) {
                    item = playlist.getItem(itemId);
                    // Downloads apply only to downloadable, non-live items. With the cache service
                    // bound, it is called directly; otherwise a DOWNLOAD intent carries the URL
                    // and the autoplay flag.
                    if(item != null && item.isDownloadable() && !item.source.isLive()) {
                        if(cacheService != null) {
                            cacheService.download(item.url, false, true);
                        }
                        else {
                            intent = new Intent("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI",
                                item.url);
                            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if(playlist != null) {
                    item = playlist.getItem(itemId);
                    if(item != null && item.isDownloadable() && !item.source.isLive()) {
                        if(cacheService != null) {
                            cacheService.download(item.url, false, false);
                        }
                        else {
                            intent = new Intent("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI",
                                item.url);
                            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_REMOVE_FROM_CACHE:
                if(playlist != null && cacheService != null) {
                    item = playlist.getItem(itemId);
                    if(item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            case GROUP_PLAY:
                // play single track
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PLAY_SEQUENTIAL:
                // play track then proceed to next track (if any)
                playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds.
            case GROUP_PAUSE:
                if(audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), 
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case GROUP_STOP:
                if(audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), 
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case GROUP_SET_AUDIO_CACHE_ITEM_PRIORITY:
                if(audioService != null && playlist != null) {
                    // The current track is also sought to 0 in the player. In both cases the cache
                    // progress for the track's URI is reset to 0, and the list redraws only when a
                    // cache service handled the reset.
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) cacheService.setProgress(playlist.getUri(itemId), 0);
                        refreshNeeded = true;
                    }
                    else if(cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        refreshNeeded = true;
                    }
                    else {
                        refreshNeeded = false;
                    }
                    if(refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_DELETE:
                if(playlist != null) {
                    item = playlist.getItem(itemId);
                    if(item != null) {
                        if(cacheService != null) {
                            cacheService.deleteItem(item.url);
                        }
                        else {
                            intent = new Intent("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI",
                                    item.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }
    
    /**
     * Builds a track's context menu. An invalid index or a missing playlist adds nothing. A null
     * item shows a generic header and no info entry, and the ringtone entry appears only on
     * devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if(playlist == null || !playlist.isValidIndex(index)) return;
        
        AudioItem item = playlist.getItem(index);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(showRingtoneItem && hasTelephony()) {
            menu.add(GROUP_SET_AS_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if(showNotificationItem) {
            menu.add(GROUP_SET_AS_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if(showAlarmItem) {
            menu.add(GROUP_SET_AS_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if(showShareItem) {
            menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
        
    }
    
    /**
     * Saves the list position on every pause so refreshList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Codes 1 to 3 come from setAsSoundWithPermission and set the pending track only when the
     * first result is granted. The pending request is cleared after any answer, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists talk to the manager on restart: EXPANDED triggers a fresh
        // expansion, SAVED a load with a 24-hour age limit, and any other status does nothing.
        if(playlistExpandable) {
            AdController.refresh();
            PlaylistStatus status = Audio214631_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the bad URL, the refresh flags and the status text under the
     * keys onCreate reads back. The key strings here and in onCreate must match.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        
        super.onSaveInstanceState(outState);

        if(gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is up; otherwise the key is
        // absent and onCreate restores 0.
        if(showingTrackInfo && infoDialogView != null) {
            View scrollview = infoDialogView.findViewById(R.id.scrollview);
            if(scrollview != null) {
                infoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
        
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Reads the player type preference on each start.
        playerType = PodcastPreferences.getPlayerType(this); 
        
        // Binds only when neither bound nor already binding; the flag set here stops a second bind
        // before the connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once; a null field means not registered, and onStop restores
        // null after unregistering.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brarovex.scaryvoice.horrorsounds.broadcast.STATE_CHANGED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio214631.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Refreshes the controls at once from whatever service state is already known.
        updateSeekBar();
        
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding.
        if(playlistExpandable && !Audio214631_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or still binding. Both flags are reset so the next onStart binds again.
        if(serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next updateSeekBar finds them again and resets the
        // title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }
    
    /**
     * Syncs the seek bar, times, title and buttons with the service. The bar is enabled only while
     * the service holds this playlist. The max is the duration, a -1 position shows 0, and a -1
     * duration shows "0:00". While playing, the progress loop is scheduled. A user drag seeks the
     * service only when it holds this playlist.
     */
    private void updateSeekBar() {

        // The seek bar is looked up on every call, since onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when the view is not cached; playTrack clears it to
                    // force an update for a new track.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if(fromUser && audioService != null) {
                                if(isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) { }
                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                
                updatePlayPause(audioService.isPlaying());
            }
        }

    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Negative positions are ignored; others play through playTrack.
     */
    @Override
    public final void onTrackSelected(int position) {
        if(position >= 0) {
            playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Handles the control bar. Play hands the playlist to the service with its current index, or 0
     * without a playlist. Prev and next go through the service when it holds this playlist, and
     * otherwise only move the playlist cursor and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        
        if(view != null) {
            switch(view.getId()) {
            case R.id.play:
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, 
                            this, audioService.getClass());
                    intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.TRACK_INDEX", 
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), 
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), 
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if(isPlayingCurrentPlaylist()){
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), 
                        null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if(isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), 
                        null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = loadShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch(repeatMode) {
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
                break;
            default:
                break;
            }
            
        }
        
    }

    /**
     * Inflates the control bar, wires its buttons to onClick and sets up the list, then restores
     * saved dialog and refresh state. Unless the manager is already loading or expanding, it then
     * chooses the playlist source. Expandable track lists are loaded through the manager; others
     * are built directly from the resource arrays with the stored modes and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio214631_activity_title);
        
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) stub.setVisibility(View.GONE);
        }

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate reads the theme index; afterwards the field keeps its value.
        if(themeIndex == -1) {
            themeIndex = TextFormatUtils.getThemeIndex(this);
        }
    
        boolean wantsTrackInfoUpdated = false;
        
        if(savedInstanceState != null) {
            
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored info dialog or an unfinished lookup both request a playlist load with a
            // zero max age below.
            wantsTrackInfoUpdated = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfoItem != null) wantsTrackInfoUpdated = true;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        pendingPlayback = false;

        // While the manager is mid-load or mid-expand, its broadcasts deliver the playlist later,
        // so no new request is made here.
        boolean isExpanding = Audio214631_PlaylistManager.isLoadingOrExpanding(this);
        if(!isExpanding) {
            // Determine whether to load or expand
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Audio214631_track_types, 
                    R.array.Audio214631_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // Reload at once while track info is being shown or fetched
                boolean updateImmediately = (showingTrackInfo || wantsTrackInfoUpdated);
                loadPlaylist(updateImmediately ? 0 : 24 * DateUtils.HOUR_IN_MILLIS);
            }
            else {
                // Not expandable: build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio214631/playlist_644751_633959_214631";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio214631_track_files, 
                        R.array.Audio214631_track_titles, 
                        R.array.Audio214631_track_descriptions, 
                        R.array.Audio214631_track_types);
                builder.expansionType = Playlist.ExpansionType.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            
            // Retain playlistExpandable and needRefresh
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio214631_track_types, 
                        R.array.Audio214631_track_files);
                needRefresh = playlistExpandable;
            }
            
            // A running expansion shows the refresh spinner again after recreation.
            if(Audio214631_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdController.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may later apply a
        // swatch text color.
        applyTheme(-1);
    }
    
    /**
     * A swatch of -1 leaves the control bar background unchanged. The text color goes to
     * applyTheme, where -1 again means the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if(swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyTheme(textColor);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
}
