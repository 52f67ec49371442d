/*
 * Tests the IP address service against the stub server of StubTestCase in three cases: a full
 * lookup with its parsed fields, the parser rejecting replies it can't read, and the error type
 * when the host can't be reached. Each asynchronous case records the delegate's outcome in a
 * one-element array, because the anonymous delegate can only write through a final reference. It
 * then polls that array with waitFor before asserting.
 */
package com.dranenor.speedtestengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranenor.xech.StubTestCase;

import org.junit.Test;

public class IpAddressServiceTest extends StubTestCase {

    @Test
    public void serviceReplyGivesAddressLocationAndIsp() throws Exception {
        final IpAddressService service = new IpAddressService();
        // 0 means no callback has run yet; success sets 1 and failure sets -1, so waitFor ends on
        // either and the assert then tells which.
        final int[] outcome = { 0 };
        service.start(new IpAddressService.IpAddressServiceDelegate() {
            public void ipAddressServiceSuccess(IpAddressService s) { outcome[0] = 1; }
            public void ipAddressServiceFailed(IpAddressService s) { outcome[0] = -1; }
        });
        waitFor("ip address", () -> outcome[0] != 0);

        assertEquals(1, outcome[0]);
        IpAddressService.IpAddressServiceParse parser = service.getParser();
        assertTrue(parser.isParsed());
        assertEquals("127.0.0.1", parser.getIpAddress());
        assertEquals(4.89517, parser.getLongitude(), 1e-9);
        // trim lets spaces around the ISP name in the reply pass the comparison.
        assertEquals("Stub Broadband", parser.getIsp().trim());
    }

    @Test
    public void replyItCannotParseThrowsAndIsNotParsed() throws Exception {
        IpAddressService.IpAddressServiceParse parser = new IpAddressService().getParser();
        // The first reply has a latitude that is not a number and the second is empty; each must
        // throw and leave isParsed false.
        for (String reply : new String[] { "ip_address=10.1.2.3&lat=north&lon=4.5", "" }) {
            try {
                parser.parse(reply);
                fail("parsed: " + reply);
            } catch (IpAddressService.IpAddressServiceParse.IpAddressServerParseException expected) {
            }
            assertFalse(parser.isParsed());
        }
    }

    @Test
    public void unreachableServiceFailsWithNetworkError() throws Exception {
        // Port 1 on a name under the reserved .example domain has no server behind it, so the
        // request fails at the network level.
        final IpAddressService service = new IpAddressService("http://api.example:1/api/ipaddress.php");
        final boolean[] failed = { false };
        service.start(new IpAddressService.IpAddressServiceDelegate() {
            public void ipAddressServiceSuccess(IpAddressService s) { }
            public void ipAddressServiceFailed(IpAddressService s) { failed[0] = true; }
        });
        waitFor("failure", () -> failed[0]);
        assertEquals(IpAddressService.IpAddressServiceError.Network, service.getErrorType());
    }
}
