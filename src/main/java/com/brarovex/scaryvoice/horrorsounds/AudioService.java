/*
 * Plays one Playlist's tracks through a single MediaPlayer that the service creates in onCreate
 * and releases in onDestroy. Commands arrive as start intents or as calls on the bound instance.
 * play chooses an index; load resets the player, sets the data source and prepares asynchronously;
 * onPrepared then starts playback. The state field mirrors the player, and every change of it goes
 * out as a STATE_CHANGED broadcast, so receivers can follow it without querying. At the end of a
 * track, onCompletion asks the playlist for the next index and either loads it or stops.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Started and bound service that plays the tracks of one Playlist with a single MediaPlayer. It
 * takes the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, moves on by itself at the end of a track
 * as the playlist's shuffle and repeat modes say, and reports every change as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /** Names are sent in the STATE extra and read back with valueOf. */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Actions, extras and broadcasts all share this prefix; broadcast actions are PREFIX +
     * "broadcast." + name.
     */
    private static final String PREFIX = "com.brarovex.scaryvoice.horrorsounds.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /** Position in ms at which the next track that is loaded starts; reset to 0 once used. */
    public int startIndex;

    /**
     * Read only in setPlaylist.
     */
    private boolean autoplay;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * getPosition, getDuration and seekTo touch the player only in Playing or Paused.
     */
    private State state = State.Stopped;
    /**
     * Set by load and cleared by stop and fail. play compares it with the chosen item to decide
     * between resuming and reloading.
     */
    private AudioItem currentItem;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients reach
        // the public methods.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which equals no constant, so nothing happens.
        String action = (intent != null ? intent.getAction() : null);

        if (ACTION_PLAY.equals(action)) {
            // A missing extra gives -1, which play replaces with the playlist's next index.
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE outside Playing is ignored, so a pause sent while Preparing has no effect.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Previous and next indexes come from the playlist, which applies its shuffle and
                // repeat modes.
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    /** True: a later setPlaylist starts the playlist's current track at once. */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replacing the playlist does not stop the player. The current track plays on, and
     * onCompletion then advances within the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (autoplay && playlist != null) {
            // Starts at the playlist's current index, so the track marked current is the one that
            // plays.
            play(playlist.getCurrentIndex());
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getPlaybackState() {
        return state;
    }

    /** Preparing counts as playing. */
    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** The current item is played from the network rather than from the assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current item's title (its url when it has none), or the no_track text. */
    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }

        // A null or empty title falls back to the url; for example, title "" with url "a.mp3"
        // gives "a.mp3".
        return (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url);
    }

    /** Position in ms, -1 while nothing is prepared. */
    public int getPosition() {
        return (state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1);
    }

    /** Duration in ms, -1 while nothing is prepared. */
    public int getDuration() {
        return (state == State.Playing || state == State.Paused ? player.getDuration() : -1);
    }

    /** Seeks the prepared track; POSITION_CHANGED follows when the seek is done. */
    public void seekTo(int ms) {
        if (state == State.Playing || state == State.Paused) {
            // In other states the seek is dropped and no POSITION_CHANGED follows.
            player.seekTo(ms);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the defaults SEQUENTIAL and OFF are reported.
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only a positive startIndex seeks; for example, 30000 begins 30 s in. The reset to 0
        // keeps the offset from applying to the next track too. This seek also triggers
        // onSeekComplete and so a POSITION_CHANGED broadcast.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }

        mp.start();
        setState(State.Playing);

        // Sent after STATE_CHANGED, carrying the title or, failing that, the url.
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle());
        sendBroadcast(intent);
    }

    /** ONE_TRACK plays the track again (next stays on it); at the end with repeat OFF it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // No playlist, or -1 from next, ends playback through stop.
        int index = (playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1);

        if (index == -1) {
            stop();
        } else {
            load(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        fail("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // This also fires after the start-offset seek in onPrepared, so receivers learn the
        // starting position.
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
        sendBroadcast(intent);
    }

    /**
     * Plays the track at index; an invalid index starts from the first of the play order. The
     * paused current track is resumed.
     */
    private void play(int index) {
        // Without a playlist every play command is ignored.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(index)) {
            // An invalid index, such as -1 from a PLAY intent without TRACK_INDEX, becomes the
            // playlist's next index in MANUAL mode.
            index = playlist.next(Playlist.AdvanceMode.MANUAL);
        }

        AudioItem item = playlist.getItem(index);

        if (item == null) {
            return;
        }

        // Only a paused player holding the same track, by url and source, resumes from its
        // position. Any other case reloads from the start; for example, PLAY for the track that is
        // already Playing restarts it.
        if (state == State.Paused && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        } else {
            load(index);
        }
    }

    /** Opens the item at index and prepares it; onPrepared starts it. */
    private void load(int index) {
        // The index is expected to be valid: play checks it, and onCompletion takes it from the
        // playlist.
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        currentItem = item;
        // reset returns the player to idle, the only state in which setDataSource is accepted.
        player.reset();

        try {
            if (item.isAsset()) {
                // Asset urls are relative to playlist.folder: folder "sounds" and url "a.mp3" open
                // "sounds/a.mp3". A null or empty folder uses the url as is.
                String path = (playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url);
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has returned, because the player
                // keeps its own reference.
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException e) {
            // An open or data-source failure goes through fail, leaving the service Stopped with
            // ERROR sent; prepareAsync is not reached.
            fail(e.toString());
            return;
        }

        // prepareAsync returns at once, and onPrepared or onError follows later. So TRACK_CHANGED
        // and Preparing always go out before the track can start.
        player.prepareAsync();
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        setState(State.Preparing);
    }

    private void stop() {
        player.reset();
        // Clearing the item makes hasTrack false and getTrackTitle return the no_track text.
        currentItem = null;
        setState(State.Stopped);

        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", "");
        sendBroadcast(intent);
    }

    /** Resets to Stopped, then sends ERROR (after STATE_CHANGED, whose Stopped clears the title). */
    private void fail(String message) {
        player.reset();
        currentItem = null;
        setState(State.Stopped);

        Intent intent = newBroadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void setState(State newState) {
        // The field changes before the broadcast, so a receiver that queries the bound service
        // sees the new state.
        state = newState;

        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
