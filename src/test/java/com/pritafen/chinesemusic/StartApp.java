/*
 * Drives the app end to end under Robolectric and prints each screen's visible text. start() sets
 * up the launcher activity, clicks the first section row, and then builds the activity that click
 * asked for. host() runs after each setup so that services started or bound during creation
 * actually run, and the screen reflects their results before it is printed. The startId counter is
 * shared by every host() call.
 */
package com.pritafen.chinesemusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start (see README): Robolectric hosts the app as Android would. It launches the launcher
 * activity, prints what its screen shows, opens the first section and prints its tracks. It does the
 * host's part only: it runs the services the app starts and binds, and lets the main looper run.
 * Not part of `mvn test`; run it with `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented before each startCommand, so across both host() calls every service start gets a
     * distinct, rising id, as Android would hand out.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        // Passing the package's own launch intent hands MainActivity the same intent a home-screen
        // tap would deliver.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        host();
        System.out.println("== " + launcher.getTitle());
        print(launcher.getWindow().getDecorView());

        RecyclerView sections = launcher.findViewById(R.id.sections);
        // Needs at least one laid-out row; with an empty list getChildAt(0) is null and the click
        // throws.
        sections.getChildAt(0).performClick();
        // Robolectric records started activities instead of launching them, so the intent is taken
        // here and the activity is built from its component's class name.
        Intent open = shadowOf(launcher).getNextStartedActivity();
        Activity section = Robolectric.buildActivity(
                Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
        host();
        System.out.println("== " + section.getTitle());
        print(section.getWindow().getDecorView());
    }

    /** Runs the services the app has started or bound, and the main looper, until the app settles. */
    private void host() throws Exception {
        // A fixed 40 rounds with 50 ms sleeps, so each call takes at least two seconds. Work still
        // pending after the last round is not shown. Services started while the looper idles are
        // picked up on the next round.
        for (int round = 0; round < 40; round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Each queued intent gets a freshly created service instance, started with flags
                // 0.
                Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static Class<? extends android.app.Service> serviceClass(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        return Class.forName(component.getClassName()).asSubclass(android.app.Service.class);
    }

    /** Prints the text of every shown TextView, in screen order. */
    private static void print(View view) {
        // INVISIBLE and GONE subtrees are skipped whole, so only what is on screen is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is tested first, so subclasses such as buttons print their text and are not
        // walked as groups; the depth-first walk keeps the layout's child order.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println("  " + text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
