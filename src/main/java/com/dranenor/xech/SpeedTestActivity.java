/*
 * Runs a network speed test of latency, then download, then upload against the server chosen in
 * settings, shows progress and results on a SpeedTestView, then posts the result to a remote
 * endpoint and stores it locally. nextTest is a state machine keyed on mCurrentTestType: each call
 * records the stage that just finished and starts the next task. SpeedTestTaskCallbacks feeds task
 * progress to the view and hands a Runnable back to it, and the view runs that Runnable after
 * showing a stage's result, which calls nextTest again. mCommunicationBusy is set when a run
 * starts and cleared on failure or at the end, and onResume uses it to decide whether to reload
 * the server and show the ready state. The first time the screen becomes ready with a server
 * configured, a run starts automatically.
 */
package com.dranenor.xech;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.IpAddressService;
import com.dranenor.speedtestengine.LatLon;
import com.dranenor.speedtestengine.ServerConfig;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedTestHandler;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestParameters;
import com.dranenor.speedtestengine.TestParametersLatency;
import com.dranenor.speedtestengine.TestParametersTransfer;
import com.dranenor.speedtestengine.TestResult;
import com.dranenor.speedtestengine.TestTaskCallbacks;
import com.dranenor.speedtestengine.tasks.DownloadTestTask;
import com.dranenor.speedtestengine.tasks.LatencyTestTask;
import com.dranenor.speedtestengine.tasks.TestTask;
import com.dranenor.speedtestengine.tasks.UploadTestTask;
import com.dranenor.xech.widgets.DranenorActivity;
import com.dranenor.zwanooutils.Md5;
import com.syrario.utilities.HttpAsyncTask;
import com.syrario.utilities.HttpAsyncTaskDelegate;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Listens for clicks on both the begin and the restart buttons, and both go through the same
 * handler.
 */
public class SpeedTestActivity extends DranenorActivity implements View.OnClickListener {

	protected static final String LOGTAG = "SpeedTestActivity";
	/**
	 * Endpoint that receives the finished result as POST form fields.
	 */
	final static String RESULT_SUBMIT_URL = "http://speedtest-results.example/xspotter/speedtest/spFileStd.jsp";
	/**
	 * Fixed last part of the string hashed in postResultData, so changing it changes every
	 * submitted hash.
	 */
	final static String HASH_SUFFIX = "lol";

	/**
	 * Passed to setTestLength on the download task, in whatever unit TestTask uses.
	 */
	private static final int DOWNLOAD_TEST_LENGTH = 15000;
	private static final int UPLOAD_TEST_LENGTH = 15000;
	
	protected SpeedTestView mSpeedTestView = null;
	/**
	 * When true, the test button finishes the activity instead of starting another run.
	 */
	protected boolean mServerDownloadComplete = false;

	/**
	 * Set while a run is in progress; while it is set, onResume neither reloads the server nor
	 * shows the ready state, so a running test keeps its display.
	 */
	protected boolean mCommunicationBusy = false;

	protected boolean mServerListFetchComplete = false;

	protected ServerConfig mCurrentServerConfig = null;
	/**
	 * Stage of the current run; nextTest reads it to know which stage just finished, and the
	 * callbacks use it to pick the parameter type to cast to.
	 */
	protected TestType mCurrentTestType = TestType.None;
	protected HttpAsyncTask mHttpPostTask = null;
	/**
	 * Created fresh at the start of every run, in the None branch of nextTest.
	 */
	protected TestResult mTestResult = null;
	protected String mDeviceId = null;
	/**
	 * Counts started runs and is shown by setSpeedTestReady.
	 */
	protected int mTestCount = 0;
	protected Handler mGaugeUpdateHandler = new Handler();

	protected TestTask mCurrentTestTask = null;
	
	/**
	 * Latency updates append percentages to mPingProgressList, and the view's ping progress
	 * callback steps this index through them.
	 */
	protected int mPingProgressIndex = 0;
	protected ArrayList<Integer> mPingProgressList = new ArrayList<Integer>();

	protected boolean mBeginTestBtnVisible = false;
	
