/*
 * Each started activity is built and set up through Robolectric, and the loop runs the main looper
 * in 50 ms steps. When the current screen starts another activity, the loop moves to it and
 * restarts a three-second quiet window. Once no new screen has started for three seconds, the last
 * screen's visible views are printed depth first.
 */
package com.dranenor.xech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not a test of a job: opens the launcher activity of the manifest as Android
 * does, follows the screens it opens, and prints what the screen shows once it has settled.
 */
public class AppStart extends StubTestCase {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager gives the intent of the manifest's launcher entry, as a home screen
        // would use.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(intent);
        long settledAt = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < settledAt) {
            // idleFor advances the looper clock and runs what falls due; the real sleep gives
            // background threads time to post their results.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = open(next);
                // A new screen gets its own three seconds to settle.
                settledAt = System.currentTimeMillis() + 3000;
            }
        }
        System.out.println("==== " + screen.getClass().getSimpleName() + " ====");
        print(screen.getWindow().getDecorView());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (view instanceof ImageButton) {
            System.out.println("[button " + view.getContentDescription() + "]");
        } else if (view instanceof android.widget.Button) {
            System.out.println("[button " + ((TextView) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children print in index order, which follows the layout's order.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
