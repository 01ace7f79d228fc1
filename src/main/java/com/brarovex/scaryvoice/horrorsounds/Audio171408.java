/*
 * Shows one playlist of audio tracks with transport controls, and drives playback through
 * AudioService, which it binds to and also sends started-service intents. The playlist is built in
 * place from resource arrays or, when expandable, from a playlist manager service that loads,
 * expands and saves a JSON file and reports back by broadcast to PlaylistManagerReceiver. That
 * receiver swaps in the new playlist and hands it to the service. AudioServiceReceiver and the
 * once-a-second progressUpdater keep the seek bar, times, title and play/pause buttons in step
 * with the service, while shuffle and repeat modes live in shared preferences and are mirrored to
 * both playlists. A per-track context menu sets system sounds through a chain of settings and
 * storage permission steps, shares text, manages cached downloads, or opens a track info dialog
 * filled by background tasks. The service binding and three receivers are set up in onStart and
 * released in onStop.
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
 * Acts as its own button click, track selection and context menu listener, so the adapter and the
 * control buttons all call back into this one instance.
 */
public class Audio171408 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance, and used only by isParentReachable.
     */
    private static AndromoActivity.ParentNavigator parentHelper = new AndromoActivity.ParentNavigator();
    /**
     * The trackInfo fields hold the text of the track info dialog (id 2). onSaveInstanceState
     * stores them, onCreate restores them, and onPrepareDialog reads them when the dialog is shown
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info lookup is running. Set before showDialog(3), cleared once showTrackInfo
     * or prepareTrackInfoDialog runs, and saved as "GettingTrackInfo" so a recreated activity
     * knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewUrl. A live stream whose url equals this value gets empty info at once
     * instead of a remote fetch. Because it is volatile, a write from any thread is seen by the
     * next read.
     */
    volatile String lastBadUrl;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while dialog 2 is meant to be visible. Its OK button and cancel both clear it, and when
     * restored as true it makes onCreate load the playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved; onCreate fills it once from TextFormatUtils.
     */
    int themeIndex = -1;
    /**
     * Whether tracks come through the playlist manager service. This also decides whether onStop
     * saves the playlist and whether onRestart checks the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next playlist sync starts track 0. onCreate sets it false, and both readers
     * clear it after use.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show the spinner once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. When false, onCreateOptionsMenu removes that
     * item.
     */
    private boolean refreshNeeded;
    private Playlist playlist;
    private AudioCacheInterface cacheLoader;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The pending fields hold -1 when nothing is pending. Otherwise they carry a system-sound
     * request (code 1, 2 or 3 plus a track index) across the rationale dialog, the write-settings
     * screen and the permission callback.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint until applyToolbarTheme, which runs at the end of onCreate, replaces it.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat buttons when their mode is off. It is derived from the
     * toolbar theme, with accentColor as the fallback.
     */
    private int dimColor = -536870913;
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks. bindRequested is set when bindService is
     * called and cleared only in onStop, so onStart and playTrack do not bind twice while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask refreshTask;
    private View trackInfoView;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Toggled on every tick of the blinker runnable to alternate the visibility of the
     * elapsed-time view.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler created with no arguments uses the looper of the thread that constructs the
     * activity. Track info results are posted through it, so they touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Runs the constructor's runnable to flash the elapsed time while playback is paused.
     */
    private BlinkController blinker;

    /**
     * Binding callback for AudioService. It stores the service, refreshes the controls and
     * reconciles the service's playlist with this activity's one.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException. The
            // service object is read from its serviceReference.
            Audio171408.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio171408.this.serviceBound = true;
            // This runs after audioService is assigned, because syncSeekBar checks that field
            // before enabling the seek bar.
            Audio171408.this.syncSeekBar();
            // A service found paused on this playlist on connect makes the elapsed time blink
            // straight away.
            if (Audio171408.this.isPlayingPlaylist() && Audio171408.this.audioService.getPlaybackState() == AudioService.State.Paused) {
                if (Audio171408.this.blinker != null) {
                    Audio171408.this.blinker.start();
                }
            }
            // If the service already holds a non-empty playlist that isSameAs ours, its instance
            // is adopted, which brings over its current index and state. An empty or missing
            // service playlist is replaced by ours. In both cases autoplay is set false on
            // connect.
            if (Audio171408.this.playlist != null && Audio171408.this.audioService != null) {
                Playlist servicePlaylist = Audio171408.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service holds a different non-empty playlist, nothing is handed over
                    // and the service keeps its own.
                    if (Audio171408.this.playlist.isSameAs(servicePlaylist)) {
                        Audio171408.this.playlist = servicePlaylist;
                        Audio171408.this.audioService.startIndex = 0;
                        Audio171408.this.audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio171408.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio171408.this.audioService.setPlaylist(Audio171408.this.playlist);
                    Audio171408.this.audioService.startIndex = 0;
                    Audio171408.this.audioService.setAutoplay(false);
                }
                // refreshPending is cleared after playTrack(0), so a second connection does not
                // restart from the top.
                if (Audio171408.this.refreshPending) {
                    Audio171408.this.playTrack(0);
                    Audio171408.this.refreshPending = false;
                }
            }
            // The icons reflect the stored preferences, not whatever modes the service's playlist
            // carries.
            Audio171408.this.updateShuffleIcon(Audio171408.this.getShuffleMode());
            Audio171408.this.updateRepeatIcon(Audio171408.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            Audio171408.this.serviceBound = false;
        }
    };

    /**
     * Callbacks for AudioCacheService. On connect the service is stored, marked bound and told to
     * load its data from "Audio171408_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio171408.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio171408.this.cacheBound = true;
            Audio171408.this.cacheService.loadCache("Audio171408_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio171408.this.cacheBound = false;
            // Clears cacheLoader alongside the bound flag. cacheService itself keeps its last
            // reference.
            Audio171408.this.cacheLoader = null;
        }
    };

    // Refreshes the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio171408.this.audioService != null) {
                if (Audio171408.this.progressBar != null) {
                    // getPosition returns -1 when there is no position. The else branch then shows
                    // "0:00".
                    int position = Audio171408.this.audioService.getPosition();
                    if (position != -1) {
                        Audio171408.this.progressBar.setProgress(position);
                        Audio171408.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio171408.this.progressBar.setProgress(position);
                        Audio171408.this.setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while the service reports playing, so the
                    // loop ends on its own after a pause or stop. syncSeekBar starts it again,
                    // which the Playing broadcast triggers.
                    if (Audio171408.this.audioService.isPlaying()) {
                        Audio171408.this.progressBar.postDelayed(Audio171408.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The blinker is built here, not in a field initialiser, because its runnable needs the outer
     * instance. Each run applies the current blinkVisible value and then flips it, so successive
     * runs alternate visible and invisible.
     */
    public Audio171408() {

        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio171408.this.currentTimeView != null) {
                    if (Audio171408.this.blinkVisible) {
                        Audio171408.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio171408.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio171408.this.blinkVisible = !Audio171408.this.blinkVisible;
                }
            }
        });
    }


    /**
     * Lower-cases the prefix and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track. A title with artist "A" and year "1999" but no album
     * gives "Title (A, 1999)". If the url is visible it follows after a space. With an empty title
     * the text is just the url, or "" if that is empty too, and a null item also gives "". The
     * result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                // Each present field is added in artist, album, year order, with ", " only between
                // fields that are present. A lone album gives "Title (Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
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

                    text = details + ")";
                }

                // The url is appended only in the titled branch. The untitled branch below already
                // uses the url as the whole text.
                if (item.isUrlVisible()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a track as a system sound once write-settings access is settled. The
     * code and index are stored before anything else, because the permission result arrives
     * asynchronously and carries only the code.
     */
    private void requestPermissionFor(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Until storage write access is granted, the pending code and index stored above let the
        // asynchronous result carry on with the same track.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Shown when the platform says a rationale is due, usually after an earlier denial.
            // Only the positive button goes on to request the permission, using the code stored in
            // pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer except positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio171408.this.pendingRequestCode = -1;
                                Audio171408.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio171408.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio171408.this.pendingRequestCode);
                                break;
                            default:
                                Audio171408.this.pendingRequestCode = -1;
                                Audio171408.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio171408.this.pendingRequestCode = -1;
                        Audio171408.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Direct request with no rationale. onRequestPermissionsResult receives the same
                // code and reads the track from pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the only
            // values getTypeLabel accepts. Any other code does nothing.
            switch (requestCode) {
                case 1:
                    this.setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }

            // Permission was already held, so the request is done and the pending state is cleared
            // straight away.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentNavigator whether a parent activity can be navigated to, passing
        // the "material" key as it stands.
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio171408_activity_title);
    }

    /**
     * Asks the playlist manager service to load "Audio171408_playlist.json" if the stored copy is
     * no older than maxAgeMillis. PlaylistManagerReceiver is registered for the loaded and
     * not-loaded broadcasts, and not-loaded leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.action.LOAD", null, this, Audio171408_PlaylistManager.class);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", "Audio171408_playlist.json");
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
     * Receives a finished lookup and shows its results in dialog 2. The task and item are cleared
     * first, so the lookup counts as done and onSaveInstanceState stops saving "GettingTrackInfo".
     * The dialog work is posted to the handler so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses the progress dialog and discards it, so the next showDialog(3)
                    // creates a fresh one and onPrepareDialog starts a new lookup.
                    Audio171408.this.removeDialog(3);
                    // TrackInfo2.empty() is compared by reference. A null result, or that exact
                    // empty instance, leaves only the item title and an empty status section.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title from the stream goes below the item title after a
                        // blank line, for example "Radio X", blank line, "Current Song".
                        if (info.getSongTitle().length() > 0) {
                            Audio171408.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Audio171408.this.trackInfoTitle = item.title;
                        }

                        // The status section has five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate. Each is
                        // formatted from a string resource.
                        Audio171408.this.trackInfoShoutcast = new StringBuilder()
                                .append(info.online != 0
                                        ? Audio171408.this.getString(R.string.metadata_status_online)
                                        : Audio171408.this.getString(R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(Audio171408.this.getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                                .append(lineSeparator)
                                .append(Audio171408.this.getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners)))
                                .append(lineSeparator)
                                .append(Audio171408.this.getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners)))
                                .append(lineSeparator)
                                .append(Audio171408.this.getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate)))
                                .toString();
                    } else {
                        Audio171408.this.trackInfoTitle = item.title;
                        Audio171408.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows for lookups that come through this path.
                    Audio171408.this.trackInfoArtist = "";
                    Audio171408.this.trackInfoAlbum = "";
                    Audio171408.this.trackInfoYear = "";
                    Audio171408.this.trackInfoDescription = item.description;
                    // Each new result opens the description at the top rather than at a restored
                    // scroll position.
                    Audio171408.this.trackInfoScrollY = 0;
                    Audio171408.this.showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies the fields set above
                    // into the dialog's views.
                    Audio171408.this.showDialog(2);
                    Audio171408.this.isNewUrl(item.url);
                }
            });
        }

    }

    /**
     * Clears the finished lookup and resets the dialog's scroll position (helper paths).
     */
    void prepareTrackInfoDialog() {
        // Unlike showTrackInfo, this leaves the text fields as they are.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do here: the showDialog(2) that follows fills the views in onPrepareDialog.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's. A message toast is
     * shown only when the message is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when there is no local playlist or
            // hasSameTracks reports no match. Otherwise only the local playlist is reshuffled,
            // which matters when both fields refer to the same instance after onServiceConnected
            // adopted it.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        // Saved as "PLAYLIST_MODE" with commit(), which writes synchronously, so getShuffleMode
        // reads the new value straight away.
        SharedPreferences preferences = this.getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * SHUFFLE keeps the current drawable and applies the accent tint. SEQUENTIAL and any other
     * mode reset the drawable and apply the dim tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, and both repeating modes end up with the
     * accent tint. OFF and unknown modes get the plain drawable with the dim tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the icon and persists
     * the mode as "REPEAT_MODE" with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * One click listener serves both buttons, so it must tell them apart by its which argument.
     * Back or tapping outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this activity's
     * playlist. Otherwise the play button shows. Both views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && this.isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A null url is never new. For example, with lastBadUrl "a", the url "a" gives false and "b"
     * gives true, and a null lastBadUrl makes any non-null url new.
     */
    private boolean isNewUrl(String url) {
        boolean isNew;
        if (url != null && !url.equals(this.lastBadUrl)) {
            isNew = true;
        } else {
            isNew = false;
        }

        return isNew;
    }

    /**
     * True only when the cache service is connected, the uri is non-empty and the file at the
     * cache service's path for it exists on disk. CacheRefreshTask calls this from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Used when Settings.System.canWrite is false. A positive answer opens the system
     * write-settings screen for this package with request code 50, and onActivityResult picks up
     * the stored request from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio171408.this.pendingRequestCode = -1;
                        Audio171408.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brarovex.scaryvoice.horrorsounds"));
                        Audio171408.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio171408.this.pendingRequestCode = -1;
                        Audio171408.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio171408.this.pendingRequestCode = -1;
                Audio171408.this.pendingTrackIndex = -1;
            }
        });
    }

    // Brings the service's playlist in line with a newly loaded one and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service's playlist differs from ours, it is followed only if it
                // isSameAs the new list. Otherwise the method returns and the service keeps
                // playing its other playlist untouched.
                if (!servicePlaylist.equalsPlaylist(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is reused when its item matches the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by url. For example, a track at index 3 of
                    // the old list that sits at index 5 of the new one yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including when
                // it already equalsPlaylist ours and the index mapping was skipped.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queuing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A color of -1 means the accent color comes from the toolbar theme attribute, where a
     * resolved id of 0 means the attribute is absent and the previous accent is kept. dimColor
     * starts equal to the accent and is replaced by the theme's value when the theme resolves.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        } else {
            this.accentColor = color;
        }

        this.dimColor = this.accentColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.dimColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, themeId), this.accentColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are tinted dim here whatever their mode. updateShuffleIcon and
        // updateRepeatIcon apply the mode-specific tint when they next run.
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for a ringtone, the device has telephony. Each failed check
     * ends with a long toast. Only when all pass is SetRingtoneService started with the item, the
     * playlist folder and the type.
     */
    private void setSystemSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams cannot become system sounds. A ringtone is refused on devices
                    // without telephony.
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeLabel accepts only the three RingtoneManager types, which are the only values
            // callers pass here.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The view is looked up once and cached. onStop does not clear this cache.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Makes trackIndex current and asks the service to play it. The item is read from the adapter,
     * so nothing plays while the adapter is unset or returns null for that index. recyclerView
     * must already be set by onCreate.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            // The whole playlist goes to the service first, so the TRACK_INDEX extra indexes into
            // this same list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoplay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes syncSeekBar reload the title from the service,
            // because syncSeekBar sets the title only when titleView is null.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // onServiceConnected calls syncSeekBar, so it is only called directly when already
                // bound.
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.syncSeekBar();
            }
        }

    }

    /**
     * The view is looked up once and cached. It is the same view the blinker hides and shows, and
     * onStop does not clear it.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Maps a RingtoneManager type to its display label for toasts.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = this.getString(R.string.alarm_sound);
                break;
            default:
                // Only these three types are valid. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * statusText keeps the text so onSaveInstanceState can store it and onCreate can restore it.
     * It is also compared against the no_track string by the receivers.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. The expander
     * carries the key, the stored modes and this class name, and is set as the manager's current
     * playlist before startService, so it is in place when the EXPAND intent is sent. The spinner
     * shows until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio171408_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio171408/playlist_644751_633959_171408";
        builder.expansionType = Playlist.ExpansionType.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio171408_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio171408_track_files);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio171408_track_titles);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio171408_track_descriptions);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio171408_track_types);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", "Audio171408_playlist.json");
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners, and later
     * calls only swap in the current playlist. The list then scrolls to the "listIndex" row stored
     * by savePlaybackState, or row 0 if none was stored.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio171408));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so track 0 plays when the service is stopped, or when
                // it is paused on a different playlist. A service paused on this playlist is left
                // alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(0);
                }

                this.refreshPending = false;
            }

        }
    }

    /**
     * Negative positions are ignored, so a NO_POSITION value of -1 from the adapter does nothing.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            this.playTrack(position);
            Audio171408.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The stored "REPEAT_MODE" name comes first, with OFF as the default when none is stored. The
     * playlist, the service and OFF are consulted only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, the playlist's playback state name and its current index
     * into this activity's own preferences. Nothing is saved until layoutManager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, row 0 is stored.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True whenever the service holds a playlist isSameAs ours, including while it is paused or
     * stopped, not only while audio is playing.
     */
    private boolean isPlayingPlaylist() {
        boolean playing;
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            playing = true;
        } else {
            playing = false;
        }

        return playing;
    }

    /**
     * Settings.System.canWrite exists only from API 23. Earlier versions grant settings writes at
     * install, so true is returned there.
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
     * A phone type of PHONE_TYPE_NONE means no telephony, which blocks the ringtone option.
     */
    private boolean hasTelephony() {
        // Telephony is assumed when there is no TelephonyManager.
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = true;
            } else {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * If the options menu is not built yet, the request is recorded in progressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }

    }

    /**
     * Also clears any deferred request, so a menu created later does not show the spinner.
     */
    void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Re-finds the seek bar each time, because onStop drops the cached one. The bar is enabled
     * only when the service holds this playlist. Its maximum is the service's duration, and the
     * progress loop starts only while playing.
     */
    private void syncSeekBar() {
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.progressBar.setEnabled(true);
                // Without a loaded track the bar stays enabled at 0, and the times are left as
                // they were.
                if (this.audioService.hasTrack()) {
                    this.progressBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.progressBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }

                // User drags update the elapsed-time text every time but seek the service only
                // while it holds this playlist.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio171408.this.audioService != null) {
                            if (Audio171408.this.isPlayingPlaylist()) {
                                Audio171408.this.audioService.seekTo(progress);
                            }

                            Audio171408.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.progressBar.setEnabled(false);
            }
        }

    }

    /**
     * The playlist is set as the manager's current playlist before the SAVE intent is sent.
     * PLAYLIST_SAVED is received but leads to no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.action.SAVE", null, this, Audio171408_PlaylistManager.class);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", "Audio171408_playlist.json");
        Audio171408_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Play hands the whole playlist to the service and starts it at the playlist's current index,
     * or 0 without a playlist. Pause and stop are sent as started-service intents. Prev and next
     * move through the service when it holds this playlist. Otherwise they only move the local
     * current index and redraw the rows, without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio171408.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                // counts as on.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // The item id carries the track index and the group id selects the action, matching
        // onCreateTrackContextMenu. An id of -1 goes to the superclass.
        if (itemId != -1) {
            // Groups 1 to 3 start the system-sound chain. When settings can already be written it
            // goes straight to the storage step, otherwise through the write-settings screen
            // first. A disabled group still counts as handled.
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestPermissionFor(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestPermissionFor(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestPermissionFor(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                String text = this.buildListeningText(track);
                                // When the built text is empty the share falls back to "listening
                                // to" the app name.
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, TextFormatUtils.getAppName(this, this.themeIndex))
                                        : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            track.source.isLive();
                            // Dialog 3 is prepared from trackInfoItem, so the item must be stored
                            // before showDialog(3). onPrepareDialog then starts the lookup.
                            this.trackInfoItem = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        // Group 11 downloads a downloadable, non-live track through the bound
                        // cache service. If the service is not bound, the same download goes out
                        // as an intent with AUTOPLAY true.
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(track.url, false, true);
                            } else {
                                Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", track.url);
                                intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            Audio171408.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            // Group 12 is the same download with autoplay off. The intent path is
                            // used only when the cache service is not bound.
                            if (this.cacheService != null) {
                                this.cacheService.download(track.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", track.url);
                            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service, because there is no intent path
                    // here.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            this.cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the track.
                    this.playTrack(itemId);
                    Audio171408.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemId);
                    Audio171408.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoplay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoplay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // For the current track in the service's playlist, group 18 seeks to 0 and
                        // also resets the cache's stored progress when the cache is bound. For any
                        // other track only the cache progress is reset. The rows are redrawn
                        // whenever something changed.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoplay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            if (this.cacheService != null) {
                                // Group 19 deletes the track's cached file directly when the cache
                                // service is bound, and through a DELETE intent otherwise.
                                this.cacheService.deleteItem(track.url);
                                break;
                            }
                            Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", track.url);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, skipping handled =
                    // true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the controls and list, restores saved state, then chooses a playlist source. If a
     * manager operation is already running, its broadcast supplies the playlist. An expandable
     * playlist is loaded by the manager. Otherwise it is built here from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio171408_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            // inflate returns the inflated view. A null result hides the stub instead.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when only row contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = TextFormatUtils.getThemeIndex(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // showingTrackInfo is restored as well as read, so the dialog's OK and cancel handlers
            // and onSaveInstanceState keep working after recreation.
            boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was running or the dialog was showing. Either case forces a fresh
            // playlist load below.
            restoringTrackInfo = this.trackInfoItem != null ? true : showing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        this.refreshPending = false;
        // While the manager is still loading from a previous instance, no new load starts and the
        // result arrives by broadcast. Expandability is computed only on a fresh start, because a
        // restored state already carries it.
        if (Audio171408_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // On a fresh start, refreshNeeded and playlistExpandable get the same value.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio171408_track_types, R.array.Audio171408_track_files);
            }

            if (Audio171408_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio171408_track_types, R.array.Audio171408_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge;
                // The stored playlist is reused if younger than a day, but max age 0 forces a
                // reload while track info is restored.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored modes. refreshNeeded is not set here, so the refresh menu item
                // is removed unless a saved state restored it.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio171408/playlist_644751_633959_171408";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio171408_track_files,
                        R.array.Audio171408_track_titles, R.array.Audio171408_track_descriptions,
                        R.array.Audio171408_track_types);
                resourceBuilder.expansionType = Playlist.ExpansionType.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        }

        // The volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Hands the contentAdLayout container to AdController.
        AdController.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme derive the colors from the theme.
        // onToolbarSwatchReady can apply them again later.
        this.applyToolbarTheme(-1);
    }

    /**
     * Each added item uses the action as its group id and the track index as its item id, which is
     * how onContextItemSelected decodes it. The info entry needs a non-null item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Dialog 2 shows track
     * info, and both its OK button and cancel clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio171408.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio171408.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and removes the
                        // dialog, so a later request builds a fresh one.
                        if (Audio171408.this.trackInfoTask != null) {
                            Audio171408.this.trackInfoTask.cancel(true);
                            Audio171408.this.trackInfoTask = null;
                            Audio171408.this.trackInfoItem = null;
                            Audio171408.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share item as an always-shown action, or removes it. The refresh item is kept only
     * when refreshNeeded, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the service reference, so checks of audioService made
     * afterwards treat the service as gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // The service's now-playing title is used unless it is the no_track placeholder,
                // and the item url is added when visible. Without a loaded track the text comes
                // from the playlist's current item instead.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, TextFormatUtils.getAppName(this, this.themeIndex))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt by the manager.
                this.savePlaybackState();
                this.expandPlaylist();
                Audio171408.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle items return false, so the superclass still sees them in the final
                // expression.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items act and report handled only when a playlist exists. Without one
                // nothing changes and the superclass decides.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
        }

        // The superclass sees only items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the activity leaves the foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects preferences rather than the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. If settings are now writable and a
        // request is pending, the chain continues to the storage permission step with the stored
        // values. Otherwise the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestPermissionFor(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The callback carries only the request code, so the track index comes from
        // pendingTrackIndex.
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending state is cleared after every result, granted or not, including codes passed
        // to the superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react here. An EXPANDED status from the manager triggers a new
     * expansion, SAVED triggers a reload that reuses a copy younger than a day, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdController.refresh();
            PlaylistStatus status = Audio171408_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Reads the player type, binds the audio service once per start/stop cycle with the START
     * action, and registers the three receivers. Each receiver is registered only if its field is
     * null, which onStop resets.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brarovex.scaryvoice.horrorsounds.broadcast.STATE_CHANGED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the controls from the service when it is already known, before the new
        // connection callback arrives.
        this.syncSeekBar();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the superclass builds the retained object.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache
     * refresh, unbinds, and unregisters the receivers. Nulling each field lets the next onStart
     * set it up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio171408_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.refreshTask != null) {
            this.refreshTask.cancel(true);
            this.refreshTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            // Unbinding, also of a bind still waiting for its connection, resets bindRequested so
            // that the next onStart binds again.
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped so they are looked up afresh later. The
        // spinner is collapsed, and any deferred spinner request is cleared.
        this.titleView = null;
        this.progressBar = null;
        this.hideRefreshSpinner();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each section is shown only when its text is non-empty. A missing title is
        // replaced by the track_has_no_title string, and each empty section's heading, line and
        // text are all hidden.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout pass, when the
                        // content height is known and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio171408.this.trackInfoScrollY);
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

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Reached through showDialog(3). A live stream is fetched remotely only when its uri
            // differs from lastBadUrl. Otherwise empty info is shown at once.
            final AudioItem item = this.trackInfoItem;
            // Live streams go to RemoteTrackInfoTask, asset tracks to AssetTrackInfoTask and other
            // tracks to ShoutcastInfoTask. Each task is stored in trackInfoTask so cancel and
            // onDestroy can stop it.
            if (item != null) {
                if (item.source.isLive()) {
                    if (this.isNewUrl(item.url)) {
                        this.trackInfoItem = item;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio171408TrackLoadCallback(this, item));
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio171408TrackInfoListener(this, item));
                        this.trackInfoTask = assetTask;

                        try {
                            String uri = item.url;
                            // The playlist may still be loading when a restored dialog asks.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // An asset path joins folder and url with "/". For example, folder
                            // "sounds" with url "a.mp3" gives "sounds/a.mp3", while an empty or
                            // null folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // AssetManager.openFd throws IOException when the path cannot be
                            // opened as a file descriptor. The catch then clears the lookup and
                            // posts Audio171408ShowTrackInfoTask with the item.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio171408ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio171408TrackInfoListener(this, item));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                    }
                }
            } else if (this.handler != null) {
                // With no item to look up, a failure task is posted instead of starting a lookup.
                this.handler.post(new Audio171408TrackInfoFailedTask(this));
            }
        }

    }

    /**
     * Stores the track info fields, the dialog flag, the menu and spinner flags and the status
     * text, using the keys onCreate reads back. "LastBad7Html" is the key name as it stands.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view, and saved, only while the dialog is
        // showing.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no toolbar color, so the music controls background is left alone.
        // textColor is passed on in either case, and a -1 there makes applyToolbarTheme fall back
        // to the theme.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    /**
     * Does not call the superclass, so any superclass handling when the user leaves is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist manager broadcasts. Loaded and expanded playlists replace the current one
     * and are synced to the service, not-loaded falls back to an expansion, and errors are checked
     * for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the previous playlist, before the field is
                // replaced. It stays true only when the service has no playlist or holds one
                // isSameAs ours.
                if (Audio171408.this.audioService == null
                        || Audio171408.this.audioService.getPlaylist() != null && !Audio171408.this.audioService.getPlaylist().isSameAs(Audio171408.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio171408.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio171408.this.getShuffleMode();
                Playlist loadedPlaylist = Audio171408_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio171408.this.playlist = loadedPlaylist;
                    // The stored modes overwrite the ones in the loaded file, so preferences win.
                    Audio171408.this.playlist.repeatMode = repeatMode;
                    Audio171408.this.playlist.shuffleMode = shuffleMode;
                    Audio171408.this.syncServicePlaylist(Audio171408.this.playlist);
                    Audio171408.this.refreshAdapter();
                    Audio171408.this.updateShuffleIcon(Audio171408.this.getShuffleMode());
                    Audio171408.this.updateRepeatIcon(Audio171408.this.getRepeatMode());
                    // The loaded playlist is saved back with the stored modes applied.
                    Audio171408.this.savePlaylist();
                    if (updateService) {
                        // updateService is true only when audioService was non-null at the check
                        // above.
                        Audio171408.this.audioService.setPlaylist(Audio171408.this.playlist);
                        Audio171408.this.audioService.startIndex = 0;
                    }

                    Audio171408.this.syncSeekBar();
                    // A service paused on this playlist starts the elapsed time blinking, just as
                    // onServiceConnected does.
                    if (Audio171408.this.audioService != null && Audio171408.this.isPlayingPlaylist()
                            && Audio171408.this.audioService.getPlaybackState() == AudioService.State.Paused) {
                        if (Audio171408.this.blinker != null) {
                            Audio171408.this.blinker.start();
                        }
                    }
                }
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio171408.this.expandPlaylist();
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio171408.this.audioService == null
                        || Audio171408.this.audioService.getPlaylist() != null && !Audio171408.this.audioService.getPlaylist().isSameAs(Audio171408.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio171408.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio171408.this.getShuffleMode();
                Playlist expandedPlaylist = Audio171408_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio171408.this.playlist = expandedPlaylist;
                    Audio171408.this.playlist.repeatMode = repeatMode;
                    Audio171408.this.playlist.shuffleMode = shuffleMode;
                    Audio171408.this.syncServicePlaylist(Audio171408.this.playlist);
                    Audio171408.this.refreshAdapter();
                    Audio171408.this.updateShuffleIcon(Audio171408.this.getShuffleMode());
                    Audio171408.this.updateRepeatIcon(Audio171408.this.getRepeatMode());
                    if (updateService) {
                        Audio171408.this.audioService.setPlaylist(Audio171408.this.playlist);
                        Audio171408.this.audioService.startIndex = 0;
                    }
                }

                Audio171408.this.hideRefreshSpinner();
            } else if (!"com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brarovex.scaryvoice.horrorsounds.Audio171408.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with PlaylistStatus.valueOf, and only ERROR_EXPANDING
                // hides the spinner.
                String status = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio171408.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Checks cache entries against the files on disk and the service's playback state in the
     * background, then redraws the list if anything changed. owner must be assigned before
     * execute(), because every method reads it.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Audio171408 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task, or a pass with no changes, leaves the list untouched.
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed;
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean isCurrentPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When the service is not on this playlist, currentItem is AudioItem.empty(),
                    // which is meant to match no track.
                    AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem track = this.owner.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrentItem = track.isSameAs(currentItem);
                            if (this.owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                // An entry marked cached is reset to not downloaded when caching
                                // is off or its file is missing. With caching disabled, every
                                // cached entry is reset.
                                if (cacheItem.isCached && !(cachingEnabled && this.owner.isCachedFileAvailable(uri))) {
                                    this.owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only when auto-download is on
                                // and the track is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        this.owner.cacheService.download(track.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-file check runs, and no states change.
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem track = this.owner.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.url;
                            if (this.owner.cacheService.contains(uri) && this.owner.cacheService.getItem(uri).isCached
                                    && !(cachingEnabled && this.owner.isCachedFileAvailable(uri))) {
                                this.owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }
    }

    /**
     * Reacts to service broadcasts only while the service holds this activity's playlist, so
     * another playlist's events never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio171408.this.isPlayingPlaylist()) {
                if ("com.brarovex.scaryvoice.horrorsounds.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.STATE");
                    intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.extra.PLAYER_TYPE", 0);
                    // Preparing, Stopped and Playing stop the blinking and leave the elapsed time
                    // visible, while Paused starts it. Preparing and Stopped also reset the bar
                    // and time to zero.
                    switch (AudioService.State.valueOf(state)) {
                        case Preparing:
                            if (Audio171408.this.audioService != null) {
                                Audio171408.this.setTrackTitle(Audio171408.this.audioService.getTrackTitle());
                            }

                            Audio171408.this.updatePlayPauseButtons(true);
                            if (Audio171408.this.blinker != null && Audio171408.this.currentTimeView != null) {
                                Audio171408.this.blinker.stop();
                                Audio171408.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio171408.this.progressBar != null) {
                                Audio171408.this.progressBar.setProgress(0);
                            }

                            Audio171408.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Audio171408.this.progressBar == null) {
                                Audio171408.this.progressBar = (SeekBar) Audio171408.this.findViewById(R.id.seekbar);
                            }

                            if (Audio171408.this.progressBar != null) {
                                Audio171408.this.progressBar.setProgress(0);
                            }

                            Audio171408.this.setCurrentTimeText("0:00");
                            Audio171408.this.updatePlayPauseButtons(false);
                            if (Audio171408.this.blinker != null && Audio171408.this.currentTimeView != null) {
                                Audio171408.this.blinker.stop();
                                Audio171408.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop the title is blanked unless it currently shows the no_track
                            // text.
                            if (Audio171408.this.statusText != null && !Audio171408.this.statusText.equals(Audio171408.this.getString(R.string.no_track))) {
                                Audio171408.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // syncSeekBar restarts the progress loop, which stops on its own when
                            // playback stops.
                            Audio171408.this.syncSeekBar();
                            Audio171408.this.updatePlayPauseButtons(true);
                            if (Audio171408.this.blinker != null && Audio171408.this.currentTimeView != null) {
                                Audio171408.this.blinker.stop();
                                Audio171408.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio171408.this.updatePlayPauseButtons(false);
                            if (Audio171408.this.blinker != null) {
                                Audio171408.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so each row can reflect the new
                    // playback state.
                    RecyclerView.Adapter adapter = Audio171408.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brarovex.scaryvoice.horrorsounds.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio171408.this.progressBar != null) {
                        // SEEK_POSITION moves the bar and the time text, defaulting to 0 when
                        // absent.
                        int position = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.extra.SEEK_POSITION", 0);
                        Audio171408.this.progressBar.setProgress(position);
                        Audio171408.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.brarovex.scaryvoice.horrorsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. Non-empty text is blanked while
                    // the service is stopped, unless the title already shows the placeholder.
                    if (text != null && text.length() != 0) {
                        if (Audio171408.this.audioService != null && Audio171408.this.audioService.getPlaybackState() == AudioService.State.Stopped
                                && Audio171408.this.statusText != null
                                && !Audio171408.this.statusText.equals(Audio171408.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio171408.this.getString(R.string.no_track);
                    }

                    Audio171408.this.setTrackTitle(text);
                } else if (!"com.brarovex.scaryvoice.horrorsounds.broadcast.TRACK_CHANGED".equals(action)
                        && "com.brarovex.scaryvoice.horrorsounds.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch, and its message, when present, replaces the
                    // title. TRACK_CHANGED leads to no action.
                    String errorMessage = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio171408.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.ERROR".equals(action);
            }

        }
    }
}
