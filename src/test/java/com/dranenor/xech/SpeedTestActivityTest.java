package com.dranenor.xech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.TestResult;
import com.dranenor.zwanooutils.Md5;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SpeedTestActivityTest extends StubTestCase {

    @Test
    public void speedTestMeasuresPostsAndStoresTheResult() throws Exception {
        loadServerList();
        Robolectric.buildActivity(SpeedTestActivity.class).setup();
        waitFor("stored result", () -> SpeedTestDB.getResultsCount() == 1);

        List<Map<String, String>> posted = sStub.getResults();
        assertEquals(1, posted.size());
        TestResult stored = SpeedTestDB.getResult(1000);
        assertTrue(stored.getLatency() > 0);
        assertTrue(stored.getDownload() > 0);
        assertTrue(stored.getUpload() > 0);
        Map<String, String> post = posted.get(0);
        assertEquals(Integer.toString(stored.getLatency()), post.get("ping"));
        assertEquals(Md5.encode(post.get("upload") + "-" + post.get("download") + "-" + post.get("ping") + "-lol"), post.get("hash"));
        assertEquals("127.0.0.1", stored.getExternalIp());
        // The closest server to the feed's client location, Amsterdam.
        assertEquals(101, stored.getServerId());
    }

    @Test
    public void unreachableNetworkShowsTheMessageAndTheRestartButton() throws Exception {
        loadServerList();
        sStub.stop();
        sStub = null;
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        TextView message = activity.findViewById(R.id.messagelabel);
        String failure = activity.getString(R.string.could_not_connect_to_the_network_dot_please_check_your_connection_and_try_again_dot);
        waitFor("failure message", () -> failure.equals(message.getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.restartarea).getVisibility());
        assertEquals(0, SpeedTestDB.getResultsCount());
    }
}
