/*
 * IntentService that turns an AudioCacheMap into the JSON array AudioCacheLoader reads back, with
 * one object per item holding uri, filePath, state name, progress and isCached. Requests run one
 * at a time on the service's worker thread. Each request ends in exactly one broadcast, SAVED or
 * ERROR, that carries the requested file name.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap of extra.AUDIO_CACHE as JSON to the file extra.FILENAME in the app's
 * files directory, then broadcasts SAVED, or ERROR with the reason.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME");
        // cache is used below without a null check, so the intent must carry AUDIO_CACHE.
        AudioCacheMap cache = intent.getParcelableExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUDIO_CACHE");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME", fileName);
        try {
            JSONArray array = new JSONArray();
            for (CacheItem item : cache.getItems()) {
                JSONObject object = new JSONObject();
                object.put("uri", item.uri);
                object.put("filePath", item.filePath);
                // The state is stored by name, and the loader turns it back with
                // CacheState.valueOf. Renaming a constant makes older files fail to load.
                object.put("state", item.state.name());
                object.put("progress", item.progress);
                object.put("isCached", item.isCached);
                array.put(object);
            }
            // MODE_PRIVATE replaces any earlier file of that name, so each save writes the whole
            // cache rather than appending.
            OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                // UTF-8 bytes match the loader's decoding.
                out.write(array.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            result.setAction("com.brarovex.scaryvoice.horrorsounds.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException | JSONException e) {
            result.setAction("com.brarovex.scaryvoice.horrorsounds.AudioCacheSaver.broadcast.ERROR");
            // The message is the exception's toString: its class name and, when present, its
            // message.
            result.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.ERROR_MESSAGE", e.toString());
        }
        sendBroadcast(result);
    }
}
