/*
 * Keeps one screen's tracks in list order, plus an optional random play order and a current index,
 * and steps through them with previous and next according to the shuffle and repeat modes.
 * PlaylistExpander collects items from parallel resource string-arrays, optionally replacing
 * "playlist" entries with the tracks of their .m3u or .pls files, and build turns those items into
 * a Playlist. PlaylistFile saves a Playlist as JSON in app-private storage and reads it back: load
 * first, then readPlaylist. Items are added only during build and readPlaylist, before any
 * navigation, so indexes and the shuffled order stay valid for the playlist's lifetime.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * A screen's list of tracks with a play order (list order, or a shuffled order in SHUFFLE mode)
 * and a current index (-1 = none). It travels through the playlist managers' static slot and is
 * stored as JSON by {@link PlaylistFile}.
 */
public class Playlist {

    /** Stored by name in preferences and JSON. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Stored by name in preferences and JSON. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionType { AUTOMATIC }

    /** MANUAL: a user's step; AUTOMATIC: the step at the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The key, e.g. "Audio171408/playlist_644751_633959_171408". */
    public String id;
    /** Key part after the first '/'. */
    public String name;
    /** Key part before the first '/': the screen's asset folder. */
    public String folder;
    /**
     * Copied from the expander by build and saved by PlaylistFile; null values are left out of the
     * JSON and read back as null.
     */
    public String description, artist, imageUrl, album;
    /**
     * Not written by save, so a playlist read back from a file always starts as Stopped.
     */
    public AudioService.State playbackState = AudioService.State.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Every index in this class, including currentIndex and the entries of shuffleOrder, is a
     * position in this list.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Shuffled play order; null until shuffle() is first needed. */
    private int[] shuffleOrder;
    private int currentIndex = -1;

    /**
     * Instances come only from PlaylistExpander.build and PlaylistFile.readPlaylist.
     */
    private Playlist() {
    }

    public int size() {
        return items.size();
    }

