/*
 * Runs the upload part of a speed test. For each thread, a task opens a plain TCP socket to the
 * URL's host and writes a hand-built HTTP POST header with a fixed Content-Length. It then keeps
 * writing one filler buffer until the byte cap, the test time, cancellation or a disconnected
 * socket stops it. Progress is the larger of the byte share and the time share, and a time share
 * of 1.0 marks the task completed, which ends the loop. Each thread's task owns its socket,
 * streams and error, while the outer class supplies the task instances, the test type, the test
 * length and a debug flag shared by its tasks. doInBackground drives processUpload, then closes
 * the socket and turns the recorded error into a success or failure callback.
 */
package com.dranenor.speedtestengine.tasks;

import android.os.SystemClock;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.SpeedTestEngine;
import com.dranenor.speedtestengine.SpeedTestType;
import com.dranenor.speedtestengine.TestParameters;
import com.dranenor.speedtestengine.TestParametersTransfer;
import com.dranenor.speedtestengine.TestTaskCallbacks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class UploadTestTask extends SpeedTestTask
{
    private static final String LOGTAG = "UploadTestTask";

    /**
     * Byte cap for one upload: 2 * 1024 * 1024 = 2097152. It is sent as Content-Length, and
     * getProgress measures the byte share against it.
     */
    private static final int MAXSIZE = 2 * (1024 * 1024);
    /**
     * Always true, so when no upload buffer size is configured the socket's send buffer is
     * enlarged from its default by the rule in processUpload.
     */
    private static final boolean SEND_BUFFER_CALCULATION  = true;
    /**
     * One flag shared by every UploadSpeedTask of this instance: each task's constructor
     * overwrites it from the engine's debug setting, and it gates the verbose log lines.
     */
    private boolean mDebugging = false;

    public UploadTestTask(TestTaskCallbacks callbacks, int numberOfThreads) {
        super(callbacks, numberOfThreads);
    }

    /**
     * Builds the upload task for one thread id.
     */
    @Override
    protected SpeedTask getTaskInstance(int threadId) {
        // Each call gets its own result holder tagged as Upload, so threads never share byte or
        // progress counters.
        return new UploadSpeedTask(threadId, new TestParametersTransfer(SpeedTestType.Upload));

    }

    @Override
    protected SpeedTestType getSpeedTestType() {
        return SpeedTestType.Upload;
    }

    /**
     * One connection's upload, run through doInBackground. It owns mSocket and its streams and
     * releases them only through resetSocketAndStreams.
     */
    protected class UploadSpeedTask extends SpeedTask
    {
        // test length in milliseconds
        private int mTestLength = 10000;
        /**
         * Used only to tag log messages.
         */
        private int mThreadId = -1;

        private Socket mSocket = null;
        private OutputStream mOutputStream = null;
        private InputStream mInputStream = null;
        /**
         * True once resetSocketAndStreams has run. After that, isSocketConnected reports false
         * without touching mSocket, and a later IOException is not recorded as an error.
         * processUpload clears it before opening a new socket.
         */
        private boolean mSocketAndStreamsReset = false;

        /**
         * Each thread's UploadSpeedTask keeps its own error, so one thread's failure neither
         * clears nor fails another. doInBackground resets it to None at its start.
         */
        private SpeedTestError mError = SpeedTestError.None;

        public UploadSpeedTask(int threadId, TestParametersTransfer result) {
            super(threadId, result);
            mThreadId = threadId;
            // Writes the outer class's shared flag, so the last task built decides verbose logging
            // for all of them.
            mDebugging = SpeedTestEngine.getInstance().isDebug();
            mTestLength = UploadTestTask.this.getTestLength();
        }

        @Override
        protected TestParameters doInBackground(URL... params)
        {
            // The cast relies on the holder being the TestParametersTransfer handed to the
            // constructor by getTaskInstance.
            TestParametersTransfer testResults = (TestParametersTransfer) getResult();
            try {
                mError = SpeedTestError.None;
                // The start time is taken before connecting, so connection setup counts toward the
                // time share in getProgress.
                setStartTime(SystemClock.uptimeMillis());
                // Only the first URL is used. processUpload catches its own exceptions and records
                // them in mError, so this catch mainly sees an empty params array.
                processUpload(params[0], testResults);
                // Runs after processUpload returns on every path it catches. If processUpload
                // already reset after an IOException, the flag turns this call into a no-op.
                resetSocketAndStreams();
            }
            catch (Exception e) {
                SpeedTestEngine.getInstance().getLogger().e(LOGTAG, e.getMessage());
                mError = SpeedTestError.TEST_RUN;
            }
            // The error alone decides the outcome: a run cut short by cancel or the time limit
            // still reports success if no exception was recorded.
            if (mError == SpeedTestError.None) {
                testResults.setSuccess(true);
                success();
            } else {
                testResults.setSuccess(false);
                failed(mError);
            }
            // Set on both paths after the callbacks, so the task reads as completed only once
            // success or failure has been reported.
            setCompleted(true);
            return testResults;
        }


        private void processUpload(URL urlconn, TestParametersTransfer result)
        {
            // Counts whole buffers written. An int is enough because the loop stops near the cap
            // of about two million bytes.
            int totalBytesWritten = 0;
            int maxSize = MAXSIZE;


            try {

                // URL.getPort gives -1 when the URL names no port, and the connection then falls
                // back to 80.
                int port = urlconn.getPort();
                if (port < 0) {
                    port = 80;
                }

                String host = urlconn.getHost();

                // Cleared before the new socket exists, so isSocketConnected and
                // resetSocketAndStreams treat this connection as live.
                mSocketAndStreamsReset = false;
                // Connects immediately. A host that cannot be resolved or reached raises an
                // IOException, which is handled in the IOException catch below with nothing
                // written.
                mSocket = new Socket(host, port);
                // A configured size is applied as is. A zero or negative value other than -1 makes
                // setSendBufferSize throw IllegalArgumentException, which lands in the generic
                // catch as TEST_RUN.
                int newBufferSize = SpeedTestEngine.getInstance().getUploadBufferSize();
                // -1 means no buffer size is configured
                if (newBufferSize != -1) {
                    mSocket.setSendBufferSize(newBufferSize);

                    if(mDebugging) SpeedTestEngine.getInstance().getLogger().v(LOGTAG, "using calculate send buffer size" + newBufferSize);

                } else if(SEND_BUFFER_CALCULATION) {

                    int origBufferSize = mSocket.getSendBufferSize();
                    // Doubles the platform default, capped at 400 * 1024 = 409600. For example,
                    // 131072 becomes 262144, while 262144 would double to 524288 and is cut to
                    // 409600.
                    newBufferSize = Math.min(400 * 1024, origBufferSize * 2);
                    mSocket.setSendBufferSize(newBufferSize);

                    if(mDebugging) SpeedTestEngine.getInstance().getLogger().v(LOGTAG, "old buffer size: " + origBufferSize + "  new buffer size: " + newBufferSize);
                }

                mOutputStream = mSocket.getOutputStream();
                mInputStream = new DataInputStream(mSocket.getInputStream());

                // Fields in order: request path, host, an optional :port suffix and
                // Content-Length. The body begins with test= straight after the blank line, and
                // those five bytes travel with the header, so they are not added to
                // totalBytesWritten.
                String requestFmt = "POST %s HTTP/1.1\r\nHost: %s%s\r\n" +
                        "User-Agent: AndroidSpeedtest\r\n" +
                        "Content-Length: %d\r\n" +
                        "Content-Type: application/x-www-form-urlencoded\r\n" +
                        "\r\n" +
                        "test=";
                String postHeaderUrl =  urlconn.getPath();
                String postHeaderHost =  urlconn.getHost();
                String postHeaderPort = "";
                // The Host line omits the port for 80 or for no explicit port. For example, a URL
                // on port 8080 gives Host: name:8080.
                if (urlconn.getPort() != 80 && urlconn.getPort() != -1)
                    postHeaderPort = String.format(":%d",urlconn.getPort());

                // Content-Length is always the cap, 2097152, whatever the loop later ends up
                // writing.
                String httpSendHeader = String.format(requestFmt,postHeaderUrl ,postHeaderHost,postHeaderPort,maxSize);

                if (SpeedTestEngine.getInstance().isDebug())
                    SpeedTestEngine.getInstance().getLogger().v(LOGTAG, "Upload header:\n" + httpSendHeader);
                byte[] httpSendHeaderBytes = httpSendHeader.getBytes("UTF8");
                // The header is flushed before any body bytes, so the server gets the whole
                // request line and headers first.
                mOutputStream.write(httpSendHeaderBytes);
                mOutputStream.flush();
                // One filler payload, built once and rewritten on every pass. Its byte length,
                // len, is the step by which totalBytesWritten grows.
                byte[] buffer = "abcdefghijklmnopqrstuvwxyz0123456789".
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").

                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").

                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").
                        concat("abcdefghijklmnopqrstuvwxyz0123456789").

                        getBytes("UTF8");

                int len = buffer.length;

                // Only seeds the time of the last update, so the first update waits a full
                // interval from here.
                long uploadLoopStartTime = SystemClock.uptimeMillis();
                long uploadTimeOfLastProgressUpdate = uploadLoopStartTime;
                // The first update waits more than 150 ms. After it fires, the gap drops to 30 ms
                // for the rest of the loop.
                long minTimeBetweenProgressUpdates = 150;

                // clear results before we start
                result.clearBytes();
                // Resets the holder, so counts left from an earlier run never leak into this one.
                result.clearProgress();

                // Publishes the zeroed state, so listeners see the test start before any byte goes
                // out.
                publishProgress();
                // getCompleted only turns true when getProgress finds the test length has elapsed,
                // and that happens at progress updates. So the time limit is checked at those
                // points, not on every write. The byte check counts whole buffers, so the loop
                // ends on the first pass that brings the total to the cap or beyond it.
                while (!getCancelled() && !getCompleted() && totalBytesWritten < maxSize && isSocketConnected()) {
                    // A write can block while the socket's send buffer is full, so the pace of the
                    // loop follows what the network drains.
                    mOutputStream.write(buffer);
                    mOutputStream.flush();
                    long currenttime = SystemClock.uptimeMillis();
                    totalBytesWritten += len;

                    // Throttles updates so small fast writes do not flood publishProgress. The
                    // final count is published once the loop ends.
                    if (currenttime > uploadTimeOfLastProgressUpdate + minTimeBetweenProgressUpdates) {

                        // Besides returning the share, this call may set the completed flag that
                        // the loop condition reads on its next pass.
                        float progressValue = getProgress(totalBytesWritten);

                        result.setBytes(totalBytesWritten);
                        result.setProgress(progressValue);
                        if(mDebugging) SpeedTestEngine.getInstance().getLogger().v(LOGTAG, "v1 " + totalBytesWritten + " " + len + "  " + (currenttime - uploadTimeOfLastProgressUpdate));
                        publishProgress();
                        uploadTimeOfLastProgressUpdate = currenttime;
                        // After the first update, progress is reported about every 30 ms.
                        minTimeBetweenProgressUpdates = 30;
                    }
                }
                // Publishes the final count, so an upload shorter than the first update interval
                // still reports its speed.
                result.setBytes(totalBytesWritten);
                // This getProgress call can also mark the task completed if the time ran out
                // during the last writes.
                result.setProgress(getProgress(totalBytesWritten));
                publishProgress();
            } catch (IOException e) {
                // Keeps the bytes written since the last progress update.
                result.setBytes(totalBytesWritten);
                // The log says whether the socket had already been reset when the failure came.
                SpeedTestEngine.getInstance().getLogger().e(LOGTAG, String.format("Upload test IO failed: %s  threadId=%d", (mSocketAndStreamsReset) ? "reset" : "not-reset", mThreadId), e);
                // Only an IOException raised while the socket was still open records TEST_RUN_IO.
                // One that comes after a reset leaves mError unchanged.
                if (!mSocketAndStreamsReset) {
                    mError = SpeedTestError.TEST_RUN_IO;
                }
                // Closes right away, so doInBackground's later reset call does nothing.
                resetSocketAndStreams();
            }
            catch (Exception e) {
                SpeedTestEngine.getInstance().getLogger().e(LOGTAG, String.format("Upload test failed: %s  threadId=%d", (mSocketAndStreamsReset) ? "reset" : "not-reset", mThreadId), e);
                // Other failures, such as a rejected send buffer size, record a run error. The
                // socket is not closed here but by doInBackground's resetSocketAndStreams once
                // this method returns.
                mError = SpeedTestError.TEST_RUN;
            }
        }

        /**
         * Checked on each loop pass. It returns false once the socket has been reset, so the loop
         * never calls isConnected on a nulled socket. Socket.isConnected stays true after a
         * successful connect even if the peer hangs up, so a dropped peer usually shows up as a
         * write IOException instead.
         */
        private boolean isSocketConnected() {
            boolean retval = false;
            if (!mSocketAndStreamsReset) {
                retval = mSocket.isConnected();
            }
            return retval;
        }

        /**
         * Runs only once per connection: the flag is set before anything is closed, so any later
         * call returns without effect. It closes the output stream, then the input stream, then
         * the socket, and any exception from these steps is dropped.
         */
        private void resetSocketAndStreams() {
            try {
                if (!mSocketAndStreamsReset) {
                    if (mDebugging) SpeedTestEngine.getInstance().getLogger().v(LOGTAG, "resetSocketAndStreams");
                    mSocketAndStreamsReset = true;
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                    if (mInputStream != null) {
                        mInputStream.close();
                    }
                    // mSocket is set to null only when it was still open here.
                    if (mSocket != null && !mSocket.isClosed()) {
                        mSocket.close();
                        mSocket = null;
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        /**
         * Returns the larger of the byte share and the time share, and marks the task completed
         * once the test time is used up. For example, 1048576 bytes after 2500 ms of a 10000 ms
         * test gives 0.5 by bytes and 0.25 by time, so 0.5.
         */
        protected float getProgress(int totalBytesReadOrWritten)
        {
            double result = 0;
            // The share of the fixed cap, so one thread that writes 2097152 bytes reaches 1.0 by
            // bytes.
            double perByte = totalBytesReadOrWritten / (double) MAXSIZE;

            // Elapsed time since doInBackground set the start time, in whole milliseconds.
            int mSecTime = (int) (SystemClock.uptimeMillis() - getStartTime());
            double perTime = ((double) mSecTime) / mTestLength;

            // This side effect is how the upload loop learns that the time is up, since the loop
            // itself never compares clocks.
            if (perTime >= 1.0) {
                setCompleted(true);
            }

            // Not clamped: past the test length the time share exceeds 1.0, for example 11000 ms
            // of 10000 gives 1.1.
            result = Math.max(perByte, perTime);

            return (float) result;
        }
    }
}
