/*
 * Drives the first screen against the stub server. Without an acceptance on the EULA service it
 * hands over to the terms screen. With one, it loads the server list and shows its buttons. With
 * the stub stopped, it offers a dialog to try again or exit. The stub's acceptances are cleared
 * before each test, so tests that need the accepted path call acceptTerms before building the
 * activity.
 */
package com.dranenor.xech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LandingActivityTest extends StubTestCase {

    @Test
    public void firstStartOpensTheTermsScreen() throws Exception {
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // The hand-off happens only after background work posts back, so the looper runs until a
        // start is queued; peek leaves that start in place for the get below.
        waitFor("terms screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EulaViewActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void acceptedTermsLoadTheServerListAndShowTheButtons() throws Exception {
        acceptTerms();
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        View buttons = activity.findViewById(R.id.buttons);
        waitFor("buttons", () -> buttons.getVisibility() == View.VISIBLE);

        assertEquals(3, SpeedTestDB.countAllServers());
        assertEquals(101, SettingsDb.getSettingLong(activity, "TopServerId", -1));
        assertEquals("127.0.0.1", SettingsDb.getSettingString(activity, "MyIp", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertTrue(SpeedTestApplication.getInstance().isEulaAccepted());
        // No activity was started, so an acceptance already recorded with the EULA service skips
        // the terms screen.
        assertFalse(shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void failedServerFetchOffersTryAgainAndExit() throws Exception {
        // Stopping the stub makes the server fetch fail; clearing the field lets the next test's
        // setup start a fresh stub on the port.
        sStub.stop();
        sStub = null;
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        String failure = activity.getString(R.string.could_not_download_list_of_servers_dot_please_check_your_network_connection_and_try_again_dot);
        waitFor("failure dialog", () -> latestDialogMessage().equals(failure));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Try again", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("exit", activity::isFinishing);
        // The buttons stay hidden because the list never loaded.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttons).getVisibility());
    }

    @Test
    public void infoButtonOpensAbout() throws Exception {
        acceptTerms();
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        View buttons = activity.findViewById(R.id.buttons);
        waitFor("buttons", () -> buttons.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.info_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        assertEquals("About", ((TextView) about.findViewById(R.id.header_title)).getText().toString());
        // Robolectric's WebView only records the URL it was asked to load, so this checks the
        // address the about screen builds for English.
        assertEquals("http://localhost/speedtest/eula/lan=EN",
                shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
