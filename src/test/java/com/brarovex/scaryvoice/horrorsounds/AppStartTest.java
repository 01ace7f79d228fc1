/*
 * Robolectric tests that run without a device. The first checks that the application object is an
 * AndromoApplication and is the same instance as its static appContext. The second resolves the
 * launcher activity, starts it, checks the dashboard list's five titles in order and the
 * action-bar title, then clicks a row and checks which activity would start.
 */
package com.brarovex.scaryvoice.horrorsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationStartsWithItsContext() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AndromoApplication);
        assertSame(app, AndromoApplication.appContext);
    }

    @Test
    public void dashboardListsTheScreensAndOpensTheChosenOne() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the list adapter is
        // filled before it is read.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        ListView list = home.findViewById(R.id.dashboard_list);
        String[] titles = {"Screams", "Haunted Night", "Monster Voices", "Creepy Ambience", "Ghostly Whispers"};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
        assertEquals("Scary Voice Horror Sounds", home.getActionBar().getTitle());

        // Clicks position 3, "Creepy Ambience". Robolectric records the started intent instead of
        // launching it, and getNextStartedActivity returns it.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(app.getPackageName() + ".Audio214631", next.getComponent().getClassName());
    }
}
