/*
 * Checks SettingsDb storage: saved locations and server configs read back with their fields, and
 * keys with nothing stored give the passed default. It also checks that saving a null server
 * config clears it. The last two tests cover the local address text and the zero-padded MD5
 * helper.
 */
package com.dranenor.speedtestengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dranenor.xech.StubTestCase;
import com.dranenor.zwanooutils.Md5;

import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsDbTest extends StubTestCase {

    @Test
    public void locationsAndServersRoundTripAndAbsentOnesGiveTheDefault() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Nothing is stored under the key yet, so the null default comes back.
        assertNull(SettingsDb.getSettingLatLon(app, "myCurrentGpsLocation", null));
        SettingsDb.setSettingLatLon(app, "myCurrentGpsLocation", new LatLon(LatLon.Source.GPS, 40.5, -73.25));
        LatLon gps = SettingsDb.getSettingLatLon(app, "myCurrentGpsLocation", null);
        assertEquals(LatLon.Source.GPS, gps.getSource());
        assertEquals(-73.25, gps.getLon(), 1e-6);

        assertNull(SettingsDb.getSettingServerConfig(app, "saved", null));
        SettingsDb.setSettingServerConfig(app, "saved", new ServerConfig(9, "http://s/", 4.5, 52.25, "Nine", "Sponsor"));
        ServerConfig saved = SettingsDb.getSettingServerConfig(app, "saved", null);
        assertEquals(9, saved.getServerId());
        assertEquals(52.25, saved.getLat(), 1e-6);
        // Storing null removes the entry, so the next read falls back to the default again.
        SettingsDb.setSettingServerConfig(app, "saved", null);
        assertNull(SettingsDb.getSettingServerConfig(app, "saved", null));
    }

    @Test
    public void localAddressesAreDottedAndLeaveOutTheLocalHost() throws Exception {
        String text = SettingsDb.getLocalAddressText();
        String localHost = InetAddress.getLocalHost().getHostAddress();
        // "".split(", ") gives one empty entry that would fail the dotted pattern, so an empty
        // text is mapped to no addresses at all.
        for (String address : text.isEmpty() ? new String[0] : text.split(", ")) {
            // The pattern only checks four dot-separated groups of one to three digits, not the 0
            // to 255 range.
            assertTrue(address, address.matches("\\d{1,3}(\\.\\d{1,3}){3}"));
            assertFalse(address, address.equals(localHost));
        }
    }

    @Test
    public void resultHashIsZeroPaddedMd5() throws Exception {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5.encode(""));
        // Both digests are 32 hex digits; the second starts with 0, so a lost leading zero would
        // show here.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Md5.encode("a"));
    }
}
