/*
 * Checks the settings screen after the server list is loaded: it shows the current server, both
 * addresses and the position, and its unit and sort-order controls write to SettingsDb. It also
 * revokes the terms acceptance twice, expecting success and then an error.
 */
package com.dranenor.xech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.dranenor.speedtestengine.SettingsDb;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends StubTestCase {

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsAreSavedAndTheNetworkShown() throws Exception {
        // Loads the feed first, so a current server and the stub's address are on record when the
        // screen reads them.
        loadServerList();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Amsterdam - hosted by Example Carrier", text(activity, R.id.currentserver));
        assertEquals("127.0.0.1", text(activity, R.id.ipaddressexternal));
        // The local address is compared with SettingsDb's own reading, as it depends on the
        // machine running the test.
        assertEquals(SettingsDb.getLocalAddressText(), text(activity, R.id.ipaddress));
        assertEquals("52.37022", text(activity, R.id.latitude));
        assertEquals("4.89517", text(activity, R.id.longitude));

        activity.findViewById(R.id.SpeedUnitControl_kBps).performClick();
        activity.findViewById(R.id.HistorySortOrder_Down).performClick();
        assertEquals(2, SettingsDb.getSettingInt(activity, "speedUnitIndex", -1));
        // The kBps control maps to unit index 2 and the Down order to sort index 1.
        assertEquals(1, SettingsDb.getSettingInt(activity, "historySortOrder", -1));

        activity.findViewById(R.id.currentserver).performClick();
        assertEquals(ChangeServerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void revokeRemovesTheAcceptanceOnce() throws Exception {
        acceptTerms();
        // The application's flag is set by hand, so the revoke has a local acceptance to clear as
        // well as the stub's record.
        SpeedTestApplication.getInstance().setEulaAccepted(true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.changeserverbutton).performClick();
        String revoked = activity.getString(R.string.eula_has_been_revoked);
        waitFor("revoked dialog", () -> latestDialogMessage().equals(revoked));
        assertFalse(SpeedTestApplication.getInstance().isEulaAccepted());

        // Nothing is left to revoke: the service answers 404, not 202.
        activity.findViewById(R.id.changeserverbutton).performClick();
        String error = activity.getString(R.string.could_not_revoke_eula);
        waitFor("error dialog", () -> latestDialogMessage().equals(error));
    }
}
