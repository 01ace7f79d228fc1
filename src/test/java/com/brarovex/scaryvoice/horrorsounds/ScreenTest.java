/*
 * Runs each of five sound screens through what a user can do on them, under Robolectric. The
 * parameterized runner builds one instance per screen class, and setUp opens that screen the way
 * the app does: it clicks the screen's title on HomeActivity's dashboard list and builds the
 * screen from the intent that click started. Helpers look up resources by names prefixed with the
 * screen, lay out the recycler so its rows exist, and drive clicks, menus, context menus, dialogs
 * and permission answers, each followed by Host.idle. The tests then check playback through
 * AudioService, shuffle and repeat state across recreation, sharing, setting sounds with and
 * without permissions, track info, and playlist refresh.
 */
package com.brarovex.scaryvoice.horrorsounds;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.*;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** The jobs of each sound screen, the screen opened from HomeActivity as the app does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Each array holds one constructor argument, and the "{0}" name pattern puts the screen class
     * into each test's name, so a failure shows which screen it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio171384.class}, {Audio171408.class}, {Audio171415.class}, {Audio214631.class}, {Audio214639.class}});
    }

    /**
     * screen is fixed per instance, while ctrl and a are replaced by open and after recreate, so
     * helpers always read the current activity through a.
     */
    private final Class<? extends Activity> screen;
    private Application app;
    private ActivityController<? extends Activity> ctrl;
    private Activity a;

    public ScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a duration of 65000 ms with no preparation delay; 65000 ms is
        // 65 s, which plays expects to read as 1:05.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Storage is marked mounted before open, so the screen sees it from its first lifecycle
        // call onward.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        open();
    }

    /**
     * The search loop has no end check, so the screen's title string must be one of the dashboard
     * items.
     */
    private void open() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.dashboard_list);
        int pos = 0;
        while (!list.getItemAtPosition(pos).equals(str("_activity_title"))) {
            pos++;
        }
        list.performItemClick(null, pos, pos);
        // getNextStartedActivity consumes the intent the click recorded, so the screen gets the
        // same extras it would get in the app; setup runs it through create, start, resume and
        // visible.
        ctrl = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
        a = ctrl.get();
        Host.idle();
    }

    /** A resource of the screen (name starting with "_") or of the app. */
    private int id(String name, String type) {
        // A name starting with "_" gets the screen's simple name in front, so "_track_titles" on
        // Audio171384 becomes "Audio171384_track_titles"; other names are used as given.
        // getIdentifier returns 0 when nothing matches, and the later get call then throws.
        return app.getResources().getIdentifier((name.startsWith("_") ? screen.getSimpleName() : "") + name, type, app.getPackageName());
    }

    private String str(String name, Object... args) {
        return app.getString(id(name, "string"), args);
    }

    private String[] arr(String name) {
        return app.getResources().getStringArray(id(name, "array"));
    }

    /**
     * Measures and lays out the recycler at 480 by 4000 pixels before reading a child, since a
     * RecyclerView has no child views until a layout pass. getChildAt returns null past the last
     * laid-out row, and opens relies on that to stop its loop.
     */
    private View row(int i) {
        RecyclerView r = a.findViewById(R.id.recycler);
        r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 480, 4000);
        return r.getChildAt(i);
    }

    private String title(int i) {
        return ((TextView) row(i).findViewById(R.id.row_title)).getText().toString();
    }

    /** Whether play shows (pause shows when it does not). */
    private boolean playShown() {
        boolean play = a.findViewById(R.id.play).isShown();
        // Exactly one of play and pause must show, so every call also asserts that the controls
        // agree.
        assertNotEquals(play, a.findViewById(R.id.pause).isShown());
        return play;
    }

    /**
     * Like menu, it calls Host.idle after the action, so the caller's assertions come after it.
     */
    private void click(int viewId) {
        a.findViewById(viewId).performClick();
        Host.idle();
    }

    private void menu(int itemId) {
        shadowOf(a).clickMenuItem(itemId);
        Host.idle();
    }

    /** The row's context-menu item of a group (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info), or null. */
    private MenuItem rowItem(int i, int group) {
        // Fills a fresh ContextMenuBuilder from the row's own createContextMenu and returns the
        // first item in the group. A group the row does not offer gives null, which setsSounds
        // uses to see the ringtone item hidden when there is no phone.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(i).createContextMenu(menu);
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).getGroupId() == group) {
                return menu.getItem(k);
            }
        }
        return null;
    }

    private void pick(int i, int group) {
        // A null from rowItem is passed to the activity unchanged.
        a.onContextItemSelected(rowItem(i, group));
    }

    @Test
    public void opens() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; row(i) != null; i++) {
            titles.add(title(i));
        }
        // Types and titles are read by the same index, so the two arrays must be equally long. A
        // track of type "playlist" must be missing from the rows; every other track must be
        // present.
        String[] types = arr("_track_types");
        for (int i = 0; i < types.length; i++) {
            assertEquals(!types[i].equals("playlist"), titles.contains(arr("_track_titles")[i]));
        }
        // The controls start visible in the stopped state, showing play rather than pause.
        assertTrue(a.findViewById(R.id.music_controls).isShown() && playShown());
        assertEquals(str("_activity_title"), a.getActionBar().getTitle().toString());
    }

    @Test
    public void plays() {
        row(1).performClick();
        Host.idle();
        AudioService s = Host.service(AudioService.class);
        assertTrue(s.isPlaying() && !playShown());
        assertTrue(((TextView) a.findViewById(R.id.track_title)).getText().toString().contains(title(1)));
        // The total comes from the duration set in setUp: 65 s shown as minutes and seconds is
        // 1:05.
        assertEquals("1:05", ((TextView) a.findViewById(R.id.time_total)).getText().toString());
        click(R.id.pause);
        assertTrue(s.isPaused() && playShown());
        click(R.id.play);
        assertTrue(s.isPlaying());
        click(R.id.next);
        assertEquals(title(2), s.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(title(1), s.getCurrentItem().title);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calls the listener directly, as a user drag would (fromUser true), with 3000 ms. The
        // service position is accepted anywhere from 3000 up to, but not including, 3500, while
        // the bar must hold exactly 3000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        Host.idle();
        assertTrue(s.getPosition() >= 3000 && s.getPosition() < 3500 && bar.getProgress() == 3000);
        // Stopping from the options menu must leave the service stopped and the controls showing
        // play again.
        menu(R.id.stop);
        assertTrue(s.isStopped() && playShown());
        // The service holds another list: next moves only this screen's selection.
        s.setPlaylist(new Playlist.PlaylistExpander("Other/list", "list").build());
        click(R.id.next);
        // Row 2 becomes the activated row and row 1 loses it, while the service stays stopped, so
        // next did not start the service's other list.
        assertTrue(row(2).isActivated() && !row(1).isActivated() && s.isStopped());
    }

    private Object filter(int viewId) {
        // Filters are only compared with each other, as the off and on looks, never against a
        // given color.
        return ((ImageView) a.findViewById(viewId)).getColorFilter();
    }

    @Test
    public void shufflesAndRepeats() {
        // The shuffle filter before any click is taken as the off look, and its filter after the
        // click as the on look; the repeat indicator must then share that on look.
        Object off = filter(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(str("audio_shuffle_is_on"), ShadowToast.getTextOfLatestToast());
        Object on = filter(R.id.indicator_shuffle);
        assertNotEquals(off, on);
        click(R.id.indicator_repeat);
        assertEquals(str("repeating_current_song"), ShadowToast.getTextOfLatestToast());
        assertEquals(on, filter(R.id.indicator_repeat));
        menu(R.id.shuffle_mode_off);
        assertEquals(off, filter(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        // The repeat mode is stored as the enum constant's name in the preferences named after
        // AudioActivity; after recreate the indicators, menu checks and service mode must all
        // match the chosen modes.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.brarovex.scaryvoice.horrorsounds.AudioActivity", 0)
            .getString("REPEAT_MODE", null));
        // Recreate builds a new activity instance, so a is read again from ctrl and Host.idle runs
        // before any view is checked.
        ctrl.recreate();
        a = ctrl.get();
        Host.idle();
        assertEquals(Arrays.asList(on, on), Arrays.asList(filter(R.id.indicator_shuffle), filter(R.id.indicator_repeat)));
        Menu menu = shadowOf(a).getOptionsMenu();
        // The prepare step is run by hand before the checked states are read.
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.service(AudioService.class).getRepeatMode());
    }

    private String shared() {
        // Each call consumes one started intent, so calls must follow the shares in order. The
        // action must be a plain ACTION_SEND, not wrapped in another intent.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        return i.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shares() {
        // With nothing playing, the menu share names the app; the row share names that row; once a
        // row plays, the menu share names it.
        menu(R.id.share);
        assertEquals(str("listening_to", str("app_name")), shared());
        pick(0, 4);
        assertEquals(str("listening_to", title(0)), shared());
        row(1).performClick();
        Host.idle();
        menu(R.id.share);
        assertEquals(str("listening_to", title(1)), shared());
    }

    /** "title folder type" of the SetRingtoneService intent started and not yet delivered, or null. */
    private String ringtone() {
        // peekNextStartedService reads without removing, so repeated calls see the same intent.
        // The result joins the item title, the folder (the screen's simple name, as setsSounds
        // expects) and the numeric RingtoneManager type.
        Intent i = shadowOf(app).peekNextStartedService();
        String ex = "com.brarovex.scaryvoice.horrorsounds.SetRingtoneService.";
        return i == null ? null : ((AudioItem) i.getParcelableExtra(ex + "AUDIO_ITEM")).title + " "
            + i.getStringExtra(ex + "AUDIO_FOLDER") + " " + i.getIntExtra(ex + "RINGTONE_TYPE", 0);
    }

    /** The system's answer to the last storage permission request. */
    private void answer(int result) {
        // Sends the result through the activity's result path, the way the platform answers
        // requestPermissions: the request code is the last one requested, and the two extras carry
        // one entry for WRITE_EXTERNAL_STORAGE with the given grant value. It only works after a
        // request has been made.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:",
            shadowOf(a).getLastRequestedPermission().requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    /** Presses a button of the dialog shown; returns its message. */
    private String press(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read after the click, so the caller can check which dialog it answered.
        d.getButton(button).performClick();
        Host.idle();
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void setsSounds() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With storage granted, the ringtone pick starts SetRingtoneService at once; the test then
        // waits until a default ringtone URI exists.
        pick(0, 1);
        assertEquals(title(0) + " " + screen.getSimpleName() + " " + RingtoneManager.TYPE_RINGTONE, ringtone());
        assertTrue(Host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE) != null));

        // Without permissions: the settings page, the storage request; a denial drops it.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowAppOpsManager ops = shadowOf(a.getSystemService(AppOpsManager.class));
        // Write-settings is refused through the app op, so the notification pick first shows the
        // write-settings dialog, and OK opens the system page for it.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, 2);
        assertEquals(str("write_settings_permission_request"), press(Dialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The op is allowed before the settings result comes back, so the flow moves on to the
        // storage request, which is then denied and starts no service.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        answer(android.content.pm.PackageManager.PERMISSION_DENIED);
        assertNull(ringtone());

        // After a denial the rationale comes first: cancel drops the request, OK asks again.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(1, 3);
        assertEquals(str("file_save_permission_request"), press(Dialog.BUTTON_NEGATIVE));
        pick(1, 3);
        press(Dialog.BUTTON_POSITIVE);
        // OK only asks for the permission, so no service intent exists until the answer arrives.
        assertNull(ringtone());
        answer(android.content.pm.PackageManager.PERMISSION_GRANTED);
        // The granted answer carries on with the alarm request for row 1, using the screen's
        // folder.
        assertEquals(title(1) + " " + screen.getSimpleName() + " " + RingtoneManager.TYPE_ALARM, ringtone());
        // Host.idle runs here so the final ringtone() check concerns the refused picks rather than
        // this alarm intent.
        Host.idle();

        // Refused: a ringtone without a phone, and a live stream.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The item is taken while the phone type still offers it. After the phone type is set to
        // none, the menu drops it, and selecting the old item anyway must end in the wifi toast
        // instead of a service start.
        MenuItem item = rowItem(0, 1);
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(rowItem(0, 1));
        a.onContextItemSelected(item);
        assertEquals(str("unable_to_set_ringtone_on_wifi"), ShadowToast.getTextOfLatestToast());
        // Turning the playlist's first item into a stream makes the notification pick refuse with
        // a message naming the notification sound type.
        Host.service(AudioService.class).getPlaylist().getItem(0).source = AudioItem.Source.STREAM;
        pick(0, 2);
        assertEquals(str("unable_to_set_live_stream", str("notification_sound")), ShadowToast.getTextOfLatestToast());
        assertNull(ringtone());
    }

    /** Asks for the row's track info; once the info dialog shows, returns its texts (null when hidden). */
    private List<String> info(int i) {
        pick(i, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
            && ShadowDialog.getLatestDialog().isShowing()));
        List<String> texts = new ArrayList<>();
        // The order title, artist, status, description fixes the indexes that showsTrackInfo
        // reads.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView v = ShadowDialog.getLatestDialog().findViewById(id);
            texts.add(v.getVisibility() == View.VISIBLE ? v.getText().toString() : null);
        }
        a.removeDialog(2); // Robolectric prepares a dialog only when it creates it
        return texts;
    }

    @Test
    public void showsTrackInfo() throws Exception {
        // Every file-descriptor data source maps to the key "asset", so metadata added for an
        // empty FileDescriptor matches any asset descriptor, and row 0 shows the artist Tester.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
        List<String> info = info(0);
        assertEquals(Arrays.asList("Tester", arr("_track_descriptions")[0]), Arrays.asList(info.get(1), info.get(3)));

        // A live item: a SHOUTcast status page, then a bad page, remembered and not fetched again.
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The first request gets 200 and every later one 404, always with the same body; a
            // length of 0 makes the server send the body chunked.
            x.sendResponseHeaders(hits.incrementAndGet() == 1 ? 200 : 404, 0);
            x.getResponseBody().write("<html><body>3,1,9,100,2,128,Night Song</body></html>".getBytes());
            x.close();
        });
        server.start();
        try {
            // The service's own playlist item is changed in place, so the info action for row 1
            // treats it as a live stream at the local server.
            AudioItem live = Host.service(AudioService.class).getPlaylist().getItem(1);
            live.source = AudioItem.Source.STREAM;
            live.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            info = info(1);
            // The first fetch succeeds: the title joins the item title with the song title Night
            // Song, and the status text starts with the online string.
            assertTrue(info.get(0).startsWith(live.title) && info.get(0).endsWith("Night Song"));
            assertTrue(info.get(2).startsWith(str("metadata_status_online")));
            for (int i = 0; i < 2; i++) {
                // After the 404, both calls show only title and description. A count of 2 means
                // the first 200 plus the single 404: the last call never reached the server.
                assertEquals(Arrays.asList(live.title, null, null, live.description), info(1));
            }
            assertEquals(2, hits.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refreshes() throws Exception {
        // Playlist.isExpandable decides from the screen's types and files arrays whether the list
        // can be refreshed; only such screens go on to test refresh.
        if (!Playlist.isExpandable(a, id("_track_types", "array"), id("_track_files", "array"))) {
            // A list built from the arrays alone offers no refresh.
            assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));
            return;
        }
        assertTrue(Host.waitFor(() -> row(0) != null));
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isVisible());
        // The refresh item's action view stays expanded while loading and collapses when done, and
        // that is how the wait knows the refresh has finished.
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(Host.waitFor(() -> !refresh.isActionViewExpanded() && row(0) != null));
        // The next start loads the saved file: a title changed in it shows.
        ctrl.pause().stop().destroy();
        Host.idle();
        String file = screen.getSimpleName() + "_playlist.json";
        JSONObject json = new JSONObject(new String(Files.readAllBytes(a.getFileStreamPath(file).toPath())));
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved Title");
        // Mode 0 is MODE_PRIVATE, which replaces the file's contents.
        try (OutputStream out = a.openFileOutput(file, 0)) {
            out.write(json.toString().getBytes());
        }
        open();
        assertTrue(Host.waitFor(() -> row(0) != null && title(0).equals("Saved Title")));
    }
}
