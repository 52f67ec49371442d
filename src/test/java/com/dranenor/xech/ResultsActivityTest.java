/*
 * Fills the results table directly through SpeedTestDB. It then checks how the list orders and
 * scales rows by the settings stored in SettingsDb, that delete-all empties the table, and that
 * export hands over a CSV in a send intent. The detail-screen tests share storeResult.
 */
package com.dranenor.xech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranenor.speedtestengine.ConnectionType;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ResultsActivityTest extends StubTestCase {

    static void storeResult(long id, int download, int upload, long date, String server) {
        SpeedTestDB.insertResult(id, ConnectionType.Wifi, 52.37, 4.9, download, upload, 20, 101, server,
                new Date(date), "10.0.0.2", "127.0.0.1", null);
    }

    private static String rowText(ListView list, int position, int id) {
        // Has the adapter build the row itself, so the text is what the list would bind at that
        // position, without any layout pass.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void resultsListInSortOrderAndUnitThenDeleteAll() throws Exception {
        storeResult(1, 131072, 65536, 1000000L, "Amsterdam");
        storeResult(2, 262144, 32768, 2000000L, "London");
        SettingsDb.setSettingInt(RuntimeEnvironment.getApplication(), "historySortOrder", 2);
        SettingsDb.setSettingInt(RuntimeEnvironment.getApplication(), "speedUnitIndex", 1);
        ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);

        // Sorted by upload, largest first, in Mbps.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("0.50", rowText(list, 0, R.id.results_upload));
        // 131072 reads as 1.00 Mbps and 262144 as 2.00, while the export gives 1024 kbps for
        // 131072, so each unit step divides by 1024.
        assertEquals("1.00", rowText(list, 0, R.id.results_download));
        assertEquals("Mbps", rowText(list, 0, R.id.results_download_unit));
        assertEquals("2.00", rowText(list, 1, R.id.results_download));

        shadowOf(activity).clickMenuItem(ResultsActivity.MENU_DELETEALL_RESULTS);
        assertEquals(0, SpeedTestDB.getResultsCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.results_message).getVisibility());
    }

    @Test
    public void exportSendsTheResultsAsCsv() throws Exception {
        storeResult(1, 131072, 65536, 1000000L, "Amsterdam \"Central\"");
        ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(ResultsActivity.MENU_MAKECSVANDEMAIL_RESULTS);
        waitFor("send intent", () -> shadowOf(activity).peekNextStartedActivity() != null);

        // The started activity carries the send intent in EXTRA_INTENT, the way a chooser wraps
        // its target.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Date,ConnType,Lat,Lon,Download,Upload,Latency,ServerName,InternalIp,ExternalIp\n"));
        // Coordinates get five decimals and speeds a (kbps) suffix; the quotes inside the server
        // name are doubled within its quoted field.
        assertTrue(text, text.contains(",\"Wifi\",\"52.37000\",\"4.90000\",1024(kbps),512(kbps),20,\"Amsterdam \"\"Central\"\"\",\"10.0.0.2\",\"127.0.0.1\"\n"));
    }
}
