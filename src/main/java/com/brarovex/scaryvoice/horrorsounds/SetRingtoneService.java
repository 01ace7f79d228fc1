/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, an optional
 * asset folder and the ringtone type from the extras, picks the public folder from the type, and
 * copies the sound there under the last path segment of the item's url. It then replaces any
 * MediaStore row for that path with a new row flagged for the type and makes that row the default
 * for the type. Every intent ends in exactly one broadcast with CATEGORY_DEFAULT: RINGTONE_SET on
 * success, or ERROR with e.toString() in the ERROR_MESSAGE extra.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes an AudioItem the default ringtone, notification sound or alarm sound: copies its sound
 * (the asset, or a download of its url) to the public Ringtones, Notifications or Alarms folder,
 * enters the copy in MediaStore and sets it with RingtoneManager. Broadcasts RINGTONE_SET, or
 * ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.AUDIO_FOLDER");
        // A missing extra means TYPE_RINGTONE; any type other than TYPE_NOTIFICATION or TYPE_ALARM
        // is written to the Ringtones folder.
        int type = intent.getIntExtra("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        HttpURLConnection connection = null;
        try {
            String directory;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; if the folder cannot be made, opening the output
            // file throws and ERROR is broadcast.
            dir.mkdirs();
            // The url "sounds/scream.mp3" gives "scream.mp3"; an existing file of that name is
            // truncated and overwritten by the copy.
            File target = new File(dir, Uri.parse(item.url).getLastPathSegment());

            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                // Any status other than 200 becomes an IOException, so the ERROR broadcast carries
                // the status and the url.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP status " + status + " for " + item.url);
                }
                in = connection.getInputStream();
            }
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed in the finally block even when the copy fails.
                out.close();
                in.close();
            }

            String path = target.getAbsolutePath();
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Any existing row for the same DATA path is deleted first, so copying the same file
            // again leaves one entry instead of two.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            // The extension is the text after the last dot, lower-cased: "Scream.MP3" gives "mp3".
            // A name with no dot uses the whole name, and an unknown extension leaves MIME_TYPE
            // null.
            String extension = target.getName().substring(target.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            // Each flag is set by an exact type match, so at most one of the three is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri newUri = getContentResolver().insert(contentUri, values);
            // A null insert result becomes an IOException, so it is reported through ERROR and
            // null never reaches RingtoneManager.
            if (newUri == null) {
                throw new IOException("MediaStore did not take " + path);
            }
            // Writes the system default for the type; a SecurityException thrown here is a
            // RuntimeException and also ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
            result.setAction("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result.setAction("com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.ERROR");
            result.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.ERROR_MESSAGE", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Sent after the connection is closed, once per handled intent.
        sendBroadcast(result);
    }
}
