/*
 * Displays a playlist of audio tracks with play, pause, stop, previous and next controls, a seek
 * bar, shuffle and repeat indicators, a track-info dialog, and a per-track context menu for
 * sharing, caching and setting a track as a system sound. The activity binds to AudioService in
 * onStart and unbinds in onStop. Once connected, the service connection either adopts the
 * service's playlist or hands the service this one, and broadcast receivers keep the controls in
 * step with playback. The playlist is either built at once from resource arrays or loaded and
 * expanded by the Audio171384_PlaylistManager service, whose broadcasts PlaylistManagerReceiver
 * handles. Shuffle and repeat modes persist in shared preferences. Setting a system sound goes
 * through a write-settings step and then a storage step, with pendingSoundType and
 * pendingTrackIndex carrying the request across those asynchronous callbacks.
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
 * The adapter reports row taps through TrackSelectListener and builds row context menus through
 * ContextMenuListener. Both land in this activity, which drives playback only through intents and
 * calls on the bound AudioService.
 */
public class Audio171384 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sAutoplay = true;
    /**
     * Set to true by cacheConnection once the cache service is connected, and back to false when
     * it disconnects.
     */
    private boolean cacheBound;
    /**
     * Bound AudioCacheService instance. Each cache operation checks it for null. When it is null,
     * download and delete requests are sent to the service as startService intents instead.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheInterface cacheLoader;
    /**
     * Background reconciliation of cache entries. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is reset to 0 for each new lookup
     * and restored after recreation through the saved-state bundle.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the track-info dialog. They are filled by fillTrackInfo or
     * by the lookup listener, saved and restored with the instance state, and a null or empty
     * value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It must be set before
     * showDialog(PROGRESS_DIALOG_TRACK_INFO), because onPrepareDialog reads it to start the
     * lookup. It is saved as a parcelable so that a lookup interrupted by recreation restarts.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live item whose URL equals this value is shown without a remote lookup. It is volatile so
     * that a write from another thread is seen by the main thread, and it is carried across
     * recreation in the saved state.
     */
    volatile String lastBadUrl;

    @Override
    public void onTrackSelected(int adapterIndex) {
        if (adapterIndex >= 0) {
            playTrack(adapterIndex);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid row. Each entry's group id selects the action, and
        // its item id carries the row position, so onContextItemSelected can recover both without
        // other state. For example, Share on row 3 arrives as group 4, item 3.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // A null item still gets a menu with a generic header, but without the track-info
            // entry, which needs the item's data.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only where the device has a phone radio. setAsSound repeats this
            // check in case the request comes in some other way.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * On connect, the activity unwraps the service instance held by the binder's reference and
     * loads the cache data file, so that cache state is available before the list is drawn. On
     * disconnect, the bound flag and the loader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Load cache
            audioCacheService.loadCache("Audio171384_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Builds share text: the title, then artist, album and year in parentheses separated by commas
     * (only those present), then the URL when the item allows it. For example, title Howl, no
     * artist, album Night, year 1999 gives "Howl (Night, 1999)". The result is always passed
     * through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            // When the title is present, it leads and the details follow. When it is missing, only
            // the URL (or nothing) is used, with no bracketed details.
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // The URL is appended only when the item marks it visible, and a space separates
                // it from any text before it.
                if (item.isUrlVisible()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;
                }
            } else {
                // With no title, the URL alone stands in. A null or empty URL leaves empty text,
                // which is still wrapped by listening_to below.
                String uri = item.url;

                if (uri != null && uri.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /* Setting a track as ringtone, notification sound or alarm sound needs permission to write
     * the system settings as well as permission to write to the external storage.
     */

    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * Codes 1 to 3 identify both the pending sound type and the runtime-permission request code,
     * so onRequestPermissionsResult can map a result straight back to a sound type. Code 50 is the
     * activity-result code for the system write-settings screen.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * A value of -1 means nothing is pending. The request methods set the type and index together,
     * and every result, cancel or negative path resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * From API 23 on, writing system settings needs a runtime grant, which is checked here. Older
     * versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Assumes telephony when TelephonyManager is unavailable. It returns false only when the phone
     * type is PHONE_TYPE_NONE, as on a tablet without a radio.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Records the pending request first, because the permission result arrives later in a separate
     * callback. If storage write is already granted, the request is fulfilled at once: soundType
     * 2, for example, becomes setAsSound(index, TYPE_NOTIFICATION). Otherwise a rationale dialog
     * or the system prompt is shown, with soundType as the request code.
     */
    private void requestStoragePermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The pending fields are read later in onRequestPermissionsResult,
                                // so they must not be cleared on this path.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending target stays set until the permission result arrives.
                                    ActivityCompat.requestPermissions(Audio171384.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                    break;
                                // Declining, or any other button, drops the request so that a
                                // later unrelated permission result cannot act on a stale index.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );

            } else {

                // No rationale is needed, so the system prompt is shown directly. The request code
                // is the sound type, which selects the branch when the result comes back.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);

            }

        } else {

            // An unrecognised soundType matches no case, so nothing is set. The pending fields are
            // still cleared below.
            switch (soundType) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;

        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers dismissal by back or by an outside tap, which fires neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the pending request and asks the user to open the system screen that grants this app
     * write-settings access. The result returns to onActivityResult under code 50, and the pending
     * fields carry the request across that round trip.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the screen on this app's own entry rather than
                            // the general list.
                            intent.setData(Uri.parse("package:com.brarovex.scaryvoice.horrorsounds"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted. Access is judged by re-checking canWriteSettings after
        // the user returns. If access was granted and a request is pending, the flow continues to
        // the storage-permission step. Otherwise the request is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Called after the local handling so that the base activity still sees every result,
        // including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;

        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // When settings are already writable, the storage step is entered directly, and
                // the break skips the settings request. Otherwise the settings screen comes first,
                // and onActivityResult resumes the chain.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                    }
                    break;
                case 4:
                    // Shares the track's description as plain text through the system chooser.
                    // Error toasts cover a missing playlist or item. A zero-length description
                    // falls back to listening_to with the app name.
                    if (shareAllowed) {
                        Intent intent;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);

                            if (item != null) {
                                String message = describeItem(item);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, TextFormatUtils.getAppName(this, themeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog. onPrepareDialog then sees
                // pendingTrackItem and starts the right lookup task.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {
                            item.source.isLive();
                            pendingTrackItem = item;
                            showDialog(PROGRESS_DIALOG_TRACK_INFO);
                        }
                    }
                    break;
                // Queues a download that starts playing when done (the autoplay flag is true),
                // only for downloadable, non-live items. It uses the bound cache service if
                // present, or else starts AudioCacheService with the DOWNLOAD action and the same
                // values as extras.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true);
                            } else {
                                Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", item.url);
                                intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 but with autoplay false. The break inside the bound-service
                // branch keeps the intent fallback from also running.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", item.url);
                            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. Without it, nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row through playTrack.
                case 14:
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the service holds this playlist and the chosen row is its
                // current track, so pausing a different row has no effect. startIndex is reset and
                // autoplay turned off before the PAUSE action is sent.
                case 16:
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Stop follows the same rule as pause: it applies only to the service's current
                // track of this playlist.
                case 17:
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Resets a track's saved position to 0. For the track now loaded in the service,
                // it also seeks the player to 0. For other tracks, only the cache's stored
                // progress is reset, which needs the bound cache service. The list is redrawn only
                // when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound cache service, or else by starting
                // AudioCacheService with the DELETE action. The break stops the fallback when the
                // bound call was used.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.url);
                                break;
                            }

                            Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                    break;
                // Unknown groups return the superclass result directly and skip the handled flag
                // below.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Every listed group reports handled, even when its preconditions failed and it did
            // nothing.
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True only with a bound cache service, a non-empty URI, and a file present at the path the
     * service maps the URI to. CacheSyncTask calls it from its background thread.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The playlist is handed over only when both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // This step runs only when the service already holds a playlist. It decides which
                // track of the new playlist should be current before the service receives it.
                Playlist.isLoggingEnabled();

                // If the service still holds the activity's own playlist, no index needs to be
                // moved. Otherwise the service must be playing a playlist the same as the new one,
                // or this method returns and leaves the service untouched.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is trusted only when its item there is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new playlist, first by item and then by URL. For example, a track at index 3
                    // in the old list and index 5 in the new one makes the new index 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range for the new list, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the play, pause or stop state so that the list shows the same state as
                // the service after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset to 0 whenever a playlist is handed over, as elsewhere in this
            // activity.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so a quick series of messages replaces the text on screen instead of
     * queueing several toasts. Null and empty messages are ignored.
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
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int.
     */
    private static final int DEFAULT_PLAYLIST_TTL_MILLISECS = (24 * 60 * 60 * 1000); // one day

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. onCreate passes 0 when it is restoring track-info state.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.action.LOAD", null,
            this, Audio171384_PlaylistManager.class);

        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", "Audio171384_playlist.json");
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With metadata, the song title follows the item
     * title after a blank line: "Radio One" plus song "Night" gives "Radio One", an empty line,
     * then "Night". The stream block lists status, listeners, peak, max and bitrate, one per line.
     * Without metadata, only the item title is used. Artist, album and year are always cleared
     * here.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        // Does the stream have any metadata?
        if (info != null && info != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder()
                .append(info.online != 0 ?
                    getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, info.bitrate))
                .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * These ids are passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     * showingTrackInfo is true while the info dialog is up. OK and cancel clear it, and it is
     * saved so that the dialog can be re-prepared after recreation.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int PROGRESS_DIALOG_TRACK_INFO = 3;
    boolean showingTrackInfo;

    /**
     * Clears the task and pending item right away, then posts the dialog work to the handler,
     * which was created with the activity on its thread. In order, the posted work removes the
     * progress dialog, fills the fields, resets the scroll position and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG_TRACK_INFO);

                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBadUrl(item.url);
                }
            });
        }
    }

    /** Clears the running track-info task and its item (used by the helper listeners). */
    static void resetTrackInfo(Audio171384 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    /** Starts the track-info dialog at the top of its text. */
    static void prepareTrackInfo(Audio171384 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Nothing to do: the following showDialog(DIALOG_TRACK_INFO) fills the views from the fields in onPrepareDialog. */
    static void updateTrackInfoViews(Audio171384 activity) {
    }

    /**
     * Returns false for a null URI or for one equal to lastBadUrl. A live item for which this
     * returns false is shown without a remote lookup.
     */
    private boolean isDifferentFromLastBadUrl(String url) {
        // The result is false for a null URL and for one equal to lastBadUrl. Since
        // String.equals(null) is false, any non-null URL differs while no bad URL has been
        // recorded.
        boolean differs = (url != null && !url.equals(lastBadUrl));
        return differs;
    }

    /**
     * serviceBinding is true from bindService until onStop, and serviceBound is true once
     * connected. Together they stop onStart from binding twice and let onStop unbind a connection
     * that is still pending.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * Set on connect and cleared only in onDestroy, so it can still point at the service after
     * onStop has unbound.
     */
    private AudioService audioService;
    /**
     * The blink runnable flips this flag on each run, alternating the current time between visible
     * and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Records that refresh progress was requested before the options menu existed.
     * onCreateOptionsMenu shows the progress when it sees this flag. The flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or adapter setup plays track 0 and then clears the
     * flag. onCreate starts it at false.
     */
    private boolean autoLoadPending;

    /**
     * Both colors are replaced by applyThemeColors. Active tints the transport controls and times,
     * and inactive tints the shuffle and repeat indicators in their off state.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarSwatchColor;
    int themeIndex = -1;

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play always hands this playlist to the service first, so the service plays these
            // tracks even if it held another list. The index sent is the playlist's current one,
            // or 0 when no playlist exists.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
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
                // While the service holds this playlist, previous is sent to the service.
                // Otherwise only the local current index moves, and the list is redrawn so that
                // the highlighted row changes without starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Next mirrors previous. MANUAL tells the playlist that this advance came from
                    // the user rather than from the end of a track.
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between two modes. Any mode other than SEQUENTIAL counts as on, so the
                // next click turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and shows the
                // message that matches the new mode.
                switch (getRepeatMode()) {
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
    }

    /**
     * Applies the mode to the local playlist, shuffling it when the mode is SHUFFLE, and then to
     * the service's playlist. The service list is shuffled only when hasSameTracks says it differs
     * from the local one, or when there is no local playlist. The mode is then shown, saved and
     * announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Is the service playlist the same as this one?
                boolean needsShuffle = true;

                if (playlist != null) {
                    needsShuffle = !(servicePlaylist.hasSameTracks(playlist));
                }

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the value.
        SharedPreferences prefs = getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Only the off state swaps the drawable back to the plain shuffle icon. SHUFFLE keeps the
     * current drawable and only tints it with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off and unknown modes use the plain repeat icon with the inactive tint. ONE_TRACK switches
     * to the repeat-one icon. Both on states end with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first so that it takes effect for the current playback, then on
     * the local playlist. It then updates the indicator, saves the mode under REPEAT_MODE for
     * getRepeatMode, and shows the message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set the mode and save the value.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is running and the
     * service holds this playlist. For example, playing=true while the service plays another list
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the local current index and takes the item from the adapter, so a missing adapter or
     * row means nothing is sent. The service then gets this playlist with autoplay off and a PLAY
     * intent carrying the index. trackTitleView is cleared so that the next setupSeekBar fetches
     * the new title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            // audioService can still be set after onStop has unbound, so an unbound state is
            // possible here. Binding again with the play intent lets onServiceConnected set up the
            // seek bar. When already bound, the seek bar is set up at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * True when the track resources need expansion by the playlist manager. It decides between
     * loading and building in onCreate, saving in onStop, and reloading in onRestart, and it is
     * carried through the saved state.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views are looked up lazily and cached. onStop drops seekBar and trackTitleView so they are
     * looked up again on return. statusText keeps the last title shown and is saved for
     * recreation.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;

    /**
     * The view is looked up on first use. If the layout has no such view, the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // True when the service is playing this activity's playlist.
    private boolean isPlaylistPlaying() {
        // This compares playlists only, so it is also true while the service is paused or stopped
        // on this playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static String analyticsEventName() {
        // Lower-casing "Audio" gives the constant event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Static, so one navigator is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentNavigator parentChecker = new AndromoActivity.ParentNavigator();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio171384_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * The active color comes from textColor, or from the toolbar theme when textColor is -1. The
     * inactive color starts equal to the active one and is replaced by the theme's color when a
     * toolbar theme resolves, with the active color as the fallback. The transport buttons and
     * times take the active tint, and the indicators take the inactive tint.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        } else {
            activeColor = textColor;
        }

        // Inactive color defaults to the active color.
        inactiveColor = activeColor;

        // Resolved a second time because the first lookup happens only on the textColor == -1
        // path.
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, themeId), activeColor);
        }

        ImageView v;

        v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the status text color to match the play/pause color
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        // Also, change the icon color of the previous/next buttons
        v = (ImageView)findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color of the shuffle/repeat buttons, too
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // And now the total time
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio171384_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the id set in its own layout file. The layout
            // may carry the same music_controls id, which onToolbarSwatchReady then looks up.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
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

        ImageButton b;

        b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The shuffle mode and repeat mode indicators switch between modes when clicked.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is required: recyclerView is dereferenced right away, and no null check is
        // made.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks themeIndex as not yet resolved.
        if (themeIndex == -1) {
            themeIndex = TextFormatUtils.getThemeIndex(this);
        }

        boolean restoringTrackInfo = false;

        // The keys here must match those written in onSaveInstanceState. A missing key yields
        // null, false or the given default.
        if (savedInstanceState != null) {
            // Restore the track info state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track-info state counts as restored when either a lookup was pending or the dialog
            // was showing. In that case the playlist below is loaded with a zero age limit.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the status line shown before recreation, before the service reconnects and
            // supplies fresh text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoLoadPending = false;

        // If the manager is already loading or expanding, its result arrives through the receivers
        // registered in onStart, so no second request is made. Otherwise an expandable playlist is
        // loaded from disk, and a plain one is built here from the resource arrays.
        if (!Audio171384_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio171384_track_types, R.array.Audio171384_track_files);

            if (playlistExpandable) {
                // Start out by showing the Refresh action.
                needRefreshAction = true;

                long maxAgeMillisecs = DEFAULT_PLAYLIST_TTL_MILLISECS;

                if (showingTrackInfo || restoringTrackInfo) {
                    // When restoring track info state, reload the playlist regardless of its age.
                    maxAgeMillisecs = 0L;
                }

                loadPlaylist(maxAgeMillisecs);

            } else {

                // Create the playlist right now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio171384.this);

                expander.key = "Audio171384/playlist_644751_633959_171384";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(Audio171384.this,
                    R.array.Audio171384_track_files,
                    R.array.Audio171384_track_titles,
                    R.array.Audio171384_track_descriptions,
                    R.array.Audio171384_track_types);

                // The built playlist takes the saved shuffle and repeat modes, so it starts in the
                // state the user last chose.
                resourceExpander.expansionType = Playlist.ExpansionType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                // The adapter is created only after the playlist exists, so its first draw shows
                // the tracks.
                setupAdapter();
            }

        } else {

            // The playlist is being loaded or expanded.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these values. After recreation, the restored
                // values from the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio171384_track_types, R.array.Audio171384_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner appears only while an expansion runs, since loading from disk finishes
            // without it.
            if (Audio171384_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Allow the user to control the volume using the volume keys on the device.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up an ad controller, if necessary
        AdController.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time. It stays -1 if no display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Fix the colors now. We'll correct them after the toolbar is ready.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // PLAYER_TYPE 0 is the same value the play button sends.
            Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so each start/stop pair registers once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brarovex.scaryvoice.horrorsounds.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is not connected yet, this disables the seek bar. onServiceConnected
        // calls it again once the service is available.
        setupSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio171384_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone as well.
        if (serviceBound || serviceBinding) {
            // A bind that is still pending is also undone, because bindService was already called
            // for it.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text so that we can restore it in onCreate.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subMenuItem = subMenu.findItem(menuItemId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId;

                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(menuItemId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Update the menu
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reconciles each playlist track's cache entry with the files on disk and with the service's
     * playback state, off the main thread. The activity field must be set before execute, because
     * doInBackground uses it without a check. The task returns whether anything changed, so
     * onPostExecute redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio171384 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified;

            // Without a playlist or a bound cache service, nothing is checked and the task reports
            // no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                // valid is true when the service holds this playlist. Otherwise the current item
                // is a non-null empty placeholder, so the isSameAs comparisons below have an
                // object to compare with.
                if (activity.audioService != null) {
                    boolean valid = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (valid ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int itemCount = activity.playlist.size();
                    modified = false;

                    // The loop also checks isCancelled so that onStop's cancel ends the work
                    // between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Delete the cache item if we can and should
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A removable entry is deleted unless caching is on and its
                                // file exists on disk. Example: with caching off, every
                                // removable entry is deleted.
                                if (cacheItem.isCached && !(cachingEnabled && activity.hasCachedFile(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    modified = true;
                                }

                                // With auto-download on, QUEUED entries are requested again so
                                // that queued downloads continue. Otherwise an entry still marked
                                // PLAYING or STREAMING is set to STOPPED unless it is the
                                // service's current track. For example, track B marked PLAYING
                                // while the service plays A becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                // If automatic downloads are enabled, re-enqueue any queued items.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!valid || !isCurrentItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // Is this the current item? If so, update the cache state.
                            if (valid && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the cached-file check runs, since no playback state is
                    // available.
                    final int itemCount = activity.playlist.size();
                    modified = false;

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.url;

                            if (activity.audioCacheService.contains(uri)
                                && activity.audioCacheService.getItem(uri).isCached
                                && !(cachingEnabled && activity.hasCachedFile(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                modified = false;
            }

            // The raw AsyncTask returns Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean modified = ((Boolean)result).booleanValue();

            if (!isCancelled()) {
                if (modified) {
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
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Connection to the AudioService.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            setupSeekBar();

            if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.State.Paused) {
                startBlinking();
            }

            // If there is currently no playlist loaded in the AudioService, set the playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds a non-empty playlist the same as this one, the activity
                // adopts the service's object, so both share its current index and state. A
                // non-empty different playlist is left alone. When the service has no playlist or
                // an empty one, it is given this one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service playlist, which knows the current index.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }

                // A pending auto-load plays the first track once both the playlist and the service
                // exist, and runs only once.
                if (autoLoadPending) {
                    playTrack(0);
                    autoLoadPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save the result.
     * The placeholder playlist, with the same key and modes but no withResources, is passed
     * through the manager's static setter before the intent is sent. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio171384_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio171384/playlist_644751_633959_171384";
        expander.expansionType = Playlist.ExpansionType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio171384_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio171384_track_files);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio171384_track_titles);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio171384_track_descriptions);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio171384_track_types);

        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", "Audio171384_playlist.json");
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the refresh progress
        showRefreshAction();
    }

    /**
     * The refresh item from the last options menu, or null when the menu removed it or has not
     * been built. showRefreshAction falls back to a flag while this is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Creates the adapter on first use, or else gives the existing one the current playlist. It
     * then scrolls to the list position saved by savePlaylistState in the same preferences file. A
     * pending auto-load plays the first track when the service is free for it.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio171384));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Get the list index from the prefs.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoLoadPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                // Read as isStopped() || (isPaused() && !samePlaylist). A stopped service starts
                // track 0. A service paused on another playlist does too. A service paused on this
                // playlist, or one still playing, is left alone.
                boolean needToPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;

                if (needToPlay) {
                    playTrack(0);
                }

                autoLoadPending = false;
            }
        }
    }

    /**
     * The saved preference wins, and its default is SEQUENTIAL's name, so valueOf gets a valid
     * constant when nothing is stored. A stored string must be a ShuffleMode constant name, or
     * valueOf throws IllegalArgumentException. The playlist, service and SEQUENTIAL fallbacks
     * apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference comes first.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        // If that didn't work, try the playlist object.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, under REPEAT_MODE with OFF as the default. A stored value must
     * be a RepeatMode constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference comes first.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        // If that didn't work, try the playlist object.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's playback state and current track. For example, rows 0 and 1 clipped at the top
     * with row 2 fully shown saves 2, and setupAdapter scrolls back to it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Remember the position of the list.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    // Save list index.
                    editor.putInt("listIndex", index);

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
     * The playlist shown in the list. It can be replaced by the service's object on connect or by
     * the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    // Blinks the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            // Each run shows or hides the current time according to blinkOn and then flips the
            // flag. Nothing happens until the time view has been looked up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping always leaves the time visible, so a pause blink never ends with the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar and the time text back to zero, for example when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Updates the seek bar and current time once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater reposts itself one second later only while the service is playing, so a
            // pause or stop ends the chain. A position of -1 means none is known, and the text
            // then shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks up the bar every time, because onStop drops it. The bar is enabled only while the
     * service holds this playlist. With a loaded track, it sets the range to the duration, shows
     * the position and total time (0:00 when unknown), fetches the title if no title view is
     * cached, and starts the updater while playing.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist.
                        // The time text follows the drag either way, and the player seeks on every
                        // change during the drag.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Updates the play and pause buttons together with the bar whenever the bar is
                // enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write the
     * same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.action.SAVE", null,
            this, Audio171384_PlaylistManager.class);

        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.FILENAME", "Audio171384_playlist.json");

        Audio171384_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the flag is set, and
     * onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet; show the progress once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a hidden spinner cannot reappear when the menu is next
     * built.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdController.refresh();

            PlaylistStatus status = Audio171384_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_TTL_MILLISECS);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED replace the playlist and sync the
     * service. NOT_LOADED starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This check runs before the playlist is replaced, so it compares the service with the
            // old local playlist. isPlaying stays true when the service has no playlist. It
            // becomes false when there is no service or the service holds a different one.
            boolean isPlaying = true;

            if ("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the service playing the same playlist we're loading?
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaying = false;
                }

                // The modes are read from the preferences before the swap and set on the loaded
                // playlist, so the stored file cannot override the user's latest choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist retrievedPlaylist = Audio171384_PlaylistManager.getCurrentPlaylist();

                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;

                    // Preserve our repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before setupAdapter lets the service's current track set the current
                    // index before the list draws. The playlist is then saved back through the
                    // manager.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();

                    savePlaylist();

                    // isPlaying can only be true when audioService is non-null, so no null check
                    // is needed before this call.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();

                    if (audioService != null && isPlaylistPlaying()
                        && audioService.getPlaybackState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the service playing the same playlist we're loading?
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist retrievedPlaylist = Audio171384_PlaylistManager.getCurrentPlaylist();

                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;

                    // Preserve our repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brarovex.scaryvoice.horrorsounds.Audio171384.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant, because valueOf
                // throws for anything else. Only ERROR_EXPANDING affects the screen.
                String statusString = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

    /**
     * Updates the controls from service broadcasts, but only while the service holds this
     * playlist. Broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.brarovex.scaryvoice.horrorsounds.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.STATE");
                    intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.extra.PLAYER_TYPE", 0);

                    // Set various actions according to the current state
                    AudioService.State newState = AudioService.State.valueOf(state);

                    // Preparing shows the new title, the pause button and a zeroed bar. Stopped
                    // resets the bar and blanks the title unless it reads no_track. Playing sets
                    // up the bar again, which restarts the updater. Paused shows play and blinks
                    // the time.
                    switch (newState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Each state change redraws the list so that the row indicators follow the
                    // player.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brarovex.scaryvoice.horrorsounds.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.brarovex.scaryvoice.horrorsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. Non-empty text is blanked while the service is
                    // stopped and the title is not no_track. For example, a late text broadcast
                    // after stopping leaves the line empty.
                    String nowPlayingText = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.NOW_PLAYING_TEXT");

                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.brarovex.scaryvoice.horrorsounds.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.brarovex.scaryvoice.horrorsounds.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved for
     * recreation.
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
     * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR broadcasts
     * of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, and setAsSound only passes the three handled types.
     */
    private String getSoundTypeName(int soundType) {
        String name;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Requires mounted external storage, a valid row and a non-live item, and for ringtones a
     * device with telephony. Each failure shows a toast naming the sound type. On success,
     * SetRingtoneService is started with the item, the playlist's folder and the type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        boolean isWritable = (Environment.MEDIA_MOUNTED.equals(state));

        if (!isWritable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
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
            case PROGRESS_DIALOG_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When no task exists, the cancel only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section is shown only when its field is non-empty. Otherwise its heading,
                // divider and text are all hidden, so no empty labels appear.
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title shows the track_has_no_title placeholder
                        // instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posting waits for the view to be laid out, so the saved offset
                                // is not clipped by a zero height. The scroll is restored only
                                // when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // A live item gets a remote lookup unless its URL matches lastBadUrl, in which case
            // empty info is shown. An asset item reads its tags from an asset descriptor, and
            // other items use ShoutcastInfoTask. The non-live tasks report to the shared listener
            // below.
            case PROGRESS_DIALOG_TRACK_INFO:
                // Get the track information and show it
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    if (item.source.isLive()) {
                        if (isDifferentFromLastBadUrl(item.url)) {
                            pendingTrackItem = item;

                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio171384TrackLoadCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfoReady(AudioItem info) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(PROGRESS_DIALOG_TRACK_INFO);

                                // A null result falls back to the item's own fields, so the dialog
                                // always has something to show.
                                AudioItem source = (info != null ? info : item);

                                trackInfoTitle = source.title;
                                trackInfoArtist = source.artist;
                                trackInfoAlbum = source.album;
                                trackInfoYear = source.year;
                                trackInfoShoutcast = "";
                                // The description always comes from the playlist item, not from
                                // the lookup result.
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String uri = item.url;
                                // The playlist may still be loading when a restored dialog asks.
                                String assetFolder = playlist != null ? playlist.folder : null;

                                // A non-empty folder is prefixed to the file name. For example,
                                // folder "sounds" and URL "a.mp3" become the asset path
                                // "sounds/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    uri = assetFolder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio171384ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Nothing is pending, for example after a restore without an item, so a
                    // failure task is posted to close the progress state.
                    if (handler != null) {
                        handler.post(new Audio171384TrackInfoFailedTask(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio171384.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledItem = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handledItem = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledItem = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledItem = true;
                }
                break;
            // Saves the list position first, so the rebuilt list can scroll back to it, then
            // starts an expansion from the resources.
            case R.id.refresh:
                // Write the current playlist state.
                savePlaylistState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handledItem = true;
                break;
            // Prefers the service's track title, unless it is empty or no_track, plus a visible
            // URL. With no service track, it describes the local current item. An empty result
            // falls back to listening_to with the app name, so the shared text is never built from
            // nothing.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TextFormatUtils.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handledItem = true;
                break;
        }

        // If we didn't handle this item, delegate handling to the superclass.
        if (!handledItem) {
            handledItem = super.onOptionsItemSelected(item);
        }

        return handledItem;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Replaced in onStart with the player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused for every later message.
     */
    private Toast toast = null;

    /**
     * Each flag gates its context-menu entry and the matching case in onContextItemSelected.
     * shareMenuVisible decides whether the options-menu share action is kept.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
}
