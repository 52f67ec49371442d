/*
 * Runs a network speed test session on Android, from fetching the server list to storing the final
 * result. It fetches the server list and can ping several nearby servers to pick the fastest. It
 * then runs an ordered list of steps (latency, download, upload and an optional throttling check),
 * collects the readings into a TestResult, and posts them with device, network and cell details
 * before saving them to a local database. Control moves through callbacks: prepareEngine →
 * retrieveServerList → speedTestReady, then startTest → configureNewTest → nextTest →
 * prepareCurrentTest → startCurrentTest, and each task's completion → currentTestComplete →
 * nextTest until the order runs out, ending in testsComplete → postResultData. The delegate can
 * pause the chain at several points by returning true, then resume it by calling nextTest or
 * startCurrentTest. The flags mEngineBusy, mTestInProgress and mTestTaskInProgress keep runs from
 * overlapping.
 */
package com.dranenor.speedtestengine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.dranenor.compatibility.BuildWrapper;
import com.dranenor.compatibility.SignalStrengthWrapper;
import com.dranenor.delegates.SpeedTestDelegate;
import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.tasks.DownloadTestTask;
import com.dranenor.speedtestengine.tasks.LatencyTestTask;
import com.dranenor.speedtestengine.tasks.TestTask;
import com.dranenor.speedtestengine.tasks.UploadTestTask;
import com.dranenor.zwanooutils.HttpAsyncTask;
import com.dranenor.zwanooutils.HttpAsyncTaskDelegate;
import com.dranenor.zwanooutils.Md5;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Handles all logic for speedtest
 */
