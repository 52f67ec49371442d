/*
 * Checks how the server-list feed is read into the database and settings. The cases are the plain
 * feed, a custom feed for a given place, and feeds whose servers are ignored or that can't be
 * read. fetch runs a RetrieveServerListTask with the given options. It waits until the task's
 * completion object holds a result and returns that result, which is true when the feed was read.
 */
package com.dranenor.speedtestengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dranenor.xech.SpeedTestApplication;
import com.dranenor.xech.StubTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class XmlConfigHandlerTest extends StubTestCase {

    private static boolean fetch(String url, boolean customFeed, boolean ignoreServers) throws Exception {
        final RetrieveServerListTask task = new RetrieveServerListTask();
        task.setContext(RuntimeEnvironment.getApplication());
        task.setCustomClientFeed(customFeed);
        task.setIgnoreServers(ignoreServers);
        task.setPostExecute(new RetrieveServerListTaskComplete());
        task.execute(url);
        // The result stays null while the task runs, so a non-null value in either direction ends
        // the wait.
        waitFor("feed", () -> task.getPostExecute().getResult() != null);
        return task.getPostExecute().getResult();
    }

    @Test
    public void plainFeedReadsClientConfigAndServers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(fetch(SpeedTestApplication.CONFIG_URL, false, false));

        ServerConfig london = SpeedTestDB.getServer(102);
        assertEquals("http://localhost/speedtest/102/upload.php", london.getUrl());
        assertEquals("Stub Networks UK", london.getSponsor());
        assertEquals(-0.13, london.getLon(), 1e-9);
        // The plain feed stores server 102 with its URL, sponsor and longitude. It makes 101 the
        // top server and saves an IP-sourced location at latitude 52.37022. The engine takes the
        // same latitude as its feed location and 2 as its ping-closest count.
        assertEquals(101, SettingsDb.getSettingLong(app, "TopServerId", -1));
        LatLon ipLocation = SettingsDb.getSettingLatLon(app, "myCurrentIpLocation", null);
        assertEquals(LatLon.Source.IP, ipLocation.getSource());
        assertEquals(52.37022, ipLocation.getLat(), 1e-4);
        assertEquals(2, SpeedTestEngine.getInstance().getPingClosestServersCount());
        assertEquals(52.37022, SpeedTestEngine.getInstance().getFeedLocation().getLatitude(), 1e-9);
    }

    @Test
    public void customFeedFromAPlaceMakesItsNearestServerTheTopOne() throws Exception {
        // The lat and lon parameters ask for the feed of New York, so server 103, nearest to it,
        // becomes the top server.
        assertTrue(fetch(SpeedTestApplication.CONFIG_URL + "&lat=40.70000&lon=-74.00000", true, false));
        assertEquals("New York", SpeedTestDB.getServer(103).getName());
        assertEquals(103, SettingsDb.getSettingLong(RuntimeEnvironment.getApplication(), "TopServerId", -1));
    }

    @Test
    public void ignoredServersAndUnreadableFeeds() throws Exception {
        // With servers ignored, the read still succeeds and stores the client's IP, but writes no
        // server rows.
        assertTrue(fetch(SpeedTestApplication.CONFIG_URL, true, true));
        assertEquals(0, SpeedTestDB.countAllServers());
        assertNotNull(SettingsDb.getSettingString(RuntimeEnvironment.getApplication(), "MyIp", null));

        // A feed that can't be fetched gives false and leaves the server table empty.
        assertFalse(fetch("http://config.example/missing-config.php?customer_id=806", true, false));
        assertEquals(0, SpeedTestDB.countAllServers());
    }
}
