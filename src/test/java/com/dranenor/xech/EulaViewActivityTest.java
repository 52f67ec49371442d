/*
 * Covers the terms screen in three cases. Accepting records the acceptance and closes the screen.
 * An acceptance the service answers without 201 shows an error and keeps the screen open.
 * Rejecting closes it and has the landing screen carry out the exit. After an acceptance, the stub
 * EULA service reports one on the start-up check.
 */
package com.dranenor.xech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EulaViewActivityTest extends StubTestCase {

    @Test
    public void acceptRecordsTheAcceptanceAndClosesTheScreen() throws Exception {
        EulaViewActivity activity = Robolectric.buildActivity(EulaViewActivity.class).setup().get();
        activity.findViewById(R.id.accept_button).performClick();
        // The screen closes only after the acceptance reply arrives, so the test waits for it.
        waitFor("screen closed", activity::isFinishing);
        assertTrue(SpeedTestApplication.getInstance().isEulaAccepted());

        // The EULA service now answers the start-up check with the acceptance.
        final boolean[] check = new boolean[2];
        new EulaCheck().checkEula(new EulaCheck.EulaCheckDelegate() {
            public void eulaCheckComplete(EulaCheck eulaCheck, boolean received, boolean exists) {
                check[0] = true;
                check[1] = exists;
            }

            public void eulaCheckAcceptComplete(EulaCheck eulaCheck, boolean sent, boolean stored) {
            }

            public void eulaCheckRevokeComplete(EulaCheck eulaCheck, boolean sent, boolean removed) {
            }
        });
        waitFor("check", () -> check[0]);
        assertTrue(check[1]);
    }

    @Test
    public void acceptAnsweredWithoutCreatedShowsTheError() throws Exception {
        acceptTerms();
        // A second acceptance is answered 200, not 201.
        EulaViewActivity activity = Robolectric.buildActivity(EulaViewActivity.class).setup().get();
        activity.findViewById(R.id.accept_button).performClick();
        String error = activity.getString(R.string.could_not_send_eula);
        // The error shows in a dialog, so the test waits until the latest dialog holds that
        // message.
        waitFor("error dialog", () -> latestDialogMessage().equals(error));
        assertFalse(activity.isFinishing());
        // The failed send leaves the screen open and the app's accepted flag unset.
        assertFalse(SpeedTestApplication.getInstance().isEulaAccepted());
    }

    @Test
    public void rejectLeavesTheApp() throws Exception {
        EulaViewActivity activity = Robolectric.buildActivity(EulaViewActivity.class).setup().get();
        activity.findViewById(R.id.reject_button).performClick();
        assertTrue(activity.isFinishing());

        // Back on the landing screen, the exit is carried out.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // The landing screen finishes as soon as it is set up, and the exiting flag reads false
        // afterwards.
        assertTrue(landing.isFinishing());
        assertFalse(SpeedTestApplication.getInstance().isExitingApp());
    }
}
