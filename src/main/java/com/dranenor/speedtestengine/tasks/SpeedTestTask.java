/*
 * Runs one transfer test as several SpeedTasks in parallel, each on its own thread against the
 * same URL. testStart builds the tasks from getTaskInstance, sets the running count and start
 * time, posts onBeginTest and starts the threads. Any task's publishProgress posts a combined
 * reading from getTotal, which sums the threads' byte counts and averages their progress. When the
 * last thread finishes, taskFinished posts either completion or failure, based on whether any
 * thread failed. Task failures reach the shared error through failed, under this object's lock.
 */
package com.dranenor.speedtestengine.tasks;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.SpeedTestType;
import com.dranenor.speedtestengine.TestParameters;
import com.dranenor.speedtestengine.TestParametersTransfer;
import com.dranenor.speedtestengine.TestTaskCallbacks;

import java.net.URL;

/**
 * A transfer test made of numberOfThreads SpeedTasks on the same URL. Their byte counts are
 * summed into one speed, in bytes per second since the test began, and their progress averaged.
 */
public abstract class SpeedTestTask extends TestTask {
    private final int mNumberOfThreads;
    private SpeedTask[] mTasks = null;
    private long mStartNanos = 0;
    private int mRunningTasks = 0;

    protected SpeedTestTask(TestTaskCallbacks callbacks, int numberOfThreads) {
        super(callbacks);
        // At least one thread, so a count of 0 or less still runs a test and getTotal never
        // divides by zero.
        mNumberOfThreads = Math.max(1, numberOfThreads);
    }

    protected abstract SpeedTask getTaskInstance(int threadId);

    protected abstract SpeedTestType getSpeedTestType();

    @Override
    public void testStart(final URL url) {
        setError(SpeedTestError.None);
        mTasks = new SpeedTask[mNumberOfThreads];
        for (int i = 0; i < mNumberOfThreads; i++) {
            mTasks[i] = getTaskInstance(i);
        }
        // Set before any thread starts, so the countdown in taskFinished covers every task.
        mRunningTasks = mNumberOfThreads;
        // Speed is counted from here for all threads, so connect time lowers it.
        mStartNanos = System.nanoTime();
        runOnMainThread(new Runnable() {
            public void run() {
                mCallbacks.onBeginTest();
            }
        });
        for (final SpeedTask task : mTasks) {
            new Thread(new Runnable() {
                public void run() {
                    task.doInBackground(url);
                    taskFinished();
                }
            }, "SpeedTask-" + task.mThreadId).start();
        }
    }

    /**
     * The readings of all threads as one: their bytes summed, their progress averaged and the
     * speed of the sum over the time since the test began.
     */
    private synchronized TestParametersTransfer getTotal() {
        TestParametersTransfer total = new TestParametersTransfer(getSpeedTestType());
        long bytes = 0;
        float progress = 0f;
        for (SpeedTask task : mTasks) {
            bytes += task.mResult.getBytes();
            progress += task.mResult.getProgress();
        }
        // At least 1 ns, so a reading at the very start cannot divide by zero.
        long elapsedNanos = Math.max(1L, System.nanoTime() - mStartNanos);
        // Bytes are summed as a long and capped at Integer.MAX_VALUE to fit the int field.
        total.setBytes((int) Math.min(Integer.MAX_VALUE, bytes));
        // Progress 0.5, 1.0 and 0.9 on three threads gives 2.4 / 3 = 0.8.
        total.setProgress(Math.min(1f, progress / mTasks.length));
        // 2,000,000 bytes after 0.5 s is 2,000,000 * 1,000,000,000 / 500,000,000 = 4,000,000 bytes
        // per second.
        total.setSpeed((int) Math.min(Integer.MAX_VALUE, bytes * 1000000000L / elapsedNanos));
        total.setSuccess(getSuccess());
        return total;
    }

    private void publishTotal() {
        final TestParametersTransfer total = getTotal();
        runOnMainThread(new Runnable() {
            public void run() {
                mCallbacks.onTestUpdate(total);
            }
        });
    }

    private void taskFinished() {
        boolean allFinished;
        // The decrement and test happen under the lock, so exactly one thread sees zero and
        // reports the end once.
        synchronized (this) {
            mRunningTasks--;
            allFinished = (mRunningTasks == 0);
        }
        if (allFinished) {
            final TestParametersTransfer total = getTotal();
            runOnMainThread(new Runnable() {
                public void run() {
                    // Success is read when the runnable runs on the main thread, after every
                    // thread has finished.
                    if (getSuccess()) {
                        mCallbacks.onTestComplete(total);
                    } else {
                        mCallbacks.onTestFailed(getError(), total);
                    }
                }
            });
        }
    }

    /**
     * One connection of the test, run on its own thread.
     */
    protected abstract class SpeedTask {
        private final int mThreadId;
        private final TestParametersTransfer mResult;
        /**
         * Volatile so the transfer loop sees a completion set from another thread.
         */
        private volatile boolean mCompleted = false;
        /**
         * Its unit is whatever the subclass passes; the download task uses
         * SystemClock.uptimeMillis.
         */
        private long mStartTime = 0;

        protected SpeedTask(int threadId, TestParametersTransfer result) {
            mThreadId = threadId;
            mResult = result;
        }

        protected abstract TestParameters doInBackground(URL... params);

        protected TestParameters getResult() {
            return mResult;
        }

        /**
         * Reports the readings of every thread so far.
         */
        protected void publishProgress() {
            // Each thread's update posts the sum of all threads, so callbacks get combined
            // readings, never a single thread's.
            publishTotal();
        }

        protected boolean getCompleted() {
            return mCompleted;
        }

        protected void setCompleted(boolean completed) {
            mCompleted = completed;
        }

        protected boolean getCancelled() {
            return isCancelled();
        }

        protected void setStartTime(long startTime) {
            mStartTime = startTime;
        }

        protected long getStartTime() {
            return mStartTime;
        }

        protected void success() {
            mResult.setSuccess(true);
        }

        /**
         * Fails the whole test; the first error is the one reported.
         */
        protected void failed(SpeedTestError error) {
            // This thread's reading is marked failed, which the combined reading reflects through
            // getSuccess.
            mResult.setSuccess(false);
            // The check and the set happen under the outer task's lock, so threads failing
            // together cannot interleave between them.
            synchronized (SpeedTestTask.this) {
                if (getSuccess()) {
                    setError(error);
                }
            }
        }
    }
}