public class SpeedTestHandler implements TestTaskCallbacks,
        SpeedTestEngine.SpeedTestEngineDelegate {

    // Constants
    public static final String LOGTAG = "SpeedTestHandler"; 

    // Static Fields
    private static boolean sWifiPermissionChecked = false;
    /**
     * Static, so the cached permission answer is shared by every handler in the process. It is
     * only meaningful once sWifiPermissionChecked is true.
     */
    private static boolean sWifiPermissionEnabled = false;
    
    // Private Fields
    private SpeedTestDelegate mDelegate;
    /**
     * Set while the engine is preparing or a run is starting; prepareEngine and startTest do
     * nothing while it is set. It is cleared by speedTestReady, testsComplete, error,
     * onTestComplete/onTestFailed on failure, and by a later successful server list refresh.
     */
    private boolean mEngineBusy = false;
    /**
     * Becomes true only when a server list fetch reports success, and goes back to false only on a
     * COULD_NOT_DOWNLOAD_SERVERS error. It decides whether prepareEngine fetches again and whether
     * configureNewTestComplete starts the step sequence.
     */
    private boolean mPreperationSuccess = false;

    //current server config
    private ServerConfig mCurrentServerConfig = null;
    /**
     * None before a run, the active step during one, and Complete after testsComplete.
     * onTestUpdate drops readings whose type does not match it.
     */
    protected SpeedTestType mCurrentTestType = SpeedTestType.None;

    //number of tests started
    private int mTestCount = 0;
    
    /**
     * Built by prepareCurrentTest for Latency, Download and Upload steps. onTestComplete and
     * onTestFailed read its success flag and error, so it must belong to the step that is
     * reporting.
     */
    private TestTask mCurrentTestTask = null;
    /**
     * Starts as Mbps and is replaced only when refresh() rereads the stored setting.
     */
    private SpeedUnit mCurrentSpeedUnit = SpeedUnit.Mbps;

    /**
     * When set, configureNewTest writes mInternalServerUrl into the result. Because
     * prepareCurrentTest resolves every test URL from the result's server URL, the tests run
     * against that URL.
     */
    private boolean mInternalServerTest = false;
    private String mInternalServerUrl = null;
    
    private boolean mDebug = false;
    /**
     * Non-null only while a throttling countdown is ticking; cancelTimer cancels it and sets it
     * back to null.
     */
    private Timer mTimer = null;

    /**
     * Replaced by a fresh instance for every run in configureNewTest, so readings from an earlier
     * run are not carried over.
     */
    private TestResult mTestResult = null;

    /**
     * Null until getTestOrder fills in the default. The index starts at -1 so that the first
     * nextTest moves it to 0.
     */
    private List<SpeedTestType> mTestOrder = null;
    private int mTestOrderIndex = -1;
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds this handler. That thread needs a Looper, and the posted countdown ticks and server
     * list reruns run on it.
     */
    private Handler mHandler = new Handler();

    // True while waiting for the closest servers ping to finish before
    // reporting the engine as ready
    private boolean mSpeedTestReadyWaitingForClosestServersPing = false;

    // True while a speed test is running
    private boolean mTestInProgress = false;

    /**
     * State for the sequential closest-server ping. It holds the best server so far, the lowest
     * minimum ping, how many pings finished, how many are wanted, the next list position, and the
     * candidate list.
     */
    private ServerConfig mClosestServerByPing = null;
    private int mClosestServerCompleteCount = 0;
    private int mClosestServerCompleteCountTarget = 0;
    private int mClosestServerMinimumLatency = Integer.MAX_VALUE;
    private int mClosestServerIndex = 0;
    private ArrayList<ServerConfig> mClosestServerList = null;

    /**
     * Checked before each ping in the chain, so setting it stops the chain at the next step rather
     * than interrupting a ping already under way. speedTestReady and testsComplete reset it.
     */
    private boolean mPingForClosestServersCancelled = false;
    /**
     * Limits the ping selection to at most once per preparation; prepareEngine clears it each time
     * it begins.
     */
    private boolean mClosestServersChecked = false;

    /**
     * True from startCurrentTest until currentTestComplete or error. While it is set, nextTest
     * refuses to advance.
     */
    private boolean mTestTaskInProgress = false;
    /**
     * Resolved in prepareCurrentTest and handed to the task in startCurrentTest, so both must run
     * for the same step.
     */
    private URL mCurrentTestURL = null;

    /**
     * After the first successful fetch, later fetches keep the stored servers instead of clearing
     * them and do not report ready again.
     */
    private boolean mServerListFetchComplete = false;
    /**
     * Guards against two fetches at once; a call made while this is set is queued as a rerun
     * instead.
     */
    private boolean mRetrieveServerListRunning = false;

    // This can be set if retrieveServerList was called while it was already
    // running
    // so that we can run it again when the task completes
    private boolean mRunRetrieveServerListAgain = false;
    /**
     * Used only for the distance check after the running fetch ends. The rerun itself asks the
     * engine for its current location.
     */
    private Location mRunRetrieveServerListAgainLocation = null;

    // Throttling count down
    private int mCountdownSecondsLeft = -1;

    // Constructors
    public SpeedTestHandler(SpeedTestDelegate delegate) throws Exception {
        // A delegate is required because almost every step reports to it without a null check.
        if (delegate == null) {
            throw new Exception("Needs delegate");
        }

        this.mDelegate = delegate;
        
        // Registers for the engine's location and server callbacks. The debug flag is read again
        // at each entry point, so a change made after construction still takes effect.
        SpeedTestEngine.getInstance().addDelegate(this);
        this.mDebug = SpeedTestEngine.getInstance().isDebug();
    }

    public boolean getPreperationSuccess() {
        return this.mPreperationSuccess;
    }

    /**
     * Ignored while the engine is busy. If a server list was already fetched successfully, it
     * reports ready at once; otherwise it starts a fetch whose completion calls speedTestReady.
     */
    public void prepareEngine() {

        this.mDebug = SpeedTestEngine.getInstance().isDebug();

        if (!this.mEngineBusy) {
            this.mClosestServersChecked = false;
            this.mDelegate.speedTestPreparingEngine();
            this.mEngineBusy = true;

            if (!this.mPreperationSuccess) {
                this.retrieveServerList(SpeedTestEngine.getInstance()
                        .getLocation());
            } else {
                this.speedTestReady();
            }

        }
    }

    /**
     * When the engine is set to ping more than one server and no ping ran in this preparation,
     * this starts the ping chain but still reports ready at once. The waiting flag makes the end
     * of the chain call this method again, which then skips the ping and reports ready a second
     * time. The delegate can therefore receive speedTestReady twice.
     */
    private void speedTestReady() {

        // Clears any earlier cancellation so that a new ping chain can run.
        this.mPingForClosestServersCancelled = false;

        if (!this.mClosestServersChecked
                && !mSpeedTestReadyWaitingForClosestServersPing
                && SpeedTestEngine.sInstance.getPingClosestServersCount() > 1) {
            this.mSpeedTestReadyWaitingForClosestServersPing = true;
            this.pingClosestServers();
        }

        this.mEngineBusy = false;
        this.mDelegate.speedTestReady();

    }

    /**
     * Ignored while the engine is busy or a run is active. mTestCount counts each run that
     * actually starts.
     */
    public void startTest() {

        this.mDebug = SpeedTestEngine.getInstance().isDebug();

        if (!this.mEngineBusy && !this.mTestInProgress) {
            this.mTestInProgress = true;

            this.mTestCount++;

            this.mTestOrderIndex = -1;
            this.mEngineBusy = true;
            this.mCurrentTestType = SpeedTestType.None;
            // Stops a closest-server ping chain from starting more pings so that it does not
            // compete with the run for bandwidth.
            this.cancelPingForClosestServers();
            this.configureNewTest();
        }
    }

    /**
     * Starts the sequence only after a successful preparation. If the delegate returns true from
     * speedTestsWillStart, the delegate must call nextTest itself.
     */
    private void configureNewTestComplete() {

        if (this.mPreperationSuccess) {
            boolean delegateWillCallNextTest = this.mDelegate
                    .speedTestsWillStart();
            if (!delegateWillCallNextTest) {
                this.nextTest();
            }
        }
    }

    /**
     * Checks connectivity
     */
    public static boolean isOnline(Context context) {

        // A network that is still connecting counts as online; having no active network returns
        // false.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        }

        return (ni.isConnectedOrConnecting());
    }

    private Location getLocation() {
        return SpeedTestEngine.getInstance().getLocation();
    }

    private LocationSource getLocationSource() {
        return SpeedTestEngine.getInstance().getLocationSource();
    }

    private ConnectionType getConnectionType() {
        Context context = SpeedTestEngine.getInstance().getContext();
        return getConnectionType(context);
    }

    /**
     * Wi-Fi takes precedence, then WiMAX by NetworkInfo type, then the telephony network type
     * mapping. An unmapped type, for example one newer than the mapping, comes back Unknown and is
     * reported as Cell. If anything throws, the initial Cell value is returned.
     */
    public static ConnectionType getConnectionType(Context context) {
        ConnectionType type = ConnectionType.Cell;

        if (SpeedTestEngine.isWifiConnected(context)) {
            type = ConnectionType.Wifi;
        } else {
            int networkType = -1;
            try {
                NetworkInfo ni = SpeedTestEngine.getNetworkInfo(context);
                if (ni != null 
                        && ni.getType() == ConnectivityManager.TYPE_WIMAX){
                    type = ConnectionType.WiMax;
                } else {
                    networkType = SpeedTestEngine.getNetworkType(context);

                    // default to cell if can't figure out connection
                    // type, this will help if networkType is new and not included
                    type = ConnectionType.fromNetworkType(networkType);
                    if (type == ConnectionType.Unknown){
                        type = ConnectionType.Cell;
                    }
                }
            } catch (Exception ex) {
                SpeedTestEngine.getInstance().getLogger()
                        .e(LOGTAG, ex.getLocalizedMessage());
            }
        }

        return type;
    }


    /**
     * Returns the raw ConnectivityManager type constant of the active network, or -1 when there is
     * no network info.
     */
    private int getDataConnectionType() {
        Context context = SpeedTestEngine.getInstance().getContext();

        NetworkInfo ni = SpeedTestEngine.getNetworkInfo(context);
        return ni != null ? ni.getType() : -1;
    }

    /**
     * Runs at most once per preparation. It resets the accumulators, sets the target to the
     * configured count and loads candidates from SpeedTestDB for the device position before
     * starting the chain. A setup exception is only logged.
     */
    private void pingClosestServers() {
        if (!mClosestServersChecked) {
            mClosestServersChecked = true;

            if (SpeedTestEngine.getInstance().getPingClosestServersCount() > 1) {
                try {
                    this.mClosestServerCompleteCount = 0;
                    this.mClosestServerByPing = null;
                    this.mClosestServerMinimumLatency = Integer.MAX_VALUE;
                    this.mClosestServerCompleteCountTarget = SpeedTestEngine
                            .getInstance().getPingClosestServersCount();
                    this.mClosestServerIndex = 0;

                    if (mDebug) {
                        SpeedTestEngine
                                .getInstance()
                                .getLogger()
                                .v(LOGTAG,
                                        String.format(
                                                "Select server of %d server(s) based on ping",
                                                mClosestServerCompleteCountTarget));
                    }

                    mDelegate.speedTestFindingClosestServer(SpeedTestEngine
                            .getInstance().getPingClosestServersCount());
                    Location location = getLocation();
                    if (location == null) {
                        // A Location built without a fix has latitude and longitude 0.0, so the
                        // server query then uses 0,0.
                        location = new Location("Fake");
                    }

                    if (mDebug) {
                        SpeedTestEngine.getInstance().getLogger()
                                .v(LOGTAG,
                                        String.format(
                                                "pingClosestServers using lat=%f lon=%f",
                                                location.getLatitude(),
                                                location.getLongitude()));
                    }

                    this.mClosestServerList = SpeedTestDB.getClosestServers(
                            location.getLatitude(), location.getLongitude());
                    pingForClosestServerNext();
                } catch (Exception ex) {
                    Log.e(LOGTAG, "pingClosestServers failed", ex);
                }
            }
        }
    }

    /**
     * Only sets a flag; the chain stops the next time pingForClosestServerNext runs.
     */
    public void cancelPingForClosestServers() {
        this.mPingForClosestServersCancelled = true;
    }

    /**
     * Pings one server at a time: each latency task's completion or failure advances the index and
     * calls this again. It stops when the list is used up or enough pings have finished. For
     * example, with a target of 3 and five servers, if the second server fails during setup the
     * target drops to 2; the first and third then complete and the chain ends after trying three
     * servers.
     */
    private void pingForClosestServerNext() {
        if (mPingForClosestServersCancelled) {
            if (mDebug) {
                SpeedTestEngine.getInstance().getLogger()
                        .v(LOGTAG, "pingForClosestServerNext cancelled");
            }
        } else {
            // The list is always set by pingClosestServers before the first call here.
            final int closestServersCount = mClosestServerList.size();

            if (mClosestServerIndex < closestServersCount
                    && mClosestServerCompleteCount < mClosestServerCompleteCountTarget) {

                try {
                    final ServerConfig server = mClosestServerList
                            .get(mClosestServerIndex);
                    LatencyTestTask latencyTestTask = new LatencyTestTask(
                            new TestTaskCallbacks() {

                                @Override
                                public void onBeginTest() {
                                }

                                @Override
                                public void onTestUpdate(
                                        TestParameters... parameters) {
                                }

                                @Override
                                public void onTestComplete(
                                        TestParameters parameters) {
                                    // Every finished ping counts toward the target, even one that
                                    // came back unsuccessful.
                                    mClosestServerCompleteCount++;
                                    if (parameters != null
                                            && parameters.isSuccess()) {
                                        // The cast relies on a LatencyTestTask reporting
                                        // TestParametersLatency results.
                                        TestParametersLatency latencyResult = (TestParametersLatency) parameters;

                                        // Strict less-than, so on equal pings the server tried
                                        // first is kept.
                                        if (latencyResult.getMinPing() < mClosestServerMinimumLatency) {
                                            mClosestServerMinimumLatency = latencyResult
                                                    .getMinPing();
                                            mClosestServerByPing = server;

                                            if (mDebug) {
                                                SpeedTestEngine
                                                        .getInstance()
                                                        .getLogger()
                                                        .v(LOGTAG,
                                                                String.format(
                                                                        "New server chosen based on ping: %s with ping %d",
                                                                        mClosestServerByPing
                                                                                .getUrl(),
                                                                        mClosestServerMinimumLatency));
                                            }
                                        }

                                    } else if (mDebug) {
                                        SpeedTestEngine.getInstance()
                                                .getLogger()
                                                .w(LOGTAG,
                                                        "Ping test failed on choosing best server on ping.");
                                    }

                                    // Advances to the next candidate and chains the next ping from
                                    // inside this callback.
                                    mClosestServerIndex++;
                                    pingForClosestServerNext();
                                }

                                @Override
                                public void onTestFailed(SpeedTestError error,
                                        TestParameters parameters) {

                                    if (mDebug) {
                                        SpeedTestEngine.getInstance()
                                                .getLogger()
                                                .w(LOGTAG,
                                                        "Ping test failed on choosing best server on ping.");
                                    }

                                    mClosestServerCompleteCount++;
                                    mClosestServerIndex++;
                                    pingForClosestServerNext();
                                }

                            });

                    // Timeouts of 1000 keep an unresponsive server from holding up the selection
                    // for long.
                    latencyTestTask.setConnectTimeout(1000);
                    latencyTestTask.setReadTimeout(1000);
                    latencyTestTask.setSampleCount(SpeedTestEngine
                            .getInstance().getPingClosestServersSampleCount());

                    // URI resolution replaces the last path segment, so a server URL ending in
                    // ".../upload.php" yields ".../latency.txt", and a URL ending in "/" gets the
                    // file appended.
                    URL testURL = URI.create(server.getUrl()).resolve("latency.txt")
                            .toURL();
                    latencyTestTask.testStart(testURL);

                    if (mDebug) {
                        SpeedTestEngine
                                .getInstance()
                                .getLogger()
                                .v(LOGTAG,
                                        String.format(
                                                "Preparing Latency Test. Url: %s",
                                                testURL.toString()));
                    }
                } catch (Exception ex) {
                    // reduce target by 1 for the fail, and go on to the next server
                    mClosestServerCompleteCountTarget--;
                    // A server that fails during setup is skipped, and the lowered target keeps it
                    // from counting as a completed ping.
                    mClosestServerIndex++;

                    SpeedTestEngine.getInstance().getLogger()
                            .e(LOGTAG, "Error pinging closest servers", ex);

                    pingForClosestServerNext();
                }

            } else {

                if (mDebug && this.mClosestServerByPing != null) {
                    SpeedTestEngine
                            .getInstance()
                            .getLogger()
                            .v(LOGTAG,
                                    String.format(
                                            "Closest server selected (ping=%d): %s with url: %s",
                                            this.mClosestServerMinimumLatency,
                                            this.mClosestServerByPing.getName(),
                                            this.mClosestServerByPing.getUrl()));
                }

                // Sent even when no server answered, in which case mClosestServerByPing stays null
                // and getCurrentServer falls back to its other sources.
                mDelegate.speedTestFindingClosestServerComplete();

                // Only re-reports readiness when speedTestReady started this chain.
                if (mSpeedTestReadyWaitingForClosestServersPing) {
                    mSpeedTestReadyWaitingForClosestServersPing = false;
                    this.speedTestReady();
                }
            }
        }

    }

    /**
     * Picks the server and takes a snapshot of the environment at the start of the run into a new
     * TestResult. Then it notifies the delegate and moves on to start the sequence. With no server
     * available, the run ends through error instead.
     */
    private void configureNewTest() {
        Location location = this.getLocation();
        LocationSource locationSource = this.getLocationSource();

        // The return value is ignored because the method stores its choice in
        // mCurrentServerConfig.
        this.getCurrentServer();
        // If no servers are available then it must mean there is an error
        if (this.mCurrentServerConfig == null) {
            this.error(SpeedTestError.COULD_NOT_DOWNLOAD_SERVERS);
        } else {
            this.mTestResult = new TestResult();

            this.mTestResult.setConnectionType(this.getConnectionType());
            this.mTestResult.setDataConnectionType(getDataConnectionType());

            if (location != null) {
                this.mTestResult.setLatitude(location.getLatitude());
                this.mTestResult.setLongitude(location.getLongitude());
                this.mTestResult.setLocationSource(locationSource);
            }

            this.mTestResult.setServerId(this.mCurrentServerConfig
                    .getServerId());
            this.mTestResult.setServerName(this.mCurrentServerConfig.getName());
            this.mTestResult.setServerUrl(this.mCurrentServerConfig.getUrl());

            this.mTestResult.setInternalIp(SettingsDb.getLocalAddressText());
            this.mTestResult.setExternalIp(SettingsDb.getSettingString(
                    SettingsDb.PREF_KEY_MY_IP, "unknown"));

            // Add JSON values per key
            try {

                // getCellId returns -1 without a cell location. The id is stored both as a decimal
                // string and as its plain integer text, and postResultData later sends the integer
                // form as start_cell_id.
                int cellId = this.getCellId();
                this.mTestResult.setDataJSON(SpeedTestEngine.cellIdToDecimalString(cellId),
                        "StartCell");
                this.mTestResult.setDataJSON(Integer.toString(cellId),
                        "StartCell_Int");

            } catch (JSONException e) {
                SpeedTestEngine.getInstance().getLogger()
                        .e(LOGTAG, "JSON Data error in TestResult", e);
            }

            // Records the time the run started, not the time it finished.
            this.mTestResult.setDate(new Date());

            // override destination for internal test
            if (this.mInternalServerTest) {
                // The server id was recorded above from the chosen server, so an internal test
                // still reports that server's id.
                this.mTestResult.setServerUrl(this.mInternalServerUrl);
                this.mTestResult.setServerName("Test Internal");
            }

            // Wi-Fi details are gathered whenever the permission is granted, whether or not the
            // connection type is Wi-Fi.
            if (checkWifiPermission()) {
                WifiConfig wifiConfig = new WifiConfig(SpeedTestEngine
                        .getInstance().getContext());

                mTestResult.setWifiSsid(wifiConfig.getSsid());
                mTestResult.setWifiBssid(wifiConfig.getBssid());
                mTestResult.setWifiSecurityEnabled(wifiConfig
                        .isSecurityEnabled());

                mTestResult.setWifiRssi(Integer.toString(wifiConfig.getRssi()));
            }

            // The delegate hears that configuration is done before the first step is chosen.
            this.mDelegate.speedTestNewTestConfigComplete();
            this.configureNewTestComplete();

        }

    }

    /**
     * Checks the permission only once per process and caches the answer in static fields. If the
     * check throws, the checked flag is already set, so it is not retried and the answer stays
     * false.
     */
    private boolean checkWifiPermission() {
        if (!sWifiPermissionChecked) {
            try {
                sWifiPermissionChecked = true;

                Context context = SpeedTestEngine.getInstance().getContext();
                int permResult = context.getPackageManager().checkPermission(
                        Manifest.permission.ACCESS_WIFI_STATE,
                        context.getPackageName());

                if (permResult == PackageManager.PERMISSION_GRANTED) {
                    sWifiPermissionEnabled = true;
                } else {
                    sWifiPermissionEnabled = false;
                }

                if (mDebug) {
                    SpeedTestEngine
                            .getInstance()
                            .getLogger()
                            .v(LOGTAG,
                                    String.format(
                                            "ACCESS_WIFI_STATE %s",
                                            sWifiPermissionEnabled ? "enabled"
                                                    : "not enabled"));
                }
            } catch (Exception ex) {
                SpeedTestEngine
                        .getInstance()
                        .getLogger()
                        .e(LOGTAG,
                                "Failed to check ACCESS_WIFI_STATE permission",
                                ex);
            }
        }

        return sWifiPermissionEnabled;
    }

    /**
     * Tries, in order: the saved preferred server id (when it is 0 or more), the server chosen by
     * ping, the saved top server id, and the first stored server. Each lookup that returns null
     * falls through to the next. The result is null only when every source fails and no servers
     * are stored.
     */
    public ServerConfig getCurrentServer() {

        // The choice is made afresh each time, so a server picked for an earlier test is not kept.
        mCurrentServerConfig = null;

        // default to last preferred server
        long prefferedServerId = SettingsDb.getSettingLong(
                SettingsDb.PREF_KEY_CURRENT_SERVER_ID, -1);
        if (prefferedServerId >= 0) {
            mCurrentServerConfig = SpeedTestDB.getServer(prefferedServerId);
        }

        // default to closest server if can't just get it via setting
        if (mCurrentServerConfig == null) {
            mCurrentServerConfig = this.mClosestServerByPing;
        }

        if (mCurrentServerConfig == null) {

            // default to TopServerId
            long topServerId = SettingsDb.getSettingLong(SettingsDb.PREF_KEY_TOP_SERVER_ID, -1);

            if (topServerId > -1) {
                mCurrentServerConfig = SpeedTestDB.getServer(topServerId);
            }
        }

        // still nothing? default to first in list
        if (mCurrentServerConfig == null) {

            ArrayList<ServerConfig> servers = SpeedTestDB.getAllServers();
            if (servers.size() > 0) {
                mCurrentServerConfig = servers.get(0);
            }

        }

        return mCurrentServerConfig;
    }

    // interface methods
    public void refresh() {
        // Rereads the speed unit from the stored settings into mCurrentSpeedUnit.
        this.mCurrentSpeedUnit = this.getCurrentSpeedUnitSetting();
    }

    protected SpeedUnit getCurrentSpeedUnitSetting() {
        return SpeedUnit.getSpeedUnit(SettingsDb.getSettingInt(SpeedTestEngine
                .getInstance().getContext(), SettingsDb.PREF_KEY_SPEEDUNITINDEX, SettingsDb.DEFAULT_SPEEDUNITINDEX));
    }

    public TestResult getCurrentTestResult() {
        return this.mTestResult;
    }

    /**
     * Advances to the next step in the test order, or finishes the run after the last step. With
     * the default three-step order, the call after Upload finishes moves the index to 3, which
     * equals the size, so testsComplete runs. A call made while a task is running is ignored with
     * a warning.
     */
    public void nextTest() {

        if (!this.mTestTaskInProgress) {
            this.mTestOrderIndex++;

            List<SpeedTestType> testOrder = this.getTestOrder();

            if (this.mTestOrderIndex < testOrder.size()) {
                this.mCurrentTestType = testOrder.get(this.mTestOrderIndex);
                this.prepareCurrentTest();
            } else {
                this.testsComplete();
            }
        } else {
            Log.w(LOGTAG, "nextTest called while in another test.");
        }
    }

    /**
     * Builds the task and target URL for the current step, then lets the delegate run a transition
     * before starting it. A throttling check sends its request right here, and its response later
     * completes the step.
     */
    private void prepareCurrentTest() {

        try {

            switch (mCurrentTestType) {
            case ThrottlingCheck:
                processThrottling();
                break;

            case Latency:

                this.mCurrentTestTask = new LatencyTestTask(this);

                ((LatencyTestTask) this.mCurrentTestTask).setSampleCount(SpeedTestEngine.getInstance().getLatencySampleCount());
                this.mCurrentTestURL = URI.create(this.mTestResult.getServerUrl()).resolve(
                        "latency.txt").toURL();

                if (mDebug) {
                    SpeedTestEngine
                            .getInstance()
                            .getLogger()
                            .v(LOGTAG,
                                    String.format(
                                            "Preparing Latency Test. Url: %s",
                                            this.mCurrentTestURL.toString()));
                }
                break;

            case Download:
                
                this.mCurrentTestTask = new DownloadTestTask(this, SpeedTestEngine
                        .getInstance().getDownloadThreadCount());
                // The engine's configured length is multiplied by 1000 before it reaches the task,
                // so a length of 10 becomes 10000.
                this.mCurrentTestTask.setTestLength(SpeedTestEngine
                        .getInstance().getDownloadTestLength() * 1000);

                this.mCurrentTestURL = URI.create(this.mTestResult.getServerUrl()).resolve(
                        "random2000x2000.jpg").toURL();

                if (mDebug) {
                    SpeedTestEngine
                            .getInstance()
                            .getLogger()
                            .v(LOGTAG,
                                    String.format(
                                            "Preparing Download Test. Url: %s",
                                            this.mCurrentTestURL.toString()));
                }
                break;

            case Upload:

                this.mCurrentTestTask = new UploadTestTask(this, SpeedTestEngine
                        .getInstance().getUploadThreadCount());
                this.mCurrentTestTask.setTestLength(SpeedTestEngine
                        .getInstance().getUploadTestLength() * 1000);
                // Unlike the other steps, the upload posts to the server URL itself with no file
                // resolved against it.
                this.mCurrentTestURL = URI.create(this.mTestResult.getServerUrl()).toURL();

                if (mDebug) {
                    SpeedTestEngine
                            .getInstance()
                            .getLogger()
                            .v(LOGTAG,
                                    String.format(
                                            "Preparing Upload Test. Url: %s",
                                            this.mCurrentTestURL.toString()));
                }
                break;
            }

            // run activity trasition code
            if (!this.mDelegate.speedTestCurrentTestPrepare(mCurrentTestType)) {
                this.startCurrentTest();
            }

        } catch (Exception e) {
            // Any exception here, such as a malformed server URL, ends the run with
            // PREPARING_CURRENT_TEST.
            e.printStackTrace();

            this.error(SpeedTestError.PREPARING_CURRENT_TEST);
        }

    }

    /**
     * Allows the user to hook in a transition call using
     * speedTestCurrentTestPrepare in the delegate, and then start the current
     * test when ready.
     */
    public void startCurrentTest() {

        try {

            if (this.mDebug) {
                SpeedTestEngine
                        .getInstance()
                        .getLogger()
                        .v(LOGTAG,
                                String.format("Starting %s Test.",
                                        this.mCurrentTestType.toString()));
            }

            // Only the three network steps start a task here. A throttling check is already under
            // way from prepareCurrentTest.
            switch (mCurrentTestType) {

            case Latency:
            case Download:
            case Upload:
                // Set before testStart, so nextTest is refused while the task runs. A completion
                // that arrives during testStart still clears the flag afterwards.
                this.mTestTaskInProgress = true;
                this.mCurrentTestTask.testStart(this.mCurrentTestURL);
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();

            this.error(SpeedTestError.STARTING_CURRENT_TEST);
        }

    }

    public boolean isTestTaskInProgress() {
        return this.mTestTaskInProgress;
    }

    /**
     * Marks the step finished. If the delegate returns true from speedTestCurrentTestFinalize, the
     * delegate must call nextTest itself.
     */
    private void currentTestComplete() {

        this.mTestTaskInProgress = false;

        if (!this.mDelegate.speedTestCurrentTestFinalize(this.mCurrentTestType)) {
            this.nextTest();
        }
    }

    /**
     * Records the ending cell and operator code, resets the run flags so that another run may
     * start, marks the type Complete and posts the result. The flags are cleared before the post
     * finishes, so a new startTest can begin while the upload is still pending.
     */
    private void testsComplete() {

        if (mDebug) {
            Log.v(LOGTAG, "testsComplete()");
        }

        try {
            this.mTestResult.setDataJSON(
                    SpeedTestEngine.cellIdToDecimalString(this.getCellId()),
                    "EndCell");
            this.mTestResult.setDataJSON(this.getMccMnc(),
                    "MccMnc");

            this.mTestTaskInProgress = false;

        } catch (JSONException e) {
            SpeedTestEngine.getInstance().getLogger()
                    .e(LOGTAG, "JSON Data error in TestResult", e);
        }

        this.mEngineBusy = false;
        this.mPingForClosestServersCancelled = false;
        this.mTestInProgress = false;
        this.mCurrentTestType = SpeedTestType.Complete;
        this.postResultData();

    }

    /**
     * Builds a form-style string for debug logging. Names are written as they are and values are
     * URL-encoded; null entries are skipped and null values become empty. For example, pairs a=1
     * and b="x y" give "a=1&b=x+y". Any exception returns an empty string.
     */
    private String urlEncodeList(List<NameValuePair> list) {
        StringBuilder urlEncodedString = null;

        try {
            // The initial capacity is only an estimate of 10 characters per pair.
            urlEncodedString = new StringBuilder(list.size()* 10);
            boolean first = true;

            for (NameValuePair item : list) {
                if (item != null) {
                    if (first) {
                        first = false;
                    } else {
                        urlEncodedString.append("&");
                    }

                    urlEncodedString.append(String.format("%s=%s", 
                            item.getName(),
                            urlEncode(item.getValue() != null ? item.getValue() : "")));
                }
            }

            return urlEncodedString.toString();

        } catch (Exception e) {
            SpeedTestEngine.getInstance().getLogger()
                    .e(LOGTAG, "urlEncodeList fail", e);

            return "";
        }
    }

    /**
     * Collects the results, device, network, Wi-Fi, cell and signal details into form fields, adds
     * a checksum and posts them without blocking. A successful post stores the result locally and
     * then calls speedTestsComplete. A failed post is only logged, so the result is neither stored
     * nor reported as complete.
     */
    protected void postResultData() {
        
        int customerId;
        // A value of -1 means that step recorded nothing. The warning does not stop the post.
        if (this.mTestResult.getDownload() == -1
                && this.mTestResult.getUpload() == -1
                && this.mTestResult.getLatency() == -1) {

            // Warn about valid data
            SpeedTestEngine
                    .getInstance()
                    .getLogger()
                    .w(LOGTAG,
                            "postResultData: Download, upload and latency values do not exist.");

        }

        // Coordinates are refreshed to the latest location at posting time. The location source
        // stays as it was recorded at the start.
        Location location = SpeedTestEngine.getInstance().getLocation();

        if (location != null) {
            this.mTestResult.setLatitude(location.getLatitude());
            this.mTestResult.setLongitude(location.getLongitude());
        }

        String download = SpeedUnit.kbps.getSpeedText(this.mTestResult.getDownload());
        // "-0" is rewritten to "-1" only in the strings used for the checksum; the download and
        // upload fields below send the unmodified text.
        if (download.equals("-0")){
            download = "-1";
        }
        String upload = SpeedUnit.kbps.getSpeedText(this.mTestResult.getUpload());
        if (upload.equals("-0")){
            upload = "-1";
        }
        // The checksum input is upload, download, latency and the engine's suffix joined by
        // dashes, in that order, then MD5-encoded. It is added as the last field.
        String hash = String.format("%s-%s-%d-%s", upload, download, this.mTestResult.getLatency(), SpeedTestEngine.getInstance().getHashSuffix());
        hash = Md5.encode(hash);

        List<NameValuePair> postData = new ArrayList<NameValuePair>();

        customerId = SpeedTestEngine.getInstance().getCustomerId();
        // The customer field is left out when the engine reports -1.
        if (customerId != -1) {
            postData.add(new BasicNameValuePair(
                    "customer_id", Integer.toString(customerId)));
        }

        postData.add(new BasicNameValuePair("connection", Integer
                .toString(this.mTestResult.getConnectionType().getValue())));

        // The raw connectivity type constant, or -1 when no network info was available at the
        // start of the run.
        postData.add(new BasicNameValuePair("dct", 
                Integer.toString(this.mTestResult.getDataConnectionType())));
      
        postData.add(new BasicNameValuePair("latitude", 
                SpeedTestDB.getGeoFormat().format(this.mTestResult.getLatitude())));

        postData.add(new BasicNameValuePair("longitude", 
                SpeedTestDB.getGeoFormat().format(this.mTestResult.getLongitude())));

        postData.add(new BasicNameValuePair("coord_src",
               Integer.toString(this.mTestResult.getLocationSource().getValue())));
                      
        postData.add(new BasicNameValuePair("download", 
                SpeedUnit.kbps.getSpeedText(this.mTestResult.getDownload())));

        postData.add(new BasicNameValuePair("upload", 
                SpeedUnit.kbps.getSpeedText(this.mTestResult.getUpload())));

        postData.add(new BasicNameValuePair("ping", 
                Integer.toString(this.mTestResult.getLatency())));

        postData.add(new BasicNameValuePair("serverid", 
                Long.toString(this.mTestResult.getServerId())));
        
        // Device Information
        postData.add(new BasicNameValuePair("imei", SpeedTestEngine.getInstance()
                .getDeviceId()));

        postData.add(new BasicNameValuePair("fingerprint", Build.FINGERPRINT));
        postData.add(new BasicNameValuePair("brand", Build.BRAND));
        postData.add(new BasicNameValuePair("device", Build.DEVICE));
        postData.add(new BasicNameValuePair("hardware", BuildWrapper.HARDWARE()));
        postData.add(new BasicNameValuePair("build_id", Build.ID));
        postData.add(new BasicNameValuePair("manufacturer", Build.MANUFACTURER));
        postData.add(new BasicNameValuePair("model", Build.MODEL));
        postData.add(new BasicNameValuePair("product", Build.PRODUCT));
        postData.add(new BasicNameValuePair("appversion", SpeedTestEngine.getAppVersion()));

        // thread count info
        postData.add(new BasicNameValuePair("dtc", Integer
                .toString(SpeedTestEngine.getInstance()
                        .getDownloadThreadCount())));
        postData.add(new BasicNameValuePair("utc", Integer
                .toString(SpeedTestEngine.getInstance().getUploadThreadCount())));

        // Indicate first cell data ID
        String cellIdFirst = this.mTestResult.getDataJSON("StartCell_Int");
        if (cellIdFirst != null){
            postData.add(new BasicNameValuePair("start_cell_id", cellIdFirst));
        }

        // wifi settings
        if (SpeedTestEngine.getInstance().isWifiResultEnabled()
                && checkWifiPermission()) {

            postData.add(new BasicNameValuePair("wifi_ssid", mTestResult
                    .getWifiSsid()));
            postData.add(new BasicNameValuePair("wifi_bssid", mTestResult
                    .getWifiBssid()));
            postData.add(new BasicNameValuePair("wifi_secure", mTestResult
                    .isWifiSecurityEnabled() ? "1" : "0"));
            postData.add(new BasicNameValuePair("wifi_rssi", mTestResult
                    .getWifiRssi()));
        }

        // cell settings
        try {
            // Null telephony strings are sent as empty text. If any call throws, the fields added
            // so far stay and the remaining cell fields are skipped.
            TelephonyManager tm = (TelephonyManager) SpeedTestEngine.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tm.getNetworkOperator();
            String networkOperatorName = tm.getNetworkOperatorName();
            String simOperator = tm.getSimOperator();
            String simOperatorName = tm.getSimOperatorName();
            String deviceSoftwareVersion = tm.getDeviceSoftwareVersion();
            int phoneType = tm.getPhoneType();

            postData.add(new BasicNameValuePair("network_operator", networkOperator != null ? networkOperator : ""));
            postData.add(new BasicNameValuePair("network_operator_name", networkOperatorName != null ? networkOperatorName : ""));
            postData.add(new BasicNameValuePair("sim_operator", simOperator != null ? simOperator : ""));
            postData.add(new BasicNameValuePair("sim_operator_name", simOperatorName != null ? simOperatorName : ""));
            postData.add(new BasicNameValuePair("dsv", deviceSoftwareVersion != null ? deviceSoftwareVersion : ""));
            postData.add(new BasicNameValuePair("pt", Integer.toString(phoneType)));

            CellLocation cellLocation = tm.getCellLocation();
            if (cellLocation != null) {
                // As in getCellId, CDMA is checked first and needs ECLAIR or later. Each type is
                // sent under its own key, and any other type adds nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && cellLocation instanceof CdmaCellLocation) {

                    CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                    postData.add(new BasicNameValuePair("cdma_cell_id", Integer.toString(cdmaCellLocation.getBaseStationId())));

                } else if (cellLocation instanceof GsmCellLocation) {

                    GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                    postData.add(new BasicNameValuePair("gsm_cell_id", Integer.toString(gsmCellLocation.getCid())));
                }
            }
        }
        catch (Exception ex){
            SpeedTestEngine.getInstance().getLogger().e(LOGTAG, "Error getting TelephonyManager instance", ex);
        }

        // signal settings
        if (SignalStrengthWrapper.getInterface().isEnabled()) {

            SignalStrengthWrapper.SignalStrengthInterface signal = SignalStrengthWrapper
                    .getInterface();

            // Seven values are joined by commas in a fixed order: CDMA dBm, CDMA Ec/Io, EVDO dBm,
            // EVDO Ec/Io, EVDO SNR, GSM bit error rate and GSM signal strength.
            String signalData = String.format("%d,%d,%d,%d,%d,%d,%d",
                    signal.getCurrentCdmaDbm(), 
                    signal.getCurrentCdmaEcio(), 
                    signal.getCurrentEbdoDbm(), 
                    signal.getCurrentEvdoEcio(), 
                    signal.getCurrentEvdoSnr(), 
                    signal.getCurrentGsmBitErrorRate(), 
                    signal.getCurrentGsmSignalStrength());

            postData.add(new BasicNameValuePair("signal", signalData));
        }
        
        postData.add(new BasicNameValuePair("hash", hash));

        if (this.mDebug) {

            SpeedTestEngine
                    .getInstance()
                    .getLogger()
                    .v(LOGTAG,
                            String.format(
                                    "Posting result to server: %s",
                                    SpeedTestEngine.getInstance()
                                            .getResultSubmitUrl()));

            SpeedTestEngine.getInstance().getLogger()
                    .v(LOGTAG, String.format("Body: %s", urlEncodeList(postData)));
        }

        // submit to server
        final HttpAsyncTask httpPostTask = new HttpAsyncTask(SpeedTestEngine
                .getInstance().getResultSubmitUrl(), "POST", postData);

        httpPostTask.setDelegate(new HttpAsyncTaskDelegate() {
            @Override
            public void onHttpAsyncTaskSuccess(HttpAsyncTask httpRequest,
                    String response) {
                if (mDebug) {
                    SpeedTestEngine
                            .getInstance()
                            .getLogger()
                            .v(LOGTAG,
                                    String.format(
                                            "Posting result complete. Adding to local db: %s",
                                            response));
                }

                // turn string response into int, if a bad response, just use -1
                int resultId = 0;

                try {
                    // A trimmed numeric body such as " 1234\n" gives 1234. An empty or non-numeric
                    // body leaves 0, which insertTestResultInDB then turns into -1.
                    String resultIdText = httpPostTask.getResponseText();

                    if (resultIdText != null && resultIdText.length() > 0){
                        resultId = Integer.parseInt(resultIdText.trim());
                    }
                    
                } catch (Exception ex) {
                    SpeedTestEngine
                            .getInstance()
                            .getLogger()
                            .e(LOGTAG,
                                    String.format(
                                            "Bad response from server for result post. Error: %s and Response: %s",
                                            ex.getMessage(), response));
                }

                insertTestResultInDB(resultId);
                // The delegate is told the run is complete only after the local insert.
                mDelegate.speedTestsComplete();
            }

            @Override
            public void onHttpAsyncTaskComplete(HttpAsyncTask httpRequest) {
                // not using this event
            }

            @Override
            public void onHttpAsyncTaskFail(HttpAsyncTask httpRequest,
                    Throwable throwable) {

                // Failure is only logged: nothing is stored and the delegate gets no completion
                // callback.
                if (throwable != null) {
                    SpeedTestEngine
                            .getInstance()
                            .getLogger()
                            .e(LOGTAG,
                                    String.format(
                                            "Http %s error: %d",
                                            throwable.getMessage(),
                                            httpPostTask.getResponseStatusCode()),
                                    throwable);

                } else {
                    SpeedTestEngine
                            .getInstance()
                            .getLogger()
                            .e(LOGTAG, "Http Async Task Failed: unknown reason");
                }

            }
        });

        httpPostTask.execute();
    }

    /**
     * Stores the current result with the server-assigned id. An id of 0 is saved as -1, so "no id"
     * is always stored as -1.
     */
    public void insertTestResultInDB(int resultId) {
       
        if (this.mTestResult.getDownload() == -1 && this.mTestResult.getUpload() == -1 && this.mTestResult.getLatency() == -1) {

            //warn about valid data
            SpeedTestEngine.getInstance().getLogger().w(LOGTAG,
                    "inserTestResultInDB: Download, upload and latency values do not exist.");
        }

        if (resultId == 0){
            resultId = -1;
        }

        // set result id
        this.mTestResult.setResultId(resultId);

        // insert into db
        SpeedTestDB.insertResult(this.mTestResult);
    }

    public boolean isEngineBusy() {
        return this.mEngineBusy;
    }

    public boolean isTestInProgress() {
        return this.mTestInProgress;
    }

    /**
     * Clears the task and run flags and notifies the delegate. Only a server download failure
     * clears mPreperationSuccess, which makes the next prepareEngine fetch the server list again.
     * The delegate is called before the busy and in-progress flags are cleared, so it still sees
     * them set inside the callback.
     */
    private void error(SpeedTestError errorType) {

        this.mTestTaskInProgress = false;

        if (errorType == SpeedTestError.COULD_NOT_DOWNLOAD_SERVERS) {
            this.mPreperationSuccess = false;
        }

        this.mDelegate.speedTestError(errorType);
        this.mEngineBusy = false;
        this.mTestInProgress = false;

    }

    /**
     * Starts a server list fetch, or returns false when one is already running and queues a rerun
     * instead. The request URL is the engine's config URL followed by parameters that each begin
     * with "&". The config URL therefore already needs a query part. The completion callback sets
     * readiness, errors and the rerun.
     */
    private boolean retrieveServerList(Location location) {

        boolean retrieveStarted = true;

        if (this.mRetrieveServerListRunning) {

            this.mRunRetrieveServerListAgainLocation = location;
            this.mRunRetrieveServerListAgain = true;
            retrieveStarted = false;

        } else {

            this.mRetrieveServerListRunning = true;

            try {
                if (mDebug) {
                    SpeedTestEngine.getInstance().getLogger()
                            .v(LOGTAG, "retrieveServerList start");
                }

                final RetrieveServerListTask retrieveServerListTask = new RetrieveServerListTask();

                // if location is null then they want it based on geo
                // estimation
                retrieveServerListTask.setParseLocation(location == null);

                // Without manually added servers, the first fetch clears the stored servers and
                // later fetches keep them. With manual servers, the fetched list is ignored unless
                // a custom client feed is in use.
                if (!SpeedTestEngine.getInstance()
                        .getServersAddedManually()) {
                    // if this call to retrieveServerList is fresh,
                    // then delete old server list as part of this one
                    if (!this.mServerListFetchComplete) {
                        retrieveServerListTask.setRemoveAllServersFirst(true);
                    } else {
                        retrieveServerListTask
                                .setRemoveAllServersFirst(false);
                    }
                } else {
                    retrieveServerListTask
                            .setIgnoreServers(!SpeedTestEngine.getInstance()
                                    .isCustomClientFeed());
                }

                retrieveServerListTask.setCustomClientFeed(SpeedTestEngine
                        .getInstance().isCustomClientFeed());
                retrieveServerListTask
                        .setPostExecute(new RetrieveServerListTaskComplete());
                retrieveServerListTask.getPostExecute().setRun(new Runnable() {

                    @Override
                    public void run() {

                        if (mDebug) {
                            SpeedTestEngine.getInstance().getLogger()
                                    .v(LOGTAG, "retrieveServerList complete");
                        }

                        // The task's result is a Boolean that may be null, and null counts as a
                        // failure.
                        if (retrieveServerListTask.getPostExecute()
                                .getResult() != null
                                && retrieveServerListTask.getPostExecute()
                                        .getResult()) {
                            mPreperationSuccess = true;

                            // only alert if this is the first on.... complete
                            // to occur since update calls for lat/long will call this
                            // repeatly
                            if (!mServerListFetchComplete) {

                                // this will allow another test to start
                                if (! mTestInProgress) {
                                    speedTestReady();

                                } 

                                mServerListFetchComplete = true;
                            } else {
                                // A later refresh does not notify the delegate; it only clears the
                                // busy flag.
                                mEngineBusy = false;
                            }

                        } else {
                            // could not download servers
                            error(SpeedTestError.COULD_NOT_DOWNLOAD_SERVERS);
                        }

                        // Cleared before the rerun check so that the scheduled retrieveServerList
                        // is not treated as overlapping.
                        mRetrieveServerListRunning = false;

                        // run again?
                        if (mRunRetrieveServerListAgain) {
                            mRunRetrieveServerListAgain = false;

                            Location lastFeedLocation = SpeedTestEngine.getInstance().getFeedLocation();
                            // The rerun happens only when the position queued during the fetch has
                            // moved far enough from the location of the last feed.
                            if (distanceChangedEnoughForFeedRequiest(lastFeedLocation, mRunRetrieveServerListAgainLocation)){

                                if (mDebug) {
                                    SpeedTestEngine.getInstance().getLogger().v(LOGTAG, String.format("Running server update since location changed by %f.   %f/%f to %f/%f", 
                                            mRunRetrieveServerListAgainLocation == null || lastFeedLocation == null ? -1 : mRunRetrieveServerListAgainLocation.distanceTo(lastFeedLocation),
                                            lastFeedLocation == null ? -1 : lastFeedLocation.getLatitude(), lastFeedLocation == null ? -1 : lastFeedLocation.getLongitude(),
                                            mRunRetrieveServerListAgainLocation.getLatitude(), mRunRetrieveServerListAgainLocation.getLongitude()));
                                }

                                // schedual run
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        retrieveServerList(SpeedTestEngine.getInstance().getLocation());

                                    }
                                }, 5);
                            }
                        }
                        
                    }

                });
                

                retrieveServerListTask.setContext(SpeedTestEngine.getInstance()
                        .getContext());

                StringBuilder sb = new StringBuilder(SpeedTestEngine.getInstance().getConfigUrl());
                if (location != null) {
                    sb.append(String.format("&lat=%s&lon=%s", SpeedTestDB
                            .getGeoFormat().format(location.getLatitude()),
                            SpeedTestDB.getGeoFormat().format(
                                    location.getLongitude())));
                }

                sb.append(String.format("&ct=%d", getConnectionType()
                                .getValue()));
                sb.append(String.format("&dct=%d", getDataConnectionType()));
                sb.append(String.format("&brand=%s", urlEncode(Build.BRAND)));
                sb.append(String.format("&device=%s", urlEncode(Build.DEVICE)));
                sb.append(String.format("&hardware=%s", urlEncode(BuildWrapper.HARDWARE())));
                sb.append(String.format("&build_id=%s", urlEncode(Build.ID)));
                sb.append(String.format("&manufacturer=%s", urlEncode(Build.MANUFACTURER)));
                sb.append(String.format("&model=%s", urlEncode(Build.MODEL)));
                sb.append(String.format("&product=%s", urlEncode(Build.PRODUCT)));
                sb.append(String.format("&appversion=%s", urlEncode(SpeedTestEngine.getAppVersion())));

                // The task receives the single built URL as its only argument.
                retrieveServerListTask.execute(new String[] { sb.toString() });

            } catch (Exception ex) {

                SpeedTestEngine.getInstance().getLogger()
                        .e(LOGTAG, "retrieveServerList error", ex);

                // A failure while setting up the request is reported the same way as a failed
                // download.
                error(SpeedTestError.COULD_NOT_DOWNLOAD_SERVERS);
            }
        }

        return retrieveStarted;
    }

    /**
     * A null input stays null, and String.format then writes it as the text "null" in the query.
     */
    private String urlEncode(String s) {
        return s != null ? URLEncoder.encode(s) : null;
    }

    /**
     * Requires the new location to carry an altitude. With no previous feed location, any such
     * location qualifies; otherwise the distance must exceed the engine's minimum. For example,
     * with a minimum of 500, a move of 650 returns true and a move of 300 returns false.
     */
    private boolean distanceChangedEnoughForFeedRequiest(Location lastFeedLocation, Location newLocation){
        
        float distanceChange = -1;
        if (lastFeedLocation != null){
            distanceChange = lastFeedLocation.distanceTo(newLocation);
        }
        
        return newLocation.hasAltitude() && (distanceChange == -1 || distanceChange > SpeedTestEngine.getInstance().getLocationMinMeterDistanceUpdate());
    }

    /**
     * Fills in the default order Latency, Download, Upload the first time it is needed. The stored
     * list itself is returned, so a caller that edits it changes the order of later steps.
     */
    public List<SpeedTestType> getTestOrder() {

        if (this.mTestOrder == null) {
            this.mTestOrder = new ArrayList<SpeedTestType>(3);
            this.mTestOrder.add(SpeedTestType.Latency);
            this.mTestOrder.add(SpeedTestType.Download);
            this.mTestOrder.add(SpeedTestType.Upload);
        }

        return this.mTestOrder;
    }

    /**
     * Stores the caller's list as it is, and null brings back the default on the next read.
     * nextTest indexes into this list, so replacing it during a run changes which step the current
     * index points to.
     */
    public void setTestOrder(List<SpeedTestType> testOrder) {
        this.mTestOrder = testOrder;
    }

    // TestTaskCallbacks
    public void onBeginTest() {
    }

    /**
     * Only the first reading is used, so at least one must be passed. A reading whose type differs
     * from the current step is dropped with a warning. Positive download or upload speeds
     * overwrite the stored value as an interim figure; every matching reading, including latency
     * ones, is forwarded to the delegate.
     */
    public void onTestUpdate(TestParameters... reading) {
        if (mDebug) {
            SpeedTestEngine.getInstance().getLogger()
                    .v(LOGTAG, "onTestUpdate");
        }

        TestParameters readingValue = reading[0];

        if (readingValue.getType() != this.mCurrentTestType) {
            // Warn about valid data
            SpeedTestEngine
                    .getInstance()
                    .getLogger()
                    .w(LOGTAG,
                            String.format(
                                    "Update received on a test that isn't active! Update Type: %s   Current Type: %s",
                                    readingValue.getType().toString(),
                                    this.mCurrentTestType.toString()));

            return;
        }

        int speedReading;
        switch (this.mCurrentTestType) {
        case Download:
            speedReading = ((TestParametersTransfer) readingValue).getSpeed();

            if (speedReading > 0) {
                this.mTestResult.setDownload(speedReading);
            }
            break;

        case Upload:
            speedReading = ((TestParametersTransfer) readingValue).getSpeed();
            if (speedReading > 0) {
                this.mTestResult.setUpload(speedReading);

            }
            break;
        }

        this.mDelegate.speedTestResultUpdate(readingValue);
    }

    public void onTestComplete(TestParameters result) {
        if (mDebug) {
            SpeedTestEngine.getInstance().getLogger()
                    .v(LOGTAG, "onTestComplete");
        }
        int speedReading;
        // Success is judged from the task's own flag rather than from the result passed in.
        if (this.mCurrentTestTask.getSuccess()) {

            switch (this.mCurrentTestType) {
            case Latency:
                // The stored latency is the minimum ping of the samples.
                this.mTestResult
                        .setLatency(((TestParametersLatency) result)
                                .getMinPing());
                this.mTestResult.setLatencyComplete(true);
                break;
            case Download:
                speedReading = ((TestParametersTransfer) result).getSpeed();
                // A speed of 0 or less still finishes the step, but leaves the stored value and
                // its complete flag unset.
                if (speedReading > 0) {
                    this.mTestResult.setDownload(speedReading);
                    this.mTestResult.setDownloadComplete(true);
                }
                break;

            case Upload:
                speedReading = ((TestParametersTransfer) result).getSpeed();
                if (speedReading > 0) {
                    this.mTestResult.setUpload(speedReading);
                    this.mTestResult.setUploadComplete(true);
                }
                break;
            }

            this.mDelegate.speedTestResultComplete(result);
            this.currentTestComplete();

        } else {
            // Warn about valid data
            SpeedTestEngine
                    .getInstance()
                    .getLogger()
                    .w(LOGTAG,
                            String.format(
                                    "Current test \"%s\" did not succeed.",
                                    this.mCurrentTestType.toString()));

            this.mEngineBusy = false;
            // A failed task ends the whole run with the task's error instead of moving on to the
            // next step.
            this.error(this.mCurrentTestTask.getError());
        }

    }

    /**
     * The error argument is not used; the reported error comes from the current task, as in
     * onTestComplete's failure branch.
     */
    public void onTestFailed(SpeedTestError error, TestParameters parameters) {
        if (mDebug) {
            SpeedTestEngine.getInstance().getLogger()
                    .v(LOGTAG, "onTestFailed");
        }

        // Warn about valid data
        SpeedTestEngine
                .getInstance()
                .getLogger()
                .w(LOGTAG,
                        String.format("Current test \"%s\" did not succeed.",
                                this.mCurrentTestType.toString()));

        this.mEngineBusy = false;
        this.error(this.mCurrentTestTask.getError());
    }

    /**
     * Returns TelephonyManager's network operator code, which is stored as MccMnc when the run
     * ends.
     */
    public String getMccMnc() {
        TelephonyManager tel = (TelephonyManager) SpeedTestEngine
                .getInstance().getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tel.getNetworkOperator();
    }

    /**
     * Returns the base station id or cell id of the current cell location, or -1 when there is
     * none.
     */
    public int getCellId() {
        int cellid = -1;
        TelephonyManager telephonyManager = (TelephonyManager) SpeedTestEngine
                .getInstance().getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        CellLocation cellLocation = telephonyManager.getCellLocation();
        if (cellLocation != null) {
            // The CDMA check needs ECLAIR or later and is tried before GSM. Other cell
            // location types leave the id at -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && cellLocation instanceof CdmaCellLocation) {

                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                cellid = cdmaCellLocation.getBaseStationId();

            } else if (cellLocation instanceof GsmCellLocation) {

                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                cellid = gsmCellLocation.getCid();

            }
        }

        return cellid;
    }

    public SpeedUnit getSpeedUnit() {
        return this.mCurrentSpeedUnit;
    }

    @Override
    public void speedTestEngineLocationUpdated(Location location, Location lastLocation) {
        // Refreshes servers on location changes only when the engine enables it. A change that
        // arrives during a fetch becomes a queued rerun.
        if (SpeedTestEngine.getInstance().getUpdateServersOnLocationChange()) {
            retrieveServerList(location);
        }
    }

    @Override
    public void speedTestEngineServersUpdated() {
    }

    public int getTestCount() {
        return this.mTestCount;
    }

    /**
     * A null URL switches the override off; the previous URL is kept but no longer used.
     */
    public void setInternalServerTest(String url) {
        if (url != null) {
            this.mInternalServerTest = true;
            this.mInternalServerUrl = url;
        } else {
            this.mInternalServerTest = false;
        }
    }

    public SpeedTestType getCurrentSpeedTestType() {
        return this.mCurrentTestType;
    }
    
    /**
     * Runs on the Timer's thread and posts each tick to the handler, so the countdown's state
     * changes and delegate calls happen on the handler's thread.
     */
    private class CountdownTimerTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    coundownTimerFired();
                }
            });
        }

    }

    /**
     * Asks the throttling service whether this test may run now. It sends the customer name,
     * server id, a test length of download length plus upload length plus 5 (10 and 8 give 23),
     * and the server's limit when it is set. A positive delay starts a countdown, zero or a failed
     * request completes the step, and a negative delay ends the run with THROTTLING_LIMIT.
     */
    private void processThrottling() {
        final String url = "http://throttle-service.example/api/throttle.php";

        List<NameValuePair> postData = new ArrayList<NameValuePair>();

        postData.add(new BasicNameValuePair("customer", SpeedTestEngine
                .getInstance().getThrottlingCustomerName()));
        postData.add(new BasicNameValuePair(
                "serverid", Long
                        .toString(this.mTestResult.getServerId())));
        postData.add(new BasicNameValuePair("testlength", Integer
                .toString(SpeedTestEngine.getInstance()
                        .getDownloadTestLength()
                        + SpeedTestEngine.getInstance().getUploadTestLength()
                        + 5)));

        int testLimit = this.mCurrentServerConfig.getThrottlingTestLimit();
        // A limit of -1 or lower leaves the testlimit field out.
        if (testLimit > -1) {
            SpeedTestEngine
                    .getInstance()
                    .getLogger()
                    .v(LOGTAG,
                            String.format("Posting testlimit=%d", testLimit));

            postData.add(new BasicNameValuePair("testlimit", Integer
                    .toString(testLimit)));
        }

        final HttpAsyncTask httpRequest = new HttpAsyncTask(url, "post",
                postData);

        if (mDebug) {
            SpeedTestEngine.getInstance().getLogger()
                    .v(LOGTAG, String.format("Posting result to url: %s", 
                            url + "\nBody:\n" + urlEncodeList(postData)));
        }

        httpRequest.setDelegate(new HttpAsyncTaskDelegate() {
            public void onHttpAsyncTaskSuccess(HttpAsyncTask httpRequest,
                    String response) {

                try {
                    SpeedTestEngine
                            .getInstance()
                            .getLogger()
                            .v(LOGTAG,
                                    String.format(
                                            "Throttling response: %s",
                                            response));

                    // The expected body is "delay=<seconds>". Anything else, including a missing
                    // "=" or a different key, leaves delay at 0 and the check passes straight
                    // through. A non-numeric value throws, and the check passes as on a failed
                    // request.
                    String[] responseComponent = response.trim().split("=");
                    int delay = 0;

                    if (responseComponent.length == 2
                            && responseComponent[0].equalsIgnoreCase("delay")) {
                        // For example, "delay=30" yields 30 and a 30-second countdown, while
                        // "delay=-1" ends the run with THROTTLING_LIMIT.
                        delay = Integer.parseInt(responseComponent[1]);
                    }

                    if (delay > 0) {
                        SpeedTestEngine
                                .getInstance()
                                .getLogger()
                                .v(LOGTAG,
                                        String.format(
                                                "Throttling delay: %d",
                                                delay));
                        startCountdown(delay);
                    } else if (delay == 0) {
                        currentTestComplete();

                    } else { // negative delay
                        error(SpeedTestError.THROTTLING_LIMIT);
                    }

                } catch (Exception ex) {
                    SpeedTestEngine.getInstance().getLogger()
                            .e(LOGTAG, "Throttling check error", ex);
                    currentTestComplete();
                }

            }

            public void onHttpAsyncTaskComplete(HttpAsyncTask httpRequest) {
                // do nothing
            }

            public void onHttpAsyncTaskFail(HttpAsyncTask httpRequest,
                    Throwable throwable) {
                currentTestComplete();
            }
        });

        httpRequest.execute();
    }

    /**
     * Each tick reports the remaining seconds and then counts down by one, and the step completes
     * on the tick that reports 0. A delay of 3 reports 3, 2, 1 and 0 at 1, 2, 3 and 4 seconds, so
     * a delay of N waits about N+1 seconds.
     */
    private void startCountdown(int delaySeconds) {

        this.mCountdownSecondsLeft = delaySeconds;

        // A new Timer is made on each call; an earlier one is not cancelled here.
        mTimer = new Timer("SpeedTestActivityTimer");

        if (mDebug) {
            SpeedTestEngine.getInstance().getLogger()
                    .v(LOGTAG, "Starting Countdown Timer");
        }

        TimerTask task = new CountdownTimerTask();

        mTimer.schedule(task, 1000, 1000);

    }

    /**
     * Safe to call repeatedly; after the first call the timer field is null and nothing happens.
     */
    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void coundownTimerFired() {
        if (mDebug) {
            SpeedTestEngine.getInstance().getLogger()
                    .v(LOGTAG, "Countdown second fired");
        }

        this.mDelegate
                .speedTestThrottlingCountdown(mCountdownSecondsLeft);

        if (mCountdownSecondsLeft == 0) {
            cancelTimer();
            countdownComplete();
            // Reset to -1 so no countdown appears active after completion.
            mCountdownSecondsLeft = -1;
        } else {
            mCountdownSecondsLeft--;
        }
    }

    private void countdownComplete() {
        if (mDebug) {
            SpeedTestEngine.getInstance().getLogger()
                    .v(LOGTAG, "Countdown complete");
        }

        currentTestComplete();
    }

    /**
     * Stops the ticks but does not complete the throttling step, so the sequence moves on only if
     * nextTest is called.
     */
    public void cancelCountdown() {
        cancelTimer();
    }

    @Override
    public void speedTestClientAppVersion(String version) {
    }

}
