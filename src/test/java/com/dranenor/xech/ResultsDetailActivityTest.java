/*
 * Opens the detail screen for one stored result and checks its fields, the mail text the email
 * item builds, and that the delete item removes the row. The result is picked by its id or, for a
 * result stored without one, by its date. A lookup that finds nothing shows an alert titled with
 * the not-found string.
 */
package com.dranenor.xech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dranenor.speedtestengine.SpeedTestDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ResultsDetailActivityTest extends StubTestCase {

    private static ResultsDetailActivity open(Intent intent) {
        // The intent carries only extras; the class points it at the detail screen before the
        // controller builds the activity from it.
        intent.setClass(RuntimeEnvironment.getApplication(), ResultsDetailActivity.class);
        return Robolectric.buildActivity(ResultsDetailActivity.class, intent).setup().get();
    }

    private static String text(ResultsDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailByIdEmailsAndDeletesTheResult() throws Exception {
        ResultsActivityTest.storeResult(42, 131072, 65536, 1000000L, "Amsterdam");
        ResultsDetailActivity activity = open(new Intent().putExtra("testResultId", 42L));
        assertEquals("1024 kbps", text(activity, R.id.results_details_download));
        assertEquals("Amsterdam", text(activity, R.id.results_details_server));
        assertEquals("52.37000", text(activity, R.id.results_details_latitude));

        shadowOf(activity).clickMenuItem(ResultsDetailActivity.MENU_EMAIL_RESULT);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String mail = send.getStringExtra(Intent.EXTRA_TEXT);
        // The download of 131072 shows as 1024 kbps and the latency of 20 from storeResult as 20
        // ms.
        assertTrue(mail, mail.contains("Server: Amsterdam\nDownload: 1024 kbps\nUpload: 512 kbps\nPing: 20 ms\n\nExternal IP: 127.0.0.1\n"));

        shadowOf(activity).clickMenuItem(ResultsDetailActivity.MENU_DELETE_RESULT);
        assertNull(SpeedTestDB.getResult(42));
        // Deleting also closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultWithoutIdIsFoundAndDeletedByDate() throws Exception {
        // An id of -1 marks a result with no id, which the screen finds through testDate: 1234567
        // here, the stored date in milliseconds.
        ResultsActivityTest.storeResult(-1, 131072, 65536, 1234567L, "London");
        ResultsDetailActivity activity = open(new Intent().putExtra("testDate", 1234567L));
        assertEquals("London", text(activity, R.id.results_details_server));

        shadowOf(activity).clickMenuItem(ResultsDetailActivity.MENU_DELETE_RESULT);
        assertNull(SpeedTestDB.getResultByDate(1234567L));
    }

    @Test
    public void missingResultShowsNotFound() throws Exception {
        // Nothing was stored under id 7 in this test.
        ResultsDetailActivity activity = open(new Intent().putExtra("testResultId", 7L));
        assertEquals(activity.getString(R.string.result_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
