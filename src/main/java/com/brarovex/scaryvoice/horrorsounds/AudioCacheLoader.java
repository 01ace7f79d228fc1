/*
 * IntentService that rebuilds an AudioCacheMap from the JSON array AudioCacheSaver writes to a
 * private app file, and reports the outcome by broadcast. Each request is handled on the service's
 * worker thread. The reply always carries the file name it was asked for, so a receiver can tell
 * which load finished.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file extra.FILENAME that AudioCacheSaver wrote and broadcasts LOADED with the
 * AudioCacheMap in extra.AUDIO_CACHE. A missing file loads an empty map; an unreadable one
 * broadcasts ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is put on the reply before reading, so both the LOADED and the ERROR
        // broadcast carry it.
        result.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME", fileName);
        AudioCacheMap cache = new AudioCacheMap();
        try {
            InputStream in = openFileInput(fileName);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                // read returns -1 only at end of stream, and each chunk of n bytes is appended.
                // For example, a 10000-byte file arrives as 4096, 4096 and 1808 bytes.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // The whole file is decoded as UTF-8, the same charset the saver writes. Malformed
            // JSON throws JSONException, which ends in ERROR.
            JSONArray array = new JSONArray(text.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // getString, getInt and getBoolean throw JSONException for a missing or mistyped
                // key, so one bad object fails the whole load.
                item.uri = object.getString("uri");
                item.filePath = object.getString("filePath");
                // valueOf throws IllegalArgumentException for a name that is not a CacheState
                // constant; the catch below turns that into ERROR.
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.progress = object.getInt("progress");
                item.isCached = object.getBoolean("isCached");
                // putItem keys by uri, so a later object with the same uri replaces an earlier
                // one.
                cache.putItem(item);
            }
        } catch (FileNotFoundException e) {
            // Nothing saved yet: the cache stays empty.
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // No partly read cache is sent: the map is dropped and the reply has no AUDIO_CACHE
            // extra.
            result.setAction("com.brarovex.scaryvoice.horrorsounds.AudioCacheLoader.broadcast.ERROR");
            sendBroadcast(result);
            return;
        }
        result.setAction("com.brarovex.scaryvoice.horrorsounds.AudioCacheLoader.broadcast.LOADED");
        result.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUDIO_CACHE", cache);
        sendBroadcast(result);
    }
}
