/*
 * Starts the real AudioCacheService with intents, has it download from an HTTP server on the
 * loopback port, and checks the broadcasts it sends back, its files and its per-URI state. setUp
 * builds everything fresh for each test: Host state, the server, and a receiver that turns each
 * broadcast into a short text in events. send and Host.waitFor then drive and idle the service
 * until the expected text appears. Each test reads the service's state through Host.service, which
 * returns the same instance that handled the intents.
 */
package com.brarovex.scaryvoice.horrorsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService driven by its intents, downloading from a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of every action, broadcast and extra name the service uses.
     */
    private static final String P = "com.brarovex.scaryvoice.horrorsounds.";
    /**
     * The body served for every path, so a downloaded file can be compared byte for byte.
     */
    private static final byte[] SOUND = {1, 2, 3, 4, 5};

    /**
     * One entry per broadcast: the action's last part, a space, then the extra. A DELETED
     * broadcast for URI u becomes "DELETED u".
     */
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Must run first: it clears Host's service controllers, so each test gets new service
        // instances.
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; url() reads the actual port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in ".html" get the same bytes under an HTML content type, so only the
            // header tells the service it has not received audio.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
            exchange.sendResponseHeaders(200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent matches a filter only if the filter has every category the intent carries, so
        // broadcasts that carry CATEGORY_DEFAULT also get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Picks the first extra present: FILENAME for save and load broadcasts, then
                // FROM_URI for per-URI ones, then FILE.
                String extra = intent.hasExtra(P + "extra.FILENAME") ? intent.getStringExtra(P + "extra.FILENAME")
                        : intent.hasExtra(P + "extra.FROM_URI") ? intent.getStringExtra(P + "extra.FROM_URI")
                        : intent.getStringExtra(P + "extra.FILE");
                events.add(intent.getAction().replace(P + "AudioCache.broadcast.", "") + " " + extra);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Sends an AudioCache action with FROM_URI and waits for the broadcast expected. */
    private void send(String action, String uri, String expected) {
        // An explicit intent, with an action, no data and the service class, which Host.idle hands
        // to the real service.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        // On a timeout the failure message shows every broadcast received so far.
        assertTrue(events.toString(), Host.waitFor(() -> events.contains(expected)));
    }

    @Test
    public void downloadKeepsFileUntilDeleted() throws Exception {
        String uri = url("sounds/scream.wav");
        send("DOWNLOAD", uri, "DOWNLOADED " + uri);
        AudioCacheService service = Host.service(AudioCacheService.class);
        File file = new File(service.getFilePath(uri));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(uri));
        assertTrue(service.isInCache(uri));

        // A second download of a URI that is already cached reports ALREADY_IN_CACHE rather than
        // DOWNLOADED.
        send("DOWNLOAD", uri, "ALREADY_IN_CACHE " + uri);
        send("DELETE", uri, "DELETED " + uri);
        assertFalse(file.exists());
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void htmlAnswerIsAnError() {
        String uri = url("page.html");
        // The HTML answer must end in ERROR, leave the item in ERROR state and leave no file
        // behind.
        send("DOWNLOAD", uri, "ERROR " + uri);
        AudioCacheService service = Host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.ERROR, service.getState(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsIntoNewService() {
        // Sets the cache state directly, without downloading: one full item and one that is only
        // queued.
        AudioCacheService service = Host.service(AudioCacheService.class);
        service.setFilePath("a", "/x/a.wav");
        service.setDownloaded("a", true);
        service.setProgressAndState("a", 40, CacheItem.CacheState.PAUSED);
        service.setState("b", CacheItem.CacheState.QUEUED);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "test_cache.dat"));
        assertTrue(Host.waitFor(() -> events.contains("SAVED test_cache.dat")));

        // Built apart from Host, so it is a second instance that shares nothing in memory with the
        // one that saved. Whatever matches must have come through the saved file.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.loadCache("test_cache.dat");
        assertTrue(Host.waitFor(() -> events.contains("LOADED test_cache.dat")));
        for (String uri : new String[] {"a", "b"}) {
            // Compares every field through describe, so a field lost in saving or loading shows up
            // as a text difference.
            assertEquals(describe(service.getItem(uri)), describe(fresh.getItem(uri)));
        }
        assertEquals("a /x/a.wav PAUSED 40 true", describe(fresh.getItem("a")));
    }

    /**
     * Joins uri, filePath, state, progress and isCached with spaces, e.g. "a /x/a.wav PAUSED 40
     * true".
     */
    private static String describe(CacheItem item) {
        return item.uri + " " + item.filePath + " " + item.state + " " + item.progress + " " + item.isCached;
    }
}
