package com.dranenor.speedtestengine.tasks;

import android.os.Handler;
import android.os.Looper;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.TestTaskCallbacks;

import java.net.URL;

/**
 * One test step run against a URL off the main thread; its callbacks are run on the main thread.
 * A task that has not failed reads as successful.
 */
public abstract class TestTask {
    /** Test length in milliseconds. */
    private int mTestLength = 10000;
    private volatile boolean mCancelled = false;
    private volatile SpeedTestError mError = SpeedTestError.None;
    protected final TestTaskCallbacks mCallbacks;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected TestTask(TestTaskCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Starts the test on the given URL; onBeginTest is run first.
     */
    public abstract void testStart(URL url);

    public void setTestLength(int testLength) {
        mTestLength = testLength;
    }

    public int getTestLength() {
        return mTestLength;
    }

    public boolean getSuccess() {
        return mError == SpeedTestError.None;
    }

    public SpeedTestError getError() {
        return mError;
    }

    protected void setError(SpeedTestError error) {
        mError = error;
    }

    public void cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
    }

    protected boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Runs the runnable on the main thread, after what was posted before it.
     */
    protected void runOnMainThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
