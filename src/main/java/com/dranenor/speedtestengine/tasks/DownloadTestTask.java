package com.dranenor.speedtestengine.tasks;

import android.os.SystemClock;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.SpeedTestEngine;
import com.dranenor.speedtestengine.SpeedTestType;
import com.dranenor.speedtestengine.TestParameters;
import com.dranenor.speedtestengine.TestParametersTransfer;
import com.dranenor.speedtestengine.TestTaskCallbacks;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Download speed test made of parallel SpeedTasks, each of which reads the URL and counts the
 * bytes until the test length runs out, the byte cap is met or the body ends.
 */
public class DownloadTestTask extends SpeedTestTask
{
    private static final String LOGTAG = "DownloadTestTask";

    /** Byte cap for one download: 4 * 1024 * 1024 = 4194304. */
    private static final int MAXSIZE = 4 * (1024 * 1024);

    public DownloadTestTask(TestTaskCallbacks callbacks, int numberOfThreads) {
        super(callbacks, numberOfThreads);
    }

    @Override
    protected SpeedTask getTaskInstance(int threadId) {
        return new DownloadSpeedTask(threadId, new TestParametersTransfer(SpeedTestType.Download));
    }

    @Override
    protected SpeedTestType getSpeedTestType() {
        return SpeedTestType.Download;
    }

    protected class DownloadSpeedTask extends SpeedTask
    {
        private final int mTestLength;

        public DownloadSpeedTask(int threadId, TestParametersTransfer result) {
            super(threadId, result);
            mTestLength = DownloadTestTask.this.getTestLength();
        }

        @Override
        protected TestParameters doInBackground(URL... params)
        {
            TestParametersTransfer result = (TestParametersTransfer) getResult();
            int totalBytesRead = 0;
            HttpURLConnection connection = null;
            try {
                setStartTime(SystemClock.uptimeMillis());
                result.clearBytes();
                result.clearProgress();
                publishProgress();

                connection = (HttpURLConnection) params[0].openConnection();
                connection.setUseCaches(false);
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[16 * 1024];
                long timeOfLastProgressUpdate = SystemClock.uptimeMillis();
                // As in the upload, the first update comes after 150 ms and the next ones 30 ms
                // apart.
                long minTimeBetweenProgressUpdates = 150;
                int read = 0;
                while (!getCancelled() && !getCompleted() && totalBytesRead < MAXSIZE
                        && (read = in.read(buffer)) != -1) {
                    totalBytesRead += read;
                    long currentTime = SystemClock.uptimeMillis();
                    if (currentTime > timeOfLastProgressUpdate + minTimeBetweenProgressUpdates) {
                        result.setBytes(totalBytesRead);
                        result.setProgress(getProgress(totalBytesRead));
                        publishProgress();
                        timeOfLastProgressUpdate = currentTime;
                        minTimeBetweenProgressUpdates = 30;
                    }
                }
                in.close();
                // The last count is always published, so a download shorter than the first
                // update interval still reports its speed.
                result.setBytes(totalBytesRead);
                result.setProgress(getProgress(totalBytesRead));
                publishProgress();
                success();
            } catch (IOException e) {
                SpeedTestEngine.getInstance().getLogger().e(LOGTAG, "Download test IO failed", e);
                failed(SpeedTestError.TEST_RUN_IO);
            } catch (Exception e) {
                SpeedTestEngine.getInstance().getLogger().e(LOGTAG, "Download test failed", e);
                failed(SpeedTestError.TEST_RUN);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            setCompleted(true);
            return result;
        }

        /**
         * The larger of the byte share and the time share; marks the task completed once the
         * test length has run out.
         */
        protected float getProgress(int totalBytesRead)
        {
            double perByte = totalBytesRead / (double) MAXSIZE;
            double perTime = (SystemClock.uptimeMillis() - getStartTime()) / (double) mTestLength;
            if (perTime >= 1.0) {
                setCompleted(true);
            }
            return (float) Math.min(1.0, Math.max(perByte, perTime));
        }
    }
}
