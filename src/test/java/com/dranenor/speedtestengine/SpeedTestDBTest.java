/*
 * Exercises SpeedTestDB on stored test results and servers. For results it covers lookups by id
 * and by date, sorted listings, removal, and ids beyond the int range. For servers it covers the
 * closest-server order and the tie rule of the distance comparator. store writes a result whose
 * fields vary only in id, speeds and date. ids reduces a result list to its ids, so orderings can
 * be compared as plain lists.
 */
package com.dranenor.speedtestengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranenor.xech.StubTestCase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class SpeedTestDBTest extends StubTestCase {

    /**
     * Every stored result is LTE and named after its id, with a data JSON holding StartCell 12,
     * which getDataJSON reads back.
     */
    private static void store(long id, int download, int upload, long date) {
        SpeedTestDB.insertResult(id, ConnectionType.Lte, 1.5, 2.5, download, upload, 30, 7, "Server " + id,
                new Date(date), "10.0.0.2", "127.0.0.1", "{\"StartCell\":\"12\"}");
    }

    private static List<Long> ids(List<TestResult> results) {
        List<Long> ids = new ArrayList<Long>();
        for (TestResult result : results) {
            ids.add(result.getResultId());
        }
        return ids;
    }

    @Test
    public void resultsByIdByDateAndSorted() throws Exception {
        store(1, 300, 100, 3000);
        store(2, 100, 300, 1000);
        store(3, 200, 200, 2000);

        TestResult byId = SpeedTestDB.getResult(2);
        assertEquals(ConnectionType.Lte, byId.getConnectionType());
        assertEquals("12", byId.getDataJSON("StartCell"));
        // The date lookup is exact: 2000 finds id 3, and 2001 finds nothing.
        assertEquals(3, SpeedTestDB.getResultByDate(2000).getResultId());
        assertNull(SpeedTestDB.getResultByDate(2001));

        // Dates 3000, 2000, 1000 belong to ids 1, 3, 2, and downloads 300, 200, 100 to the same
        // ids, so both orders are descending.
        assertEquals(List.of(1L, 3L, 2L), ids(SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Date)));
        assertEquals(List.of(1L, 3L, 2L), ids(SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Download)));
        // Uploads 300, 200, 100 belong to ids 2, 3, 1; the limit of 2 keeps the first two.
        assertEquals(List.of(2L, 3L), ids(SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Upload, 2)));

        assertTrue(SpeedTestDB.removeResult(3));
        // Id 3, the row dated 2000, was removed just above, so this removal finds nothing and
        // returns false.
        assertFalse(SpeedTestDB.removeResultByDate(2000));
        // Three rows were stored and one removed, which leaves 2.
        assertEquals(2, SpeedTestDB.getResultsCount());
    }

    @Test
    public void closestServersAreOrderedFromTheGivenPoint() throws Exception {
        SpeedTestDB.insertServer(1L, "http://a/", 52.37, 4.90, "Amsterdam", "s");
        SpeedTestDB.insertServer(2L, "http://b/", 40.71, -74.01, "New York", "s");
        SpeedTestDB.insertServer(3L, "http://c/", 51.51, -0.13, "London", "s");
        // An insert with an id that already exists is refused, and the London row stays as it was.
        assertFalse(SpeedTestDB.insertServer(3L, "http://d/", 0, 0, "Again", "s"));

        // Distances from Amsterdam are set first; the list must still be ordered from New York.
        SpeedTestDB.getAllServersIntoArray(52.37, 4.90);
        // Sorted from New York, New York comes first and London before Amsterdam, though the
        // Amsterdam call set different distances just before.
        ArrayList<ServerConfig> fromNewYork = SpeedTestDB.getClosestServers(40.7, -74.0);
        assertEquals("New York", fromNewYork.get(0).getName());
        assertEquals("London", fromNewYork.get(1).getName());
        assertEquals("Amsterdam", SpeedTestDB.getClosestServer(52.0, 5.0).getName());
        // Amsterdam to London is expected as about 357.5 km, within 1 km.
        assertEquals(357.5, ServerConfig.getDistance(52.37, 4.90, 51.51, -0.13), 1.0);

        // From a server's own place it is 0 km away, where rounding once gave NaN.
        SpeedTestDB.insertServer(4L, "http://e/", 32.21, 4.90, "Here", "s");
        ServerConfig here = SpeedTestDB.getClosestServers(32.21, 4.90).get(0);
        assertEquals("Here", here.getName());
        // The distance must be exactly 0.0, with no tolerance at all.
        assertEquals(0.0, here.getDistance(), 0.0);
    }

    @Test
    public void idsBeyondTheIntRangeComeBackWhole() throws Exception {
        // 3000000000 is above Integer.MAX_VALUE, 2147483647, so any narrowing to int on the way in
        // or out would change it.
        store(3000000000L, 100, 100, 1000);
        assertEquals(3000000000L, SpeedTestDB.getResult(3000000000L).getResultId());
        assertEquals(3000000000L, SpeedTestDB.getResultByDate(1000).getResultId());
        assertEquals(List.of(3000000000L), ids(SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Date)));
    }

    @Test
    public void equalDistancesOrderByNameFromZToA() throws Exception {
        ServerConfig alpha = new ServerConfig(1, "u", 0, 0, "Alpha", "s");
        ServerConfig beta = new ServerConfig(2, "u", 0, 0, "Beta", "s");
        ServerConfig near = new ServerConfig(3, "u", 0, 0, "Near", "s");
        alpha.setDistance(10.4);
        beta.setDistance(10.4);
        near.setDistance(10.0);
        List<ServerConfig> servers = new ArrayList<ServerConfig>(List.of(alpha, near, beta));
        // Near has the smallest distance; Alpha and Beta tie at 10.4 and are ordered by name from
        // Z to A, so Beta comes before Alpha.
        servers.sort(ServerConfig.DISTANCE_ASCENDING_ORDER);
        assertEquals(List.of(near, beta, alpha), servers);
    }
}
