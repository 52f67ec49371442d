/*
 * Builds the tab activity and checks its four tabs' tags, labels and target screens, and that the
 * speed test tab is current. A shadow registered in the Config annotation replaces Robolectric's
 * getTabHost for this class.
 */
package com.dranenor.xech;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.TabActivity;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Config(shadows = SpeedTestTabActivityTest.LayoutTabHostShadow.class)
public class SpeedTestTabActivityTest extends StubTestCase {

    /**
     * Robolectric's TabActivity hands out a detached TabHost of its own; a phone gives the one of
     * the content view, whose layout params the activity sizes.
     */
    @Implements(TabActivity.class)
    public static class LayoutTabHostShadow extends ShadowTabActivity {
        /**
         * The activity this shadow stands for, injected by Robolectric.
         */
        @RealObject TabActivity mActivity;

        @Implementation
        @Override
        protected TabHost getTabHost() {
            // The @Direct reflector call runs TabActivity's own getTabHost on the real object,
            // bypassing the ShadowTabActivity version.
            return reflector(TabActivityReflector.class, mActivity).getTabHost();
        }

        @ForType(TabActivity.class)
        interface TabActivityReflector {
            @Direct
            TabHost getTabHost();
        }
    }

    @Test
    public void showsTheFourTabsWithSpeedtestFirst() throws Exception {
        SpeedTestTabActivity activity = Robolectric.buildActivity(SpeedTestTabActivity.class).setup().get();
        ShadowTabHost tabHost = shadowOf(activity.getTabHost());
        // The three arrays run in tab order, so index i of each describes one tab.
        String[] tags = { "speedtest", "settings", "results", "about" };
        Class<?>[] screens = { SpeedTestActivity.class, SettingsActivity.class, ResultsActivity.class, AboutActivity.class };
        String[] labels = { "Speedtest", "Settings", "Results", "About" };
        for (int i = 0; i < tags.length; i++) {
            TabHost.TabSpec spec = tabHost.getSpecByTag(tags[i]);
            // Each tag's spec must carry the label and the intent for the screen at the same
            // index.
            assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
            assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }
        assertEquals("speedtest", activity.getTabHost().getCurrentTabTag());
    }
}
