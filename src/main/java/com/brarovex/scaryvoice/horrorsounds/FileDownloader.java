/*
 * Runs queued download requests one at a time on the IntentService worker thread, streams each
 * HTTP response into a ".part" file beside the target, and renames that file on success. Cancel
 * requests skip the queue: onStartCommand adds the uri to a shared synchronized set on the main
 * thread, and the worker checks that set after each read. Every outcome goes out as a broadcast
 * whose action is the BROADCAST prefix plus the state name, with FROM_URI attached so receivers
 * can match it to their request.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads extra.FROM_URI to the file extra.TO_PATH, one request at a time, through a ".part"
 * file that is renamed when complete. It broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or
 * ERROR, each with FROM_URI. The CANCEL action stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.brarovex.scaryvoice.horrorsounds.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.brarovex.scaryvoice.horrorsounds.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.brarovex.scaryvoice.horrorsounds.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.brarovex.scaryvoice.horrorsounds.extra.AUTOPLAY";
    /**
     * Used for both the connect and each read, so a stalled server ends in an IOException after
     * about 15 seconds instead of blocking the queue.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Uris whose download was asked to stop.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here at once, not queued behind the download it stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The uri is only recorded here; the worker acts on it at its next read.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.ACCEPT_HEADER");
        boolean overwrite = intent.getBooleanExtra("com.brarovex.scaryvoice.horrorsounds.extra.OVERWRITE", false);
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        List<String> refused = intent.getStringArrayListExtra("com.brarovex.scaryvoice.horrorsounds.extra.UNACCEPTABLE_MIME_TYPES");
        // A cancel that came before this download started does not stop it.
        cancelled.remove(fromUri);

        File target = new File(toPath);
        // An existing target counts as done without any network access unless OVERWRITE is set,
        // and receivers still get DOWNLOADED with the requested autoplay flag.
        if (target.exists() && !overwrite) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }
        // Writing under toPath plus ".part" means a partial file never sits under the target name,
        // which the exists check above would take as complete.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Any status but 200 is an error, 206 and 304 included; redirects the connection
            // follows are resolved first, so the status is that of the final response.
            if (status != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, "HTTP status " + status + " for " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            if (contentType != null && refused != null) {
                // Parameters are dropped before the comparison: "audio/mpeg; charset=UTF-8"
                // becomes "audio/mpeg", which must equal a refused entry exactly, case included.
                String mimeType = contentType.split(";")[0].trim();
                if (refused.contains(mimeType)) {
                    broadcastError(fromUri, "Refused content type " + mimeType + " for " + fromUri);
                    return;
                }
            }
            // DOWNLOADING is sent only after the status and type checks pass, so a failure before
            // this point produces ERROR with no DOWNLOADING.
            broadcastDownloading(fromUri, toPath);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Cancel is checked only between reads, so a read blocked on the network
                    // delays it by up to the read timeout; remove both tests the flag and clears
                    // it in one step.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        // The partial file is removed so a later request starts fresh, and the
                        // target is left as it was.
                        part.delete();
                        broadcastCancelled(fromUri);
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // renameTo reports failure by returning false rather than throwing, so it is checked
            // here.
            if (!part.renameTo(target)) {
                part.delete();
                broadcastError(fromUri, "Could not write " + toPath);
                return;
            }
            broadcastDownloaded(fromUri, toPath, autoplay);
        } catch (IOException e) {
            // Catches a malformed uri, connect and read failures and timeouts, since all of these
            // are IOExceptions; the message sent is the exception's toString.
            part.delete();
            broadcastError(fromUri, e.toString());
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including the early returns and the cancel path.
                connection.disconnect();
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = broadcast("DOWNLOADING", fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = broadcast("DOWNLOADED", fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        sendBroadcast(broadcast("CANCELLED", fromUri));
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = broadcast("ERROR", fromUri);
        intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    /**
     * broadcast("ERROR", uri) yields the action
     * "com.brarovex.scaryvoice.horrorsounds.FileDownloader.broadcast.ERROR". Because
     * CATEGORY_DEFAULT is added and every category on an intent must match its filter, a
     * receiver's IntentFilter has to list that category too.
     */
    private Intent broadcast(String name, String fromUri) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        return intent;
    }
}
