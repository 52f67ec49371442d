/*
 * Measures latency by timing full HTTP fetches of one URL, one after another on a single
 * background thread. testStart clears the error, posts onBeginTest and starts that thread;
 * runSamples times each fetch through samplePing, posts each reading with the lowest ping so far,
 * then posts the final lowest ping. Cancelling ends the loop before the next sample, and the test
 * still completes with what was gathered. An IOException on any sample ends the test with
 * TEST_RUN_IO.
 */
package com.dranenor.speedtestengine.tasks;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.SpeedTestEngine;
import com.dranenor.speedtestengine.TestParametersLatency;
import com.dranenor.speedtestengine.TestTaskCallbacks;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the URL sampleCount times, each on a new connection, and reports each sample's ping in
 * milliseconds, counted up to the next whole millisecond, and the lowest ping when done.
 */
public class LatencyTestTask extends TestTask {
    private static final String LOGTAG = "LatencyTestTask";

    /**
     * Timeouts below are in milliseconds, handed to HttpURLConnection: 10000 is 10 seconds for the
     * connect and for each read.
     */
    private int mSampleCount = 5;
    private int mConnectTimeout = 10000;
    private int mReadTimeout = 10000;

    public LatencyTestTask(TestTaskCallbacks callbacks) {
        super(callbacks);
    }

    public void setSampleCount(int sampleCount) {
        mSampleCount = sampleCount;
    }

    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    @Override
    public void testStart(final URL url) {
        setError(SpeedTestError.None);
        runOnMainThread(new Runnable() {
            public void run() {
                mCallbacks.onBeginTest();
            }
        });
        new Thread(new Runnable() {
            public void run() {
                runSamples(url);
            }
        }, LOGTAG).start();
    }

    private void runSamples(URL url) {
        int minPing = Integer.MAX_VALUE;
        try {
            // Cancellation is checked only between samples, so a fetch in progress runs to its end
            // or timeout.
            for (int i = 0; i < mSampleCount && !isCancelled(); i++) {
                int ping = samplePing(url);
                minPing = Math.min(minPing, ping);
                // A new object per sample, because the main thread reads it later while this loop
                // goes on; reusing one would let later samples change a reading already posted.
                final TestParametersLatency sample = new TestParametersLatency();
                sample.setPing(ping);
                sample.setMinPing(minPing);
                // With 5 samples the third reports 3 / 5 = 0.6 and the last 1.0.
                sample.setProgress((i + 1) / (float) mSampleCount);
                sample.setSuccess(true);
                runOnMainThread(new Runnable() {
                    public void run() {
                        mCallbacks.onTestUpdate(sample);
                    }
                });
            }
            final TestParametersLatency result = new TestParametersLatency();
            // Integer.MAX_VALUE means no sample ran, for example when cancelled before the first
            // or with a sample count of 0, and is reported as -1.
            result.setMinPing(minPing == Integer.MAX_VALUE ? -1 : minPing);
            result.setPing(result.getMinPing());
            result.setProgress(1f);
            result.setSuccess(true);
            runOnMainThread(new Runnable() {
                public void run() {
                    mCallbacks.onTestComplete(result);
                }
            });
        } catch (IOException e) {
            SpeedTestEngine.getInstance().getLogger().e(LOGTAG, "Latency test failed", e);
            setError(SpeedTestError.TEST_RUN_IO);
            // A fresh reading, so the failure carries ping -1 and success false, not the samples
            // already taken.
            final TestParametersLatency result = new TestParametersLatency();
            runOnMainThread(new Runnable() {
                public void run() {
                    mCallbacks.onTestFailed(getError(), result);
                }
            });
        }
    }

    /**
     * The time from opening the connection to the end of the body.
     */
    private int samplePing(URL url) throws IOException {
        // Taken before the connection is opened, so the time covers connect, request and reading
        // the whole body.
        long start = System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(mConnectTimeout);
            connection.setReadTimeout(mReadTimeout);
            connection.setUseCaches(false);
            // A fresh connection for each sample, so every ping includes the connect.
            connection.setRequestProperty("Connection", "close");
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            while (in.read(buffer) != -1) {
                // read to the end of the body
            }
            in.close();
        } finally {
            // In finally so the connection is released even when a read throws.
            connection.disconnect();
        }
        // Rounds up: 12.3 ms is 12,300,000 ns; adding 999,999 and dividing by 1,000,000 gives 13,
        // while exactly 12,000,000 ns stays 12.
        return (int) ((System.nanoTime() - start + 999999L) / 1000000L);
    }
}
