/*
 * Fetches a SHOUTcast stream's status page off the main thread and hands the parsed TrackInfo2 to
 * a CallbackListener on the main thread. doInBackground builds the page URL from the stream URL,
 * downloads the body and passes it to parse. Every failure path returns null and records its kind
 * in errorCode. onPostExecute reads the url and errorCode that doInBackground stored to report the
 * error, then sends the shared empty TrackInfo2.
 */
package com.brarovex.scaryvoice.horrorsounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live SHOUTcast stream from its status page (scheme://host:port/7.html).
 * The page body holds CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo2> {

    /**
     * Receives the outcome. After an error, onLoadError is followed by
     * onTrackLoaded(TrackInfo2.empty()). A cancelled task calls neither.
     */
    public interface CallbackListener {
        void onTrackLoaded(TrackInfo2 info);

        /**
         * @param url the requested stream URL
         * @param errorCode -1 the status page answered with a status other than 200, -2 an I/O
         *                  failure or timeout, -3 the page could not be parsed
         */
        void onLoadError(String url, int errorCode);
    }

    private static final int TIMEOUT_MS = 15000;

    private final CallbackListener listener;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask orders those two
     * steps, so no further synchronisation is used.
     */
    private String url;
    private int errorCode;

    public RemoteTrackInfoTask(CallbackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode makes the connection; a connect failure or timeout throws
            // IOException and ends up as -2.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The whole body is collected before parsing because parse works on the complete text.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // ISO-8859-1 maps every byte to one char, so decoding succeeds on any byte sequence.
            TrackInfo2 info = parse(body.toString("ISO-8859-1"));
            // A 200 page that fails to parse is reported as -3 rather than -2.
            if (info == null) {
                errorCode = -3;
            }
            return info;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses the status page; null when it has fewer than 7 fields or the first six are not
     * integers. The song title is the rest of the text, commas included.
     */
    private static TrackInfo2 parse(String page) {
        // Text between < and > is removed first, so a body wrapped in HTML tags leaves only the
        // comma list. The limit of 7 keeps commas inside the title: "5,1,9,100,7,128,A, B" gives
        // the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field, STREAMSTATUS, is stored as online.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // Null arrives only from a path that set errorCode; on success errorCode stays 0 and is
        // not used.
        if (info != null) {
            listener.onTrackLoaded(info);
        } else {
            listener.onLoadError(url, errorCode);
            listener.onTrackLoaded(TrackInfo2.empty());
        }
    }
}
