/*
 * Checks the server list screen built from the stub feed. It covers the row order, which row is
 * checked, the distance text in kilometres or miles, and that clicking a row makes that server the
 * current one. row asks the list's adapter for the view at a position, and text reads one text
 * view from such a row.
 */
package com.dranenor.xech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dranenor.speedtestengine.SettingsDb;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChangeServerActivityTest extends StubTestCase {

    private static View row(ListView list, int position) {
        // With a null convertView the adapter builds a fresh row, so no recycled view carries
        // state from another position.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void checkedServerIsTheOneTheNextTestUses() throws Exception {
        loadServerList();
        ChangeServerActivity activity = Robolectric.buildActivity(ChangeServerActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);

        // Nearest first from the feed's location, Amsterdam.
        assertEquals("Amsterdam", text(row(list, 0), R.id.changeserver_servername));
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.changeserver_checkbox)).isChecked());
        View london = row(list, 1);
        assertEquals("London", text(london, R.id.changeserver_servername));
        // Amsterdam to London is about 357.5 km, so the text must read 35x.xx km with two
        // decimals.
        assertTrue(text(london, R.id.changeserver_distance).matches("35\\d\\.\\d\\d km"));

        london.performClick();
        // The click must set the CurrentServerChanged flag and make London, 102, the current
        // server.
        assertTrue(SettingsDb.getSettingBoolean(activity, "CurrentServerChanged", false));
        assertEquals(102, SettingsActivity.getCurrentServer(activity).getServerId());
    }

    @Test
    public void distancesInMilesWhenTheFeedSaysSo() throws Exception {
        loadServerList();
        SettingsDb.setSettingBoolean(org.robolectric.RuntimeEnvironment.getApplication(), "UseMiles", true);
        ChangeServerActivity activity = Robolectric.buildActivity(ChangeServerActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // About 357.5 km is about 222 miles, hence 22x.xx, and the unit follows with no space,
        // unlike km.
        assertTrue(text(row(list, 1), R.id.changeserver_distance).matches("22\\d\\.\\d\\dmi"));
    }
}