	/**
	 * Makes the automatic start in speedTestReady happen only once per activity instance.
	 */
	private boolean mFirstTestReadyComplete = false;

	/**
	 * One callback object shared by every task this activity creates.
	 */
	protected SpeedTestTaskCallbacks mSpeedTestTaskCallbacks = new SpeedTestTaskCallbacks();
	
	/**
	 * nextTest moves through None, Latency, Download and Upload, and endSpeedTest puts the stage
	 * back to None.
	 */
	protected enum TestType {
		None, ThrottlingCheck, Latency, Download, Upload
	}

	/**
	 * Callers pass a percentage; for example, a task progress of 0.42 arrives as 42.
	 */
	protected void setCurrentProgress(int progress) {
		mSpeedTestView.setProgress(progress);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCommunicationBusy = false;
		mSpeedTestView = new SpeedTestView (this);
		
		mSpeedTestView.setSpeedUnit(getCurrentSpeedUnitSetting());
	
		// Sent in the imei field of the posted result.
		mDeviceId = SpeedTestApplication.getTelephonyOrAndroidId();

		mSpeedTestView.setBeginClickListener(this);
		mSpeedTestView.setRestartClickListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Re-renders stored results in the unit now chosen in settings, since it may have changed
		// while the screen was paused, then picks up any server change.
		updateReadings();
		loadCurrentServer();

		if (!mCommunicationBusy) {
			if (mCurrentServerConfig != null){
				speedTestReady();
			}
			else{
				showMessage(getString(R.string.could_not_download_list_of_servers_dot_please_check_your_network_connection_and_try_again_dot));
			}
		}
	}

