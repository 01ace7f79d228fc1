/*
 * Checks that SetRingtoneService copies an app asset into the public notifications folder, adds it
 * to the media store and makes it the default notification sound, and that a missing asset ends in
 * an error broadcast. setUp registers a receiver for the service's two result actions, and set
 * starts the service with an item, waits until some broadcast arrives and returns its short action
 * name.
 */
package com.brarovex.scaryvoice.horrorsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * P is the prefix of every action and extra name the service uses.
     */
    private static final String P = "com.brarovex.scaryvoice.horrorsounds.";

    private final List<String> events = new ArrayList<>();
    private Context app;

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping the prefix leaves just RINGTONE_SET or ERROR in events.
                events.add(intent.getAction().replace(P + "SetRingtoneService.", ""));
            }
        }, filter);
    }

    private String set(String asset) {
        AudioItem item = new AudioItem();
        item.url = asset;
        item.title = "Scream";
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio171384")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        // The result of waitFor is ignored, so if no event arrives, remove(0) throws.
        Host.waitFor(() -> !events.isEmpty());
        return events.remove(0);
    }

    @Test
    public void assetBecomesNotificationSound() throws Exception {
        assertEquals("RINGTONE_SET", set("scream.wav"));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "scream.wav");
        // Equal sizes show that the whole asset was copied.
        assertEquals(app.getAssets().openFd("Audio171384/scream.wav").getLength(), file.length());
        ContentValues row = Host.mediaRows().get(0);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The default URI ends in id 1, the first row inserted for the file's volume.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        assertEquals("ERROR", set("missing.wav"));
    }
}
