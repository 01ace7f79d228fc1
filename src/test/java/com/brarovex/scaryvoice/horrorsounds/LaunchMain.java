/*
 * Starts the app's launcher activity under Robolectric and prints every visible, non-empty text on
 * its screen. With the screen property set, it clicks that dashboard row, builds the activity the
 * click started, and prints that screen instead. Host is started first and idled after each
 * activity setup, so services the activity starts or binds have run before anything is printed.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app as a launcher would and prints the texts on the started screen.
 * Not a test: surefire leaves it out; run it with: mvn test -Dtest=LaunchMain
 * With -Dscreen=N (0..4) it then opens the N-th screen of the dashboard and prints that one.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMain {
    @Test
    public void launch() throws Exception {
        Host.start();
        Context app = RuntimeEnvironment.getApplication();
        // The package manager gives the intent for the activity declared as the launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        // With no screen property, only the launcher screen is printed.
        String screen = System.getProperty("screen", "");

        if (!screen.isEmpty()) {
            ListView list = activity.findViewById(R.id.dashboard_list);
            int position = Integer.parseInt(screen);
            // Clicks the child view at that position, also passing the position as the row id; the
            // list must already have laid out that child.
            list.performItemClick(list.getChildAt(position), position, position);
            // The click only records the intent, so the started activity is built here from that
            // intent.
            activity = start(Shadows.shadowOf(activity).getNextStartedActivity());
        }
        print(activity.getWindow().getDecorView());
        System.out.println("== end of screen");
    }

    /**
     * setup takes the activity through creation to the resumed state; Host.idle then lets the work
     * it caused run before the header is printed.
     */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.idle();
        System.out.println("== started " + cls.getName() + " (application "
                + RuntimeEnvironment.getApplication().getClass().getName() + ", sdk " + android.os.Build.VERSION.SDK_INT + ")");
        return activity;
    }

    private static void print(View view) {
        // A view that is not shown is skipped along with all of its children.
        if (!view.isShown()) {
            return;
        }
        // Prints only non-empty texts, in depth-first view order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