	private void loadCurrentServer() {
		// Reloads only when idle and either no server is loaded yet or settings flagged a change;
		// clearing the flag afterwards lets later resumes keep the cached config.
		if (!mCommunicationBusy && (mCurrentServerConfig == null || SettingsDb.getSettingBoolean(this, SettingsDb.PREF_KEY_CURRENT_SERVER_CHANGED, false))) {
			mCurrentServerConfig = SettingsActivity.getCurrentServer(this);
			SettingsDb.setSettingBoolean(this, SettingsDb.PREF_KEY_CURRENT_SERVER_CHANGED, false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void updateReadings() {
		SpeedUnit speedUnitSetting = getCurrentSpeedUnitSetting();
		// The view is given a new unit only when it differs from the one it already uses.
		SpeedUnit speedUnitCurrent = mSpeedTestView.getSpeedUnit();
		if (speedUnitSetting != speedUnitCurrent) {
			mSpeedTestView.setSpeedUnit(speedUnitSetting);
		}
		if (mTestResult != null) {
			if (mTestResult.getDownloadComplete()) {
				String speedText = mSpeedTestView.getGaugeView().getSpeedText(
						mTestResult.getDownload());
				mSpeedTestView.setResultDownloadValue(speedText, null);
			}
			if (mTestResult.getUploadComplete()) {
				String upSpeedText = mSpeedTestView.getGaugeView().getSpeedText(
						mTestResult.getUpload());
				mSpeedTestView.setResultUploadValue(upSpeedText, null);
			}
		}
	}

	private void testButtonClicked() {
		// Otherwise a new run starts: the server is re-read so the run uses the latest selection,
		// and the stage is reset to None so the first nextTest call sets up the latency test.
		if (mServerDownloadComplete) {
			finish();
		} else {
			// begin test
			mTestCount++;
			setCurrentServerConfig();
			mCurrentTestType = TestType.None;
			// The view calls back into nextTest once its start-up display is done.
			mSpeedTestView.startTest(true, new Runnable() {
				public void run() {
					nextTest();
				}
			});
		}		
	}

	@Override
	public void onClick(View v) {
		testButtonClicked();
	}
	
	protected SpeedUnit getCurrentSpeedUnitSetting() {
		// Settings store a unit index, which SpeedUnit maps to a unit.
		return SpeedUnit.getSpeedUnit(SettingsDb.getSettingInt(this, SettingsDb.PREF_KEY_SPEEDUNITINDEX, SettingsDb.DEFAULT_SPEEDUNITINDEX));
	}
	
	protected void setCurrentServerConfig() {
		mCurrentServerConfig = SettingsActivity.getCurrentServer(this);
	}

	public void speedTestReady() {
		Log.v(LOGTAG, "SpeedTestReady");
		// Clears the busy flag, so speedTestReady also serves as a reset after a failed or
		// finished run.
		mCommunicationBusy = false;
		if (mCurrentServerConfig != null) {
			mSpeedTestView.setSpeedTestReady(mTestCount);
			if (!mFirstTestReadyComplete){
				mFirstTestReadyComplete = true;
				testButtonClicked();
			}
		}
	}

	protected LatLon getBestLocation() {
		
		// The GPS location is preferred over the one derived from the IP address; the result may
		// be null, and then the test result keeps its default coordinates.
		LatLon myCurrentLocation = SettingsDb.getSettingLatLon(this, SettingsDb.PREF_KEY_CURRENT_GPS_LOCATION, null);
		if (myCurrentLocation == null) {
			//try ip address
			myCurrentLocation = SettingsDb.getSettingLatLon(this, SettingsDb.PREF_KEY_CURRENT_IP_LOCATION, null);
		}
		return myCurrentLocation;
	}

	public void nextTest() {
		try {
			switch (mCurrentTestType) {
				case None:	
				{
					// None stage: a run is starting, so a fresh result is filled with connection,
					// location, server and address details.
					mCommunicationBusy = true;
					LatLon bestLocation = getBestLocation();

					mTestResult = new TestResult();
					mTestResult.setConnectionType(SpeedTestHandler.getConnectionType(this));
					
					if (bestLocation != null) {
						mTestResult.setLatitude(bestLocation.getLat());
						mTestResult.setLongitude(bestLocation.getLon());
					}

					mTestResult.setServerId(mCurrentServerConfig.getServerId());
					mTestResult.setServerName(mCurrentServerConfig.getName());
					mTestResult.setServerUrl(mCurrentServerConfig.getUrl());
					mTestResult.setInternalIp(SettingsDb.getLocalAddressText());
					// Falls back to "unknown"; the IP lookup below replaces it when it returns a
					// non-empty address.
					mTestResult.setExternalIp(SettingsDb.getSettingString(this, SettingsDb.PREF_KEY_MY_IP, "unknown"));
					mTestResult.setDate(new Date());

					setCurrentProgress(0);
					
					mCurrentTestType = TestType.Latency;

					mSpeedTestView.setActiveTest(mCurrentTestType);
					mSpeedTestView.setIpAddress("");
					mSpeedTestView.setServerValue(mTestResult.getServerName());		
										
					// Latency Test
					mPingProgressIndex = -1;	
					mPingProgressList.clear();
					mSpeedTestView.setPingProgressCallback(new Runnable() {
						@Override
						public void run() {
							incrementPingProgress();
						}
					});

					Log.v(LOGTAG, "Starting Latency Test." );
					// The task is created here but started only inside the IP delegate, after the
					// external address lookup succeeds.
					mCurrentTestTask = new LatencyTestTask(mSpeedTestTaskCallbacks);
					((LatencyTestTask) mCurrentTestTask).setSampleCount(5);

					// Fetch the current external ip address;
					// the delegate then starts the actual test
					IpAddressService ipAddressService = new IpAddressService();
					// If the lookup fails, the latency test never starts and the run ends with the
					// failure message.
					ipAddressService.start(new IpAddressService.IpAddressServiceDelegate() {		
						@Override
						public void ipAddressServiceSuccess(IpAddressService ipAddressService) {
							try {
								String externalIp = ipAddressService.getParser().getIpAddress();
								if (externalIp != null && externalIp.length() > 0){
									mTestResult.setExternalIp(externalIp);
								}
								mSpeedTestView.setIpAddress(externalIp);
								mCurrentTestTask.testStart(URI.create(mTestResult.getServerUrl())
										.resolve("latency.txt").toURL());
							}
							catch (Exception ex) {
								Log.e(LOGTAG, "Failed to start latency test", ex);
								showFailedMessage(SpeedTestApplication.getInstance().getString(R.string.could_not_connect_to_the_network_dot_please_check_your_connection_and_try_again_dot));		
							}
						}
						
						@Override
						public void ipAddressServiceFailed(IpAddressService ipAddressServer) 
						{
							showFailedMessage(SpeedTestApplication.getInstance().getString(R.string.could_not_connect_to_the_network_dot_please_check_your_connection_and_try_again_dot));					}
					});
					break;
				}
				// Reached after onTestComplete stored the minimum ping and the view ran the
				// next-test Runnable.
				case Latency: 		
				{
					mSpeedTestView.setResultPingValue(Integer.toString(mTestResult.getLatency()), null);				
					mTestResult.setLatencyComplete(true);
					mCurrentTestType = TestType.Download;

					mSpeedTestView.setActiveTest(mCurrentTestType);
					setCurrentProgress(0);

					// Download Test
					Log.v(LOGTAG, "Starting Download Test.");
					// The download file is resolved against the server URL in the same way as
					// latency.txt.
					mCurrentTestTask = new DownloadTestTask(mSpeedTestTaskCallbacks, 1);
					mCurrentTestTask.setTestLength(DOWNLOAD_TEST_LENGTH);
					mCurrentTestTask.testStart(URI.create(mTestResult.getServerUrl())
							.resolve("random2000x2000.jpg").toURL());
					break;
				}
				case Download: 
				{
					mTestResult.setDownloadComplete(true);
					mCurrentTestType = TestType.Upload;

					mSpeedTestView.setActiveTest(mCurrentTestType);
					setCurrentProgress(0);
					
					// Upload Test
					Log.v(LOGTAG, "Starting Upload Test.");
					mCurrentTestTask = new UploadTestTask(mSpeedTestTaskCallbacks, 1);	
					mCurrentTestTask.setTestLength(UPLOAD_TEST_LENGTH);
					// The upload goes to the server URL itself, with no path resolved against it.
					mCurrentTestTask.testStart(URI.create(mTestResult.getServerUrl()).toURL()); 
					break;					
				}
				case Upload:
				{
					// Upload stage: the run is marked complete in the view before the result is
					// posted.
					mTestResult.setUploadComplete(true);

					// No more tests, end testing
					endSpeedTest();

					mCommunicationBusy = false;
	                Log.v(LOGTAG, "Posting result to server.");
	                postResultData();				
					break;
				}
			}
        } catch (MalformedURLException ex) {
        	showFailedMessage(SpeedTestApplication.getInstance().getString(R.string.could_not_connect_to_the_network_dot_please_check_your_connection_and_try_again_dot));
        	Log.e(LOGTAG, ex.getMessage());
        } catch (Exception e) {
        	showFailedMessage(SpeedTestApplication.getInstance().getString(R.string.could_not_connect_to_the_network_dot_please_check_your_connection_and_try_again_dot));	
		}
	}

	/**
	 * Joins pairs as name=value with "&" between them, encoding only the values; for example, (a,
	 * "1 2") and (b, "x") become "a=1+2&b=x".
	 */
	private String urlEncodeList(List<NameValuePair> list) {
		StringBuilder urlEncodedString = new StringBuilder(list.size() * 10);
		boolean first = true;
		for (NameValuePair pair : list) {
			if (first) first = false;
			else {
				urlEncodedString.append("&");
			}
			urlEncodedString.append(String.format("%s=%s", pair.getName(), URLEncoder.encode(pair.getValue())));
		}
		return urlEncodedString.toString();
	}
	
	protected void postResultData() {
		try	{
			
			mResultAddedToDb = false;
			
			String downloadText = SpeedUnit.kbps.getSpeedText(mTestResult.getDownload());
			// Only the copy used in the hash is changed; the posted download and upload fields
			// below format the value again.
			if (downloadText.equals("-0")){
				downloadText = "-1";
			}
			String uploadText = SpeedUnit.kbps.getSpeedText(mTestResult.getUpload());
			if (uploadText.equals("-0")){
				uploadText = "-1";
			}
			// For example, upload "512", download "2048" and latency 35 give "512-2048-35-"
			// followed by HASH_SUFFIX, which is then MD5-encoded.
			String hash = String.format("%s-%s-%d-%s", uploadText, downloadText, mTestResult.getLatency(), HASH_SUFFIX);
			hash = Md5.encode(hash);
											
			List<NameValuePair> postData = new ArrayList<NameValuePair>();
			
			postData.add(new BasicNameValuePair("download", SpeedUnit.kbps.getSpeedText(mTestResult.getDownload())));
			postData.add(new BasicNameValuePair("upload", SpeedUnit.kbps.getSpeedText(mTestResult.getUpload())));
			postData.add(new BasicNameValuePair("ping", Integer.toString(mTestResult.getLatency())));
			postData.add(new BasicNameValuePair("connection", Integer.toString(mTestResult.getConnectionType().getValue())));
			postData.add(new BasicNameValuePair("latitude", SpeedTestDB.getGeoFormat().format(mTestResult.getLatitude())));
			postData.add(new BasicNameValuePair("longitude",  SpeedTestDB.getGeoFormat().format(mTestResult.getLongitude())));
			postData.add(new BasicNameValuePair("customer_server_id", Long.toString(mTestResult.getServerId())));
			postData.add(new BasicNameValuePair("imei", mDeviceId));
			postData.add(new BasicNameValuePair("fingerprint", Build.FINGERPRINT ));
			postData.add(new BasicNameValuePair("customer_id", SpeedTestApplication.CUSTOMER_ID ));
			postData.add(new BasicNameValuePair("hash", hash));
			
			mHttpPostTask = new HttpAsyncTask(RESULT_SUBMIT_URL, "POST",  postData);
			mHttpPostTask.setDelegate(new HttpAsyncTaskDelegate() {

				// Stays 0 when the response is not an integer; insertTestResultInDB stores that as
				// -1.
				private int resultId = 0;
				
				@Override
				public void OnHttpAsyncTaskSuccess(String response) {                    				                   	
                   Log.v(LOGTAG, String.format("Posting result complete. Adding to local db: %s", response));
                   try {
                	   resultId = Integer.parseInt(response); 
                   }
                   catch (Exception ex) {
                	   Log.e(LOGTAG, "Response parse failed", ex);
                   }           			     
				}				
				@Override
				public void OnHttpAsyncTaskComplete() {
					// The local insert happens here, using whatever id the success handler parsed,
					// or 0 if it parsed none.
					mResultAddedToDb = true;
                    insertTestResultInDB(resultId);					
				}

				@Override
				public void OnHttpAsyncTaskFail(Throwable throwable) {
					if (throwable != null){
						Log.e(LOGTAG, String.format("Http %s error: %s", throwable.getMessage(), mHttpPostTask.getResponseText()));
					}
					else {
						Log.e(LOGTAG, "Unknown post fail.");
					}		
				}					
			});			
			// Runs asynchronously, so the delegate methods fire after postResultData has returned.
			mHttpPostTask.execute(new Void[0]);    		
		}
		catch (Exception ex) {
			Log.e(LOGTAG, "Failed to post result data", ex);
			
			// If building or starting the post threw before the complete callback ran, the result
			// is still stored locally with no server id.
			if (!mResultAddedToDb){
				insertTestResultInDB(0);
			}
		}
	}	
		
	protected void incrementPingProgress() {
		// Does nothing until at least one latency update has recorded a percentage.
		if (mPingProgressList.size() > 0){
			mPingProgressIndex++;
			setCurrentProgress(mPingProgressList.get(mPingProgressIndex));
		}
	}
	
	protected void showMessage(String text) {
		mSpeedTestView.showMessage(text);
	}
	
	protected void showFailedMessage(String text) {
		// Clearing the busy flag lets the next resume show the ready state again.
		mCommunicationBusy = false;
		mSpeedTestView.showFailedMessage(text);
	}	
	
	public void endSpeedTest() {
		mCommunicationBusy = false;
		mSpeedTestView.setTestComplete();
		mCurrentTestType = TestType.None;
	}
	
	private boolean mResultAddedToDb = false;

	public void insertTestResultInDB(int resultId) {
		// 0 means no server id was obtained, so it is stored as -1.
		if (resultId == 0) {
			resultId = -1;
		}
		mTestResult.setResultId(resultId);
		SpeedTestDB.insertResult(mTestResult);
	}
	
	protected void updateGaugeView(int speed) {
		// Ignores speeds of zero or less and acts only in the transfer stages, so the result keeps
		// the last positive sample.
		if (speed > 0) {
			switch (mCurrentTestType) {
				case Download: {
					mTestResult.setDownload(speed);
					mSpeedTestView.setDownloadValue(speed);
					break;
				}
				case Upload: {
					mTestResult.setUpload(speed);
					mSpeedTestView.setUploadValue(speed);
					break;
				}
			}
		}
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.speedtest;
	}

	protected class SpeedTestTaskCallbacks implements TestTaskCallbacks{
				
		/**
		 * The same Runnable is handed to the view at the end of each stage, so the next stage
		 * starts only after the view has shown the stage result.
		 */
		private Runnable mNextTestRunnable = new Runnable() {
			public void run() {
				nextTest();
			}
		};	

		@Override
		public void onBeginTest() {		
			mSpeedTestView.setServerValue(mCurrentServerConfig.getName());
			mSpeedTestView.setActiveTest(mCurrentTestType);
		}

		@Override
		public void onTestUpdate(TestParameters... testParameters) {
			switch (mCurrentTestType){
				case Download:
				case Upload:
				{
					// During the transfer stages the first parameter carries a progress fraction
					// and the current speed.
					TestParametersTransfer transferParams = (TestParametersTransfer)testParameters[0];
					setCurrentProgress((int)(transferParams.getProgress() * 100));
					updateGaugeView(transferParams.getSpeed());
					break;
				}
				case Latency:
				{
					TestParametersLatency latencyParams = (TestParametersLatency)testParameters[0];
					mPingProgressList.add((int)(latencyParams.getProgress() * 100));
	
					// If a latency update reports failure, the task is cancelled and nextTest is
					// never called, so the run stops at this stage.
					if(mCurrentTestTask.getSuccess()){
						mSpeedTestView.setPingValue(latencyParams.getPing());
					}
					else{
						mCurrentTestTask.cancel(true);
						showFailedMessage(SpeedTestApplication.getInstance().getString(R.string.ping_test_failed_dot_please_check_your_network_connection_and_try_again_dot));
					}
					break;
				}
			}			
		}

		@Override
		public void onTestComplete(TestParameters testParameters) {
			switch (mCurrentTestType){
				case Latency:
				{
					TestParametersLatency latencyParams = (TestParametersLatency)testParameters;
					Log.v(LOGTAG, String.format("Latency test complete: %d",latencyParams.getMinPing()));
					// The minimum ping is stored as the latency, and the Latency branch of
					// nextTest later shows it as text.
					mTestResult.setLatency(latencyParams.getMinPing());
					mSpeedTestView.setResultPingValue(null, mNextTestRunnable);
					break;					
				}
				case Download:
				{
					// The final value is the last positive sample that updateGaugeView stored
					// during the transfer.
					mSpeedTestView.setDownloadValue(mTestResult.getDownload());
					String speedText = mSpeedTestView.getGaugeView().getSpeedText(
							mTestResult.getDownload());
					mSpeedTestView.setResultDownloadValue(speedText, mNextTestRunnable);
					break;
				}
				case Upload:
				{
					mSpeedTestView.setUploadValue(mTestResult.getUpload());
					String upSpeedText = mSpeedTestView.getGaugeView().getSpeedText(
							mTestResult.getUpload());
					mSpeedTestView.setResultUploadValue(upSpeedText, mNextTestRunnable);
					break;
				}
			}			
		}
		
		@Override
		public void onTestFailed(SpeedTestError error, TestParameters params) {			
			// Every failure shows the same network message, whatever the error and parameters.
			showFailedMessage(getString(R.string.could_not_connect_to_the_network_dot_please_check_your_connection_and_try_again_dot));
		}
	};
}
