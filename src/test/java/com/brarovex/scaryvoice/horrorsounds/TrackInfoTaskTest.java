/*
 * Tests RemoteTrackInfoTask against a local HTTP server that serves a status page, and
 * AssetTrackInfoTask against asset descriptors whose tags come from the retriever shadow. setUp
 * starts the server on a free port, and it answers on /7.html with whatever status and page the
 * test last set, so each case sets both before fetching. The stream URL ends in /live, yet the
 * successful case gets the page, so the task requests /7.html on the stream's host and port. fetch
 * runs the task and returns what its listener got, in arrival order.
 */
package com.brarovex.scaryvoice.horrorsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The live status task against a local status page, and the asset tags task. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads these fields while the test thread sets
     * them.
     */
    private volatile int status;
    private volatile String page;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The body is encoded as ISO-8859-1 and sent with its exact length.
            byte[] body = page.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the task on url and returns what its listener got: TrackInfo2 objects and "url code" errors. */
    private List<Object> fetch(String url) {
        results.clear();
        new RemoteTrackInfoTask(new RemoteTrackInfoTask.CallbackListener() {
            @Override
            public void onTrackLoaded(TrackInfo2 info) {
                results.add(info);
            }

            @Override
            public void onLoadError(String url, int errorCode) {
                results.add(url + " " + errorCode);
            }
        }).execute(url);
        // Waits for a TrackInfo2 rather than for any result, since a failure reports its error
        // code first and an empty TrackInfo2 after it.
        Host.waitFor(() -> results.stream().anyMatch(r -> r instanceof TrackInfo2));
        return results;
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void statusPageGivesStreamStatus() {
        status = 200;
        // The comma-separated fields map in order to current listeners, online, peak, max and
        // unique listeners, bitrate and song title; commas after the sixth field stay in the
        // title, as "Night Song, live" shows.
        page = "<html><body>3,1,7,100,5,128,Night Song, live</body></html>";
        TrackInfo2 info = (TrackInfo2) fetch(stream()).get(0);
        assertEquals("3 1 7 100 5 128 Night Song, live", info.currentListeners + " " + info.online + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getSongTitle());
    }

    @Test
    public void failuresReportCodeThenEmptyInfo() throws Exception {
        status = 404;
        page = "not here";
        // A 404 reports -1, a page without the status fields reports -3, and each failure is
        // followed by TrackInfo2.empty().
        assertEquals(List.of(stream() + " -1", TrackInfo2.empty()), fetch(stream()));
        status = 200;
        page = "<html><body>no,status</body></html>";
        assertEquals(List.of(stream() + " -3", TrackInfo2.empty()), fetch(stream()));
        // A page without the html wrapper and with a non-number field also reports -3.
        page = "1,1,x,4,5,6,title";
        assertEquals(stream() + " -3", fetch(stream()).get(0));
        int closedPort;
        // Opening and closing a ServerSocket gives a port that was free and now has no listener,
        // so the connection fails and -2 is reported.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/live";
        assertEquals(List.of(unreachable + " -2", TrackInfo2.empty()), fetch(unreachable));
    }

    /** Opens an asset; with tags, the retriever shadow reports title Scream, artist Ghost and year 1999 for it. */
    private AssetFileDescriptor asset(String name, boolean tagged) throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio171384/" + name);
        if (tagged) {
            // Tags are keyed by descriptor, start offset and length, so they apply only when the
            // task reads exactly this asset's range.
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Scream");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ghost");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        return afd;
    }

    @Test
    public void assetTagsReachListenerAndCallback() throws Exception {
        // The same task accepts either a TrackInfoTask.Listener, which gets an AudioItem, or a
        // TrackInfoCallback, which gets a TrackInfo. AsyncTask.execute runs the three tasks one
        // after another, so results arrive in start order, and the untagged asset yields null.
        TrackInfoTask.Listener listener = info -> results.add(info);
        TrackInfoCallback callback = info -> results.add(info);
        new AssetTrackInfoTask(listener).execute(asset("scream.wav", true));
        new AssetTrackInfoTask(callback).execute(asset("scream.wav", true));
        new AssetTrackInfoTask(callback).execute(asset("evil_laugh.wav", false));
        Host.waitFor(() -> results.size() == 3);
        AudioItem item = (AudioItem) results.get(0);
        // Album is never tagged, so it comes through as null.
        assertEquals("Scream Ghost null 1999", item.title + " " + item.artist + " " + item.album + " " + item.year);
        TrackInfo info = (TrackInfo) results.get(1);
        assertEquals("Ghost null 1999", info.artist + " " + info.album + " " + info.year);
        assertNull(results.get(2));
    }
}
