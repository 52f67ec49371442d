/*
 * Runs SpeedTestHandler end to end against the stub server. The cases are engine preparation, a
 * full run in the set order, refusal and waiting on a throttled server, and the switch to a new
 * server list when GPS reports a far place. RecordingDelegate turns each callback into a short
 * string. preparedHandler gives a handler whose engine has found its closest servers, is ready
 * again, and has the throttling, latency, download, upload order set. Results sent to the stub are
 * read from sStub, and stored ones from SpeedTestDB.
 */
package com.dranenor.speedtestengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dranenor.delegates.SpeedTestDelegate;
import com.dranenor.enums.SpeedTestError;
import com.dranenor.xech.StubTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SpeedTestHandlerTest extends StubTestCase {

    /** Writes down every callback, in order. */
    static class RecordingDelegate implements SpeedTestDelegate {
        final List<String> calls = new ArrayList<String>();

        private void record(String call) {
            // A call equal to the last recorded one is dropped. Many "update Download" calls in a
            // row thus show once, while the same call after a different one is still kept.
            if (calls.isEmpty() || !calls.get(calls.size() - 1).equals(call)) {
                calls.add(call);
            }
        }

        public void speedTestPreparingEngine() { record("preparing"); }
        public boolean speedTestsWillStart() { record("willStart"); return false; }
        public void speedTestFindingClosestServer(int count) { record("finding " + count); }
        public void speedTestFindingClosestServerComplete() { record("found"); }
        public void speedTestNewTestConfigComplete() { record("config"); }
        public boolean speedTestCurrentTestPrepare(SpeedTestType type) { record("prepare " + type); return false; }
        public void speedTestResultUpdate(TestParameters params) { record("update " + params.getType()); }
        public void speedTestResultComplete(TestParameters params) { record("complete " + params.getType()); }
        public void speedTestResultError(SpeedTestType type, SpeedTestError error) { record("resultError " + error); }
        public boolean speedTestCurrentTestFinalize(SpeedTestType type) { record("finalize " + type); return false; }
        public void speedTestThrottlingCountdown(int seconds) { record("countdown " + seconds); }
        public void speedTestError(SpeedTestError error) { record("error " + error); }
        public void speedTestsComplete() { record("testsComplete"); }
        public void speedTestReady() { record("ready"); }
    }

    private static final List<SpeedTestType> ORDER = Arrays.asList(SpeedTestType.ThrottlingCheck,
            SpeedTestType.Latency, SpeedTestType.Download, SpeedTestType.Upload);

    private static SpeedTestHandler preparedHandler(final RecordingDelegate delegate) throws Exception {
        SpeedTestHandler handler = new SpeedTestHandler(delegate);
        handler.prepareEngine();
        // "ready" is recorded both before and after "found", so the wait needs "found" to have
        // happened and "ready" to be the latest call.
        waitFor("closest servers pinged", () -> delegate.calls.contains("found") && delegate.calls.get(delegate.calls.size() - 1).equals("ready"));
        handler.setTestOrder(ORDER);
        return handler;
    }

    @Test
    public void preparedEngineRunsTheTestOrderThenPostsAndStoresTheResult() throws Exception {
        final RecordingDelegate delegate = new RecordingDelegate();
        SpeedTestHandler handler = preparedHandler(delegate);
        // "finding 2" takes its count from the stub feed's ping-closest setting; the database
        // holds the feed's three servers.
        assertEquals(Arrays.asList("preparing", "finding 2", "ready", "found", "ready"), delegate.calls);
        assertEquals(3, SpeedTestDB.countAllServers());

        delegate.calls.clear();
        handler.startTest();
        waitFor("tests complete", () -> delegate.calls.contains("testsComplete"));
        // The throttling check gives no update or complete, only prepare and finalize; each other
        // type goes prepare, update, complete, finalize.
        assertEquals(Arrays.asList("config", "willStart",
                "prepare ThrottlingCheck", "finalize ThrottlingCheck",
                "prepare Latency", "update Latency", "complete Latency", "finalize Latency",
                "prepare Download", "update Download", "complete Download", "finalize Download",
                "prepare Upload", "update Upload", "complete Upload", "finalize Upload",
                "testsComplete"), delegate.calls);

        assertEquals(1, sStub.getResults().size());
        assertEquals("806", sStub.getResults().get(0).get("customer_id"));
        // The first stored result is read back under id 1000; the second run in the throttled test
        // is read under 1001.
        TestResult stored = SpeedTestDB.getResult(1000);
        assertTrue(stored.getLatency() > 0 && stored.getDownload() > 0 && stored.getUpload() > 0);
        assertEquals(handler.getCurrentServer().getServerId(), stored.getServerId());
    }

    @Test
    public void pingOfClosestServersEndsWhenThereAreFewerServersThanItsCount() throws Exception {
        // put returns the previous value, which finally restores so later tests see the original
        // count.
        String count = sStubData.put("config.pingClosestCount", "5");
        try {
            final RecordingDelegate delegate = new RecordingDelegate();
            preparedHandler(delegate);
            // Only three servers exist, so a count of 5 can't be reached; preparation must still
            // end with "found" and "ready" rather than wait.
            assertEquals(Arrays.asList("preparing", "finding 5", "ready", "found", "ready"), delegate.calls);
        } finally {
            sStubData.put("config.pingClosestCount", count);
        }
    }

    @Test
    public void refusedThrottlingCheckEndsInThrottlingLimit() throws Exception {
        final RecordingDelegate delegate = new RecordingDelegate();
        SpeedTestHandler handler = preparedHandler(delegate);
        // A limit of 0 allows no test on the server, so the run stops with THROTTLING_LIMIT before
        // Latency and nothing is posted to the stub.
        handler.getCurrentServer().setThrottlingTestLimit(0);

        handler.startTest();
        waitFor("error", () -> delegate.calls.contains("error THROTTLING_LIMIT"));
        assertTrue(!delegate.calls.contains("prepare Latency"));
        assertEquals(0, sStub.getResults().size());
    }

    @Test
    public void testOnAFullServerCountsDownItsWaitThenRuns() throws Exception {
        final RecordingDelegate delegate = new RecordingDelegate();
        SpeedTestHandler handler = preparedHandler(delegate);
        // With one place, the first run's hold on the server makes the second run wait.
        handler.getCurrentServer().setThrottlingTestLimit(1);
        handler.startTest();
        waitFor("first test", () -> delegate.calls.contains("testsComplete"));

        // The first test holds the server's one place for its testlength, so the second waits.
        delegate.calls.clear();
        handler.startTest();
        waitFor("second test", () -> delegate.calls.contains("testsComplete"));
        List<String> countdown = new ArrayList<String>();
        for (String call : delegate.calls) {
            if (call.startsWith("countdown ")) {
                countdown.add(call);
            }
        }
        int first = Integer.parseInt(countdown.get(0).substring("countdown ".length()));
        assertTrue(first > 1);
        // The countdown must fall by one from its first value to 0, and nothing else; a first
        // value of 3 gives 3, 2, 1, 0, four entries in all.
        for (int i = 0; i <= first; i++) {
            assertEquals("countdown " + (first - i), countdown.get(i));
        }
        assertEquals(first + 1, countdown.size());
        // The tests must begin only after the countdown has reached zero.
        assertTrue(delegate.calls.indexOf("countdown 0") < delegate.calls.indexOf("prepare Latency"));
        assertEquals(2, sStub.getResults().size());
        assertEquals(handler.getCurrentServer().getServerId(), SpeedTestDB.getResult(1001).getServerId());
    }

    @Test
    public void movingFarAsksForTheServerListOfTheNewPlace() throws Exception {
        final RecordingDelegate delegate = new RecordingDelegate();
        preparedHandler(delegate);
        Context app = RuntimeEnvironment.getApplication();
        // The stub feed fetched for Amsterdam makes server 101 the top one.
        assertEquals(101, SettingsDb.getSettingLong(app, "TopServerId", -1));

        Location newYork = new Location(LocationManager.GPS_PROVIDER);
        newYork.setLatitude(40.7);
        newYork.setLongitude(-74.0);
        newYork.setAltitude(10);
        newYork.setTime(System.currentTimeMillis());
        // The shadow location manager delivers a GPS fix in New York. The engine must then fetch
        // the feed for that place, whose top server is 103, and report GPS as its location source.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(newYork);
        waitFor("new server list", () -> SettingsDb.getSettingLong(app, "TopServerId", -1) == 103);
        assertEquals(LocationSource.Gps, SpeedTestEngine.getInstance().getLocationSource());
    }
}
