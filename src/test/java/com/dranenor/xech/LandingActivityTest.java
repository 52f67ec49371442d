package com.dranenor.xech;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LandingActivityTest extends StubTestCase {

    @Test
    public void firstStartOpensTheTermsScreen() throws Exception {
        ActivityController<LandingActivity> controller = Robolectric.buildActivity(LandingActivity.class).setup();
        LandingActivity activity = controller.get();
        waitFor("terms screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EulaViewActivity.class.getName(), started.getComponent().getClassName());
    }
}
