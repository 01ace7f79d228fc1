/*
 * Stands in for the Android host under Robolectric so real services can run in tests. start resets
 * the per-class service controllers, installs MediaProvider under the media store authority, makes
 * every media source play for 400 ms, and binds each bound service to its real binder. idle then
 * repeatedly drains the main looper, delivers started intents to those same controllers and drains
 * background loopers, until a round finds nothing to do. waitFor wraps idle in a polling loop with
 * a time limit, for work done on real threads. start must run before service, idle or mediaRows in
 * each test.
 */
package com.brarovex.scaryvoice.horrorsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric, shared by the start and the tests: Robolectric starts no service on
 * startService and binds none on bindService, so this hands every started intent to the real service, gives
 * bindService the real service's binder, and idles the loopers. No app class is faked.
 */
public final class Host {
    /** The services the app binds to. */
    private static final Class<?>[] BOUND_SERVICES = { AudioService.class };

    /**
     * One controller per service class, created on first use. Every intent for that class, and
     * service(), reach the same instance until start clears the map.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static MediaProvider media;
    /**
     * Increases with each delivered intent and is never reset, so start ids stay distinct across
     * tests.
     */
    private static int startId;

    private Host() {
    }

    /** Call before each test or start: lets any data source "play", registers the bound services and the media provider. */
    public static void start() {
        // Cleared before binding, so the binder given to bindService belongs to a freshly created
        // instance.
        services.clear();
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // MediaInfo(400, 0): every data source reports a 400 ms duration and prepares with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(400, 0));
        Application app = RuntimeEnvironment.getApplication();

        for (Class<?> cls : BOUND_SERVICES) {
            Intent intent = new Intent(app, cls);
            // The binder comes from the same controller instance that later receives started
            // intents, so bound and started use share one service.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                    controller(cls).get().onBind(intent));
        }
    }

    /** The rows inserted into the media provider. */
    public static List<ContentValues> mediaRows() {
        return media.rows;
    }

    /** The real instance that receives the intents for this service class. */
    @SuppressWarnings("unchecked")
    public static <T> T service(Class<T> cls) {
        return (T) controller(cls).get();
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(Class<?> cls) {
        // computeIfAbsent builds and creates the service once per class; later calls reuse it.
        return services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<? extends Service>) c).create());
    }

    /** Delivers started services and idles the main and background loopers until nothing is pending. */
    public static void idle() {
        Application app = RuntimeEnvironment.getApplication();

        // Gives up after 100 busy rounds, so work that keeps scheduling more work cannot loop
        // forever.
        for (int round = 0; round < 100; round++) {
            boolean busy = false;
            // The main looper runs first because its handlers may start services that this round
            // then delivers.
            shadowOf(Looper.getMainLooper()).idle();

            // Every pending started intent counts as work and goes to onStartCommand with flags 0
            // and the next start id.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                controller(forName(intent)).withIntent(intent).startCommand(0, ++startId);
            }

            // Background loopers, such as a worker thread's, run their queued messages here; any
            // that was not idle counts as work.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }

            // The main looper's idle does not set busy. A round in which no intent was delivered
            // and no background looper ran ends the loop.
            if (!busy) {
                return;
            }
        }
    }

    /** Idles and polls until the condition holds, for up to 5 s; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition) {
        // A wall-clock limit of 5000 ms, because some work runs on real threads that idling alone
        // does not finish.
        long end = System.currentTimeMillis() + 5000;

        while (true) {
            idle();

            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                // The condition is read again, so success that arrives right at the deadline still
                // counts.
                return condition.getAsBoolean();
            }
            try {
                // The 10 ms pause gives real threads time to make progress between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns the current result instead of waiting
                // further.
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
    }

    /**
     * Stand-in for the system's media provider, which Robolectric lacks: keeps inserted rows; a row's type is its
     * MIME_TYPE.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows in insertion order; a row's id is its index plus 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new row count: the third insert returns the URI with "/3" appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Reverses the id mapping to find the row and answers with its stored MIME type.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Finds the service class named by an explicit intent's component; an unknown class fails the
     * test with an AssertionError.
     */
    private static Class<?> forName(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