    /** @return the item, or null for an invalid index */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        // Always false when nothing is current, since -1 is never a valid index.
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index is ignored. */
    public void setCurrentIndex(int index) {
        // Once set, the index can move between tracks but cannot be cleared back to -1 through
        // this method.
        if (isValidIndex(index)) currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        // Searches in list order, not play order, and returns the first match or -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing; otherwise the first exact, case-sensitive match wins.
            if (url != null && url.equals(items.get(i).url)) return i;
        }
        return -1;
    }

    /** Moves the current index one step back in the play order, wrapping; returns it. */
    public int previous() {
        int[] order = playOrder();
        // An empty playlist returns -1 and leaves the current index unchanged.
        if (order.length == 0) return -1;
        int position = positionOf(order, currentIndex);
        // With no current track the position is -1, so the step wraps to the last track in play
        // order. Example in SHUFFLE with order [2, 0, 1] and current 0: the position is 1, so the
        // new current is 2; from 2 (position 0) it wraps to 1.
        currentIndex = order[position <= 0 ? order.length - 1 : position - 1];
        return currentIndex;
    }

    /**
     * Moves the current index one step forward in the play order. MANUAL wraps; AUTOMATIC stays on
     * the track with ONE_TRACK, wraps with ALL_TRACKS and returns -1 at the end with OFF (the
     * index is then unchanged).
     */
    public int next(AdvanceMode mode) {
        // Repeating one track returns the current index unchanged, even when it is -1 or the
        // playlist is empty.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) return currentIndex;
        int[] order = playOrder();
        if (order.length == 0) return -1;
        // positionOf gives -1 when nothing is current, so the step lands on position 0, the first
        // track in play order.
        int position = positionOf(order, currentIndex) + 1;
        if (position >= order.length) {
            // Example, SEQUENTIAL with three tracks and current 2: position 3 is past the end, so
            // AUTOMATIC with OFF returns -1 and keeps 2, while MANUAL, or AUTOMATIC with
            // ALL_TRACKS, wraps to 0.
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) return -1;
            position = 0;
        }
        currentIndex = order[position];
        return currentIndex;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        // Uses Collections.shuffle's default random source. The current index is kept, so the next
        // step moves from the current track's place in the new order.
        Collections.shuffle(order);
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) shuffleOrder[i] = order.get(i);
    }

    /** True for the same object, or the same items in the same play order. */
    public boolean hasSameTracks(Playlist p) {
        // Compares in each playlist's play order, so equal items under different shuffle orders
        // count as different; in SHUFFLE mode this may create either playlist's shuffled order as
        // a side effect.
        if (p == this) return true;
        if (p == null || p.size() != size()) return false;
        int[] order = playOrder();
        int[] otherOrder = p.playOrder();
        for (int i = 0; i < order.length; i++) {
            if (!items.get(order[i]).isSameAs(p.items.get(otherOrder[i]))) return false;
        }
        return true;
    }

    /** True when p has the same id. */
    public boolean isSameAs(Playlist p) {
        // A null id never matches, not even this same object.
        return p != null && id != null && id.equals(p.id);
    }

    /** True for this very object. */
    public boolean equalsPlaylist(Object o) {
        return o == this;
    }

    public static boolean isLoggingEnabled() {
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    /** True when the arrays hold a "playlist" entry with a file, which the manager expands. */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        // Looks only as far as the shorter of the two arrays; both ids must name string-array
        // resources, or getStringArray throws.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayId);
        String[] files = resources.getStringArray(trackFilesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("playlist".equals(types[i]) && files[i] != null && files[i].length() > 0) return true;
        }
        return false;
    }

    /** The shuffled order in SHUFFLE mode (made on first use), else list order. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null) shuffle();
            return shuffleOrder;
        }
        // SEQUENTIAL builds a fresh identity array on every call, while SHUFFLE returns the stored
        // array itself, so changing the returned array would change the stored order.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) return i;
        }
        // Callers treat -1 as the place just before the first position, which both previous and
        // next rely on.
        return -1;
    }

    private static String readText(InputStream in) throws IOException {
        try {
            // Decodes UTF-8 and rebuilds the text with a '\n' after every line, so CRLF files
            // split the same way as LF files later on.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) text.append(line).append('\n');
            return text.toString();
        } finally {
            // Closes the stream on every path, so callers hand ownership of it to this method.
            in.close();
        }
    }

    /**
     * Builds a Playlist: from the resource arrays at once (withResources), or on the manager's
     * worker thread with every "playlist" entry replaced by the entries of its .m3u/.pls (expand).
     */
    public static class PlaylistExpander {
        /**
         * Settings that build copies onto the Playlist; key, when set, overrides id for both the
         * playlist id and its folder.
         */
        public String key;
        public ExpansionType expansionType;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String description, artist, imageUrl, album;

        /**
         * Lifecycle of expand: PENDING before it starts, RUNNING while it loops, and DONE when it
         * returns, even after a cancel.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        private String id;
        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile because these flags are read and written from threads other than the one
         * running expand.
         */
        private volatile int state = PENDING;
        private volatile boolean cancelled;

        /** For the screens, which set key; expand reads assets through AndromoApplication.appContext. */
        public PlaylistExpander(Context context) {
        }

        /**
         * Supplies id and name directly; build still prefers key over id when key is set, and uses
         * this name unchanged.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one item per entry of the four parallel string-arrays; no expansion. */
        public PlaylistExpander withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            // Entry i of each array describes one item. files sets the count, so the other three
            // arrays must be at least as long. Entries typed "playlist" become single PLAYLIST
            // items, and the state stays PENDING.
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(files[i], titles[i], descriptions[i], sourceOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries; each "playlist" entry is replaced by the entries of its playlist file
         * (left out when it cannot be read). Stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Example: types {"asset", "playlist", "stream"}, where the playlist file lists two
            // tracks, yields four items in entry order; if that file cannot be read, the result
            // has two.
            state = RUNNING;
            // The cancel flag is checked before each entry, so a cancel takes effect only after
            // the current entry finishes, including any network read in progress; items already
            // added are kept.
            for (int i = 0; i < files.length && !cancelled; i++) {
                if ("playlist".equals(types[i])) {
                    try {
                        items.addAll(readEntries(files[i], descriptions[i]));
                    } catch (IOException e) {
                        Log.w("Playlist", "Cannot read playlist " + files[i], e);
                    }
                } else {
                    items.add(newItem(files[i], titles[i], descriptions[i], sourceOf(types[i])));
                }
            }
            state = DONE;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // Prefers key over id. Example: key "Audio171408/playlist_644751_633959_171408" gives
            // folder "Audio171408" and name "playlist_644751_633959_171408"; with no '/', indexOf
            // returns -1 and the name is the whole id.
            playlist.id = key != null ? key : id;
            playlist.folder = folder();
            playlist.name = name != null ? name : playlist.id.substring(playlist.id.indexOf('/') + 1);
            // Null modes leave the Playlist defaults SEQUENTIAL and OFF in place.
            if (shuffleMode != null) playlist.shuffleMode = shuffleMode;
            if (repeatMode != null) playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.artist = artist;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            // Copies the item references into the playlist's own list, so later changes to the
            // expander do not reach it; the current index starts at -1.
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops a running expand between entries; may be called from another thread. */
        public void cancel() {
            cancelled = true;
        }

        private String folder() {
            String path = key != null ? key : id;
            int slash = path != null ? path.indexOf('/') : -1;
            // With no '/' or no id at all the folder is "", and asset playlist files are then
            // opened from the assets root.
            return slash >= 0 ? path.substring(0, slash) : "";
        }

        /** Reads an .m3u or .pls (an asset relative to the folder, or an http(s) URL). */
        private List<AudioItem> readEntries(String file, String description) throws IOException {
            String text;
            // An http(s) entry is fetched over the network with default connection settings;
            // anything else is read from assets under this playlist's folder, such as
            // "Audio171408/list.m3u".
            if (isHttp(file)) {
                HttpURLConnection connection = (HttpURLConnection)new URL(file).openConnection();
                try {
                    text = readText(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            } else {
                String folder = folder();
                text = readText(AndromoApplication.appContext.getAssets().open(folder.length() > 0 ? folder + "/" + file : file));
            }
            List<AudioItem> entries = new ArrayList<AudioItem>();
            String[] lines = text.split("\n");
            // The format is chosen by content, not by extension: text whose first non-blank
            // characters are "[playlist]", in any case, is read as .pls, and everything else as
            // .m3u.
            if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
                // .pls: FileN=url, TitleN=title
                TreeMap<Integer, String[]> numbered = new TreeMap<Integer, String[]>();
                for (String line : lines) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    String field = equals > 0 ? line.substring(0, equals).toLowerCase(Locale.US) : "";
                    // Field names are compared in lower case, so "File1" and "FILE1" both match.
                    // Lines with no '=' or starting with it get an empty field and are skipped, as
                    // are other keys such as NumberOfEntries.
                    int slot = field.startsWith("file") ? 0 : field.startsWith("title") ? 1 : -1;
                    if (slot < 0) continue;
                    try {
                        int n = Integer.parseInt(field.substring(slot == 0 ? 4 : 5));
                        if (!numbered.containsKey(n)) numbered.put(n, new String[2]);
                        // A repeated N overwrites the earlier value in the same slot.
                        numbered.get(n)[slot] = line.substring(equals + 1).trim();
                    } catch (NumberFormatException e) {
                        // not a numbered entry
                    }
                }
                for (String[] entry : numbered.values()) {
                    // A title with no matching FileN line is dropped; a file with no title gets a
                    // null title.
                    if (entry[0] != null) entries.add(newEntry(entry[0], entry[1], description));
                }
            } else {
                // .m3u: #EXTINF:length,Title before each entry
                String title = null;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:123,Night Scream" sets the title "Night Scream"; a tag
                        // with no comma clears the title.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Other '#' lines and blank lines are skipped; the pending title goes to
                        // the next entry line only and is then cleared.
                        entries.add(newEntry(line, title, description));
                        title = null;
                    }
                }
            }
            return entries;
        }

        private static AudioItem newEntry(String url, String title, String description) {
            AudioItem.Source source = AudioItem.Source.ASSET;
            if (isHttp(url)) {
                String path = Uri.parse(url).getPath();
                path = path != null ? path.toLowerCase(Locale.US) : "";
                source = path.endsWith(".mp3") || path.endsWith(".ogg") || path.endsWith(".wav") || path.endsWith(".m4a")
                        ? AudioItem.Source.FILE : AudioItem.Source.STREAM;
            }
            return newItem(url, title, description, source);
        }

        private static AudioItem newItem(String url, String title, String description, AudioItem.Source source) {
            AudioItem item = new AudioItem();
            item.url = url;
            item.title = title;
            item.description = description;
            item.source = source;
            return item;
        }

        private static AudioItem.Source sourceOf(String type) {
            // Types are matched exactly and case-sensitively; null or any other value means ASSET.
            if ("file".equals(type)) return AudioItem.Source.FILE;
            if ("stream".equals(type)) return AudioItem.Source.STREAM;
            if ("playlist".equals(type)) return AudioItem.Source.PLAYLIST;
            return AudioItem.Source.ASSET;
        }

        private static boolean isHttp(String url) {
            String lower = url.toLowerCase(Locale.US);
            return lower.startsWith("http://") || lower.startsWith("https://");
        }
    }

    /** Loads or saves a Playlist as JSON in the app's files dir. */
    public static class PlaylistFile {
        /**
         * This class never sets CANCELLED itself; callers do so by writing state.
         */
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Written from the main thread to cancel. */
        public volatile LoadState state = LoadState.IDLE;
        /** Modification time (ms) of the loaded file. */
        public long lastModified;

        private Playlist playlist;
        /**
         * The raw JSON from the last load; readPlaylist parses it, so readPlaylist must follow a
         * successful load.
         */
        private String text;

        /** A reader: load, then readPlaylist. */
        public PlaylistFile() {
        }

        /** A writer of the given playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file's text; FileNotFoundException when it is missing. */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            try {
                InputStream in = context.openFileInput(fileName);
                // Taken right after opening, from the same file in the app's private files dir.
                lastModified = context.getFileStreamPath(fileName).lastModified();
                text = readText(in);
                // A CANCELLED written by another thread during the read is kept rather than
                // replaced by LOADED or FAILED; the text is still stored.
                if (state != LoadState.CANCELLED) state = LoadState.LOADED;
            } catch (IOException e) {
                if (state != LoadState.CANCELLED) state = LoadState.FAILED;
                // Rethrown after FAILED is recorded, so callers see the original cause.
                throw e;
            }
        }

        /** Parses the loaded JSON. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Required keys are shuffleMode, repeatMode, items, currentIndex and each item's
                // source. A missing one raises JSONException and an unknown enum name raises
                // IllegalArgumentException, and both become IOException; the other strings may be
                // absent.
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist();
                result.id = string(json, "id");
                result.name = string(json, "name");
                result.folder = string(json, "folder");
                result.description = string(json, "description");
                result.artist = string(json, "artist");
                result.imageUrl = string(json, "imageUrl");
                result.album = string(json, "album");
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = string(o, "title");
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    item.description = string(o, "description");
                    item.url = string(o, "url");
                    item.source = AudioItem.Source.valueOf(o.getString("source"));
                    result.items.add(item);
                }
                // Set after the items are added so the index can be checked against the size; an
                // out-of-range value, including -1, leaves no current track.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist as JSON. */
        public void save(Context context, String fileName) throws IOException {
            // Requires the playlist passed to the constructor; the modes and each item's source
            // are written by name.
            state = LoadState.SAVING;
            try {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value removes the key, so null fields are simply
                // absent, and string() reads them back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("artist", playlist.artist);
                json.put("imageUrl", playlist.imageUrl);
                json.put("album", playlist.album);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("description", item.description);
                    o.put("url", item.url);
                    o.put("source", item.source.name());
                    array.put(o);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any earlier contents of the file in the app's files dir.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // SAVED is set only after the stream closes without error.
                state = LoadState.SAVED;
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                // IOExceptions pass through unchanged; JSONExceptions are wrapped in one.
                throw e instanceof IOException ? (IOException)e : new IOException("Cannot write playlist", e);
            }
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** The value of key, or null when missing or null. */
        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for an absent key and for JSON null, so either case gives null
            // rather than the text "null".
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
