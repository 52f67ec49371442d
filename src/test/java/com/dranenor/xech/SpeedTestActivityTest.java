/*
 * Runs a full speed test against the stub's servers and checks what is posted and stored. It then
 * checks the failure path with the stub stopped, and finally the gauge and ping widgets on their
 * own. The first two tests call loadServerList beforehand, so the activity has servers and engine
 * settings. The widget test inflates the layout without an activity and attaches it to one only
 * when posted animations must run.
 */
package com.dranenor.xech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.TestResult;
import com.dranenor.xech.widgets.GaugeView;
import com.dranenor.xech.widgets.PingView;
import com.dranenor.zwanooutils.Md5;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SpeedTestActivityTest extends StubTestCase {

    @Test
    public void speedTestMeasuresPostsAndStoresTheResult() throws Exception {
        loadServerList();
        Robolectric.buildActivity(SpeedTestActivity.class).setup();
        // The test runs in the background; waitFor keeps the looper turning until its result row
        // appears.
        waitFor("stored result", () -> SpeedTestDB.getResultsCount() == 1);

        List<Map<String, String>> posted = sStub.getResults();
        assertEquals(1, posted.size());
        // 1000 is the id the stub answers for the first result posted to it, and the app stores
        // the result under that id.
        TestResult stored = SpeedTestDB.getResult(1000);
        assertTrue(stored.getLatency() > 0);
        assertTrue(stored.getDownload() > 0);
        assertTrue(stored.getUpload() > 0);
        Map<String, String> post = posted.get(0);
        assertEquals(Integer.toString(stored.getLatency()), post.get("ping"));
        // The hash is the MD5 of the posted upload, download and ping joined with dashes plus a
        // fixed suffix, checked from the stub's copy of the form.
        assertEquals(Md5.encode(post.get("upload") + "-" + post.get("download") + "-" + post.get("ping") + "-lol"), post.get("hash"));
        assertEquals("127.0.0.1", stored.getExternalIp());
        // The closest server to the feed's client location, Amsterdam.
        assertEquals(101, stored.getServerId());
    }

    @Test
    public void unreachableNetworkShowsTheMessageAndTheRestartButton() throws Exception {
        loadServerList();
        // Stopped after the list is loaded, so only the test's own requests fail; the null lets
        // the next setup start a new stub.
        sStub.stop();
        sStub = null;
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        TextView message = activity.findViewById(R.id.messagelabel);
        String failure = activity.getString(R.string.could_not_connect_to_the_network_dot_please_check_your_connection_and_try_again_dot);
        waitFor("failure message", () -> failure.equals(message.getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.restartarea).getVisibility());
        assertEquals(0, SpeedTestDB.getResultsCount());
    }

    @Test
    public void gaugeStartsAtZeroKbpsAndPingRingsFadeIn() throws Exception {
        View layout = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.speedtest, null);
        GaugeView gauge = layout.findViewById(R.id.gaugeview);
        // An exact 400 by 400 size gives the gauge a layout, so its labels and needle matrix are
        // set.
        gauge.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        gauge.layout(0, 0, 400, 400);
        List<String> labels = new ArrayList<String>();
        float needleAngle = Float.NaN;
        for (int i = 0; i < gauge.getChildCount(); i++) {
            View child = gauge.getChildAt(i);
            if (child instanceof TextView) {
                labels.add(((TextView) child).getText().toString());
            } else if (child instanceof ImageView && ((ImageView) child).getScaleType() == ImageView.ScaleType.MATRIX) {
                float[] values = new float[9];
                ((ImageView) child).getImageMatrix().getValues(values);
                // For a rotation by angle a, the matrix holds sin a at MSKEW_Y and cos a at
                // MSCALE_X, times any scale, so atan2 returns a; at -105 degrees these are about
                // -0.966 and -0.259. NaN remains if no matrix-scaled image is found, which fails
                // the check below.
                needleAngle = (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
            }
        }
        assertTrue(labels.toString(), labels.contains(gauge.getContext().getString(R.string.kbps)));
        // Speed 0 is at -105 degrees on the dial.
        assertEquals(-105f, needleAngle, 0.01f);

        // Attached to a window, so the rings' posted pulses run.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(layout);
        PingView ping = layout.findViewById(R.id.pingview);
        ping.setValue(30);
        shadowOf(Looper.getMainLooper()).idle();
        Animation pulse = ping.getChildAt(1).getAnimation();
        // Sizes and a start time of 1000 ms let a request for time 1000 yield the first frame,
        // whose alpha is 0.
        pulse.initialize(10, 10, 10, 10);
        pulse.setStartTime(1000);
        Transformation firstFrame = new Transformation();
        pulse.getTransformation(1000, firstFrame);
        assertEquals(0f, firstFrame.getAlpha(), 0.01f);
    }
}
