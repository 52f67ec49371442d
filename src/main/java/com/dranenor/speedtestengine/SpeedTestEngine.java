/*
 * Holds one shared engine, made lazily by getInstance, that keeps test settings, the latest
 * location fix and a list of delegates. setContext must come first: it gives SettingsDb the
 * context and starts location updates, and getDensity and getAppVersion read that context. Each
 * location update flows from the listener into locationUpdated, which stores the fix and its
 * source before telling every delegate. Server and app-version news fan out to the same delegates
 * through serversUpdated and clientAppVersionFound. The static network helpers take their own
 * Context and read no engine state.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dranenor.zwanooutils.SyrarioLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's shared state: its settings, the location it follows and the delegates it tells of
 * location and server changes. Made on first use by getInstance().
 */
public class SpeedTestEngine {
	public static final String LOGTAG = "SpeedTestEngine";

	/** Location updates are asked for at most once a minute and every 10 meters. */
	private static final long LOCATION_UPDATE_MILLISECONDS = 60000L;
	private static final long LOCATION_UPDATE_METERS = 10L;

	/**
	 * Package-visible, but only getInstance assigns it, once, on the first call.
	 */
	static SpeedTestEngine sInstance = null;

	/**
	 * What the engine tells its delegates.
	 */
	public interface SpeedTestEngineDelegate {
		/**
		 * lastLocation is the fix that was current before this one, so it is null on the very
		 * first update.
		 */
		void speedTestEngineLocationUpdated(Location location, Location lastLocation);
		void speedTestEngineServersUpdated();
		void speedTestClientAppVersion(String version);
	}

	/**
	 * Writes to android.util.Log; a null message is written as "null".
	 */
	public static class Logger {
		public void v(String tag, String message) {
			Log.v(tag, String.valueOf(message));
		}

		public void w(String tag, String message) {
			Log.w(tag, String.valueOf(message));
		}

		public void e(String tag, String message) {
			Log.e(tag, String.valueOf(message));
		}

		public void e(String tag, String message, Throwable throwable) {
			Log.e(tag, String.valueOf(message), throwable);
		}
	}

	private Context mContext = null;
	private final Logger mLogger = new Logger();
	/**
	 * Filled only by addDelegate; adding the same delegate twice makes it hear every event twice.
	 */
	private final List<SpeedTestEngineDelegate> mDelegates = new ArrayList<SpeedTestEngineDelegate>();
	private boolean mDebug = false;

	private SyrarioLocationManager mLocationManager = null;
	private Location mLocation = null;
	private LocationSource mLocationSource = LocationSource.Unknown;
	private Location mFeedLocation = null;
	private int mLocationMinMeterDistanceUpdate = 1000;
	private boolean mUpdateServersOnLocationChange = true;

	private int mPrivacyPolicyVersion = 0;
	private int mDownloadThreadCount = 1;
	private int mUploadThreadCount = 1;
	private int mPingClosestServersCount = 1;
	private int mPingClosestServersSampleCount = 3;
	private int mLatencySampleCount = 5;
	/** Test lengths in seconds. */
	private int mDownloadTestLength = 10;
	private int mUploadTestLength = 10;
	private int mUploadBufferSize = -1;

	private boolean mServersAddedManually = false;
	private boolean mCustomClientFeed = false;
	private boolean mWifiResultEnabled = true;
	private String mConfigUrl = null;
	private String mResultSubmitUrl = null;
	/**
	 * -1 means no customer; getThrottlingCustomerName then yields null.
	 */
	private int mCustomerId = -1;
	private String mHashSuffix = "";
	private String mDeviceId = "";

	/**
	 * Only position changes are acted on, by passing the fix to locationUpdated; status and
	 * provider events do nothing.
	 */
	private final LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			locationUpdated(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Private, so getInstance is the only way to get an engine.
	 */
	private SpeedTestEngine() {
	}

	/**
	 * Synchronized so two threads making the first call get the same instance rather than two
	 * engines.
	 */
	public static synchronized SpeedTestEngine getInstance() {
		if (sInstance == null) {
			sInstance = new SpeedTestEngine();
		}
		return sInstance;
	}

	/**
	 * Hands the engine, and SettingsDb, the application context, and follows the location through
	 * that context from now on.
	 */
	public void setContext(Context context) {
		mContext = context;
		// SettingsDb gets the same context as the engine, so both read from one application.
		SettingsDb.setContext(context);
		if (mLocationManager != null) {
			// The old manager's updates to this listener are stopped before a new manager takes
			// over, so a second setContext call swaps the source.
			mLocationManager.stopLocationUpdates(mLocationListener);
		}
		mLocationManager = new SyrarioLocationManager();
		mLocationManager.startLocationUpdates(context, mLocationListener, LOCATION_UPDATE_MILLISECONDS, LOCATION_UPDATE_METERS);
	}

	public Context getContext() {
		return mContext;
	}

	public Logger getLogger() {
		return mLogger;
	}

	public boolean isDebug() {
		return mDebug;
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	/**
	 * Needs setContext first; with no context this throws NullPointerException.
	 */
	public float getDensity() {
		return mContext.getResources().getDisplayMetrics().density;
	}

	/**
	 * Keeps the new fix and its source, then tells every delegate of it with the fix before it.
	 */
	void locationUpdated(Location location) {
		// Read before mLocation is overwritten, so delegates can compare the new fix with the
		// previous one.
		Location lastLocation = mLocation;
		mLocation = location;
		// Gps only when the provider name equals the GPS provider; network or other providers, or
		// a null provider name, give Unknown.
		mLocationSource = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? LocationSource.Gps : LocationSource.Unknown;
		// A copy is iterated so a delegate that calls addDelegate from inside its callback does
		// not trigger ConcurrentModificationException.
		for (SpeedTestEngineDelegate delegate : new ArrayList<SpeedTestEngineDelegate>(mDelegates)) {
			delegate.speedTestEngineLocationUpdated(location, lastLocation);
		}
	}

	public Location getLocation() {
		return mLocation;
	}

	public LocationSource getLocationSource() {
		return mLocationSource;
	}

	public Location getFeedLocation() {
		return mFeedLocation;
	}

	public void setFeedLocation(Location feedLocation) {
		mFeedLocation = feedLocation;
	}

	public int getLocationMinMeterDistanceUpdate() {
		return mLocationMinMeterDistanceUpdate;
	}

	public boolean getUpdateServersOnLocationChange() {
		return mUpdateServersOnLocationChange;
	}

	public void addDelegate(SpeedTestEngineDelegate delegate) {
		mDelegates.add(delegate);
	}

	public void serversUpdated() {
		// A copy again, for the same reason as in locationUpdated.
		for (SpeedTestEngineDelegate delegate : new ArrayList<SpeedTestEngineDelegate>(mDelegates)) {
			delegate.speedTestEngineServersUpdated();
		}
	}

	public static void clientAppVersionFound(String version) {
		// Static so callers without an engine reference can report a version; it goes through
		// getInstance and creates the engine if none exists.
		for (SpeedTestEngineDelegate delegate : new ArrayList<SpeedTestEngineDelegate>(getInstance().mDelegates)) {
			delegate.speedTestClientAppVersion(version);
		}
	}

	public void setPrivacyPolicyVersion(int privacyPolicyVersion) {
		mPrivacyPolicyVersion = privacyPolicyVersion;
	}

	public int getDownloadThreadCount() {
		return mDownloadThreadCount;
	}

	public void setDownloadThreadCount(int downloadThreadCount) {
		mDownloadThreadCount = downloadThreadCount;
	}

	public int getUploadThreadCount() {
		return mUploadThreadCount;
	}

	public void setUploadThreadCount(int uploadThreadCount) {
		mUploadThreadCount = uploadThreadCount;
	}

	public int getPingClosestServersCount() {
		return mPingClosestServersCount;
	}

	public void setPingClosestServersCount(int pingClosestServersCount) {
		mPingClosestServersCount = pingClosestServersCount;
	}

	public int getPingClosestServersSampleCount() {
		return mPingClosestServersSampleCount;
	}

	public void setPingClosestServersSampleCount(int pingClosestServersSampleCount) {
		mPingClosestServersSampleCount = pingClosestServersSampleCount;
	}

	public int getLatencySampleCount() {
		return mLatencySampleCount;
	}

	public int getDownloadTestLength() {
		return mDownloadTestLength;
	}

	public int getUploadTestLength() {
		return mUploadTestLength;
	}

	public int getUploadBufferSize() {
		return mUploadBufferSize;
	}

	/**
	 * The throttling service knows the customer by its id; null when no customer id is set.
	 */
	public String getThrottlingCustomerName() {
		return (mCustomerId != -1) ? Integer.toString(mCustomerId) : null;
	}

	public boolean getServersAddedManually() {
		return mServersAddedManually;
	}

	public boolean isCustomClientFeed() {
		return mCustomClientFeed;
	}

	public String getConfigUrl() {
		return mConfigUrl;
	}

	public void setConfigUrl(String configUrl) {
		mConfigUrl = configUrl;
	}

	public String getResultSubmitUrl() {
		return mResultSubmitUrl;
	}

	public void setResultSubmitUrl(String resultSubmitUrl) {
		mResultSubmitUrl = resultSubmitUrl;
	}

	public int getCustomerId() {
		return mCustomerId;
	}

	public void setCustomerId(int customerId) {
		mCustomerId = customerId;
	}

	public String getHashSuffix() {
		return mHashSuffix;
	}

	public void setHashSuffix(String hashSuffix) {
		mHashSuffix = hashSuffix;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}

	public boolean isWifiResultEnabled() {
		return mWifiResultEnabled;
	}

	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null both when the system has no ConnectivityManager and when there is no active
		// network.
		return (cm != null) ? cm.getActiveNetworkInfo() : null;
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo ni = getNetworkInfo(context);
		// True only for an active network that is wifi and connected; no network, mobile data or a
		// connecting wifi give false.
		return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected();
	}

	/**
	 * The mobile network type as TelephonyManager gives it.
	 */
	public static int getNetworkType(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkType();
	}

	/**
	 * The versionName of the app's manifest, or "" when it can't be read.
	 */
	public static String getAppVersion() {
		try {
			Context context = getInstance().getContext();
			// Flag 0 asks for the plain package info of this app's own package.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			// Any failure lands here, including a NullPointerException when setContext has not run
			// yet, so callers get "" instead of an exception.
			getInstance().getLogger().e(LOGTAG, "Could not read the app version", ex);
			return "";
		}
	}

	/**
	 * A cell id as decimal text: the cell's own 16-bit id, without the radio network controller
	 * that UMTS puts in the upper bits; -1 (no cell) stays "-1".
	 */
	public static String cellIdToDecimalString(int cellId) {
		// Masking keeps the low 16 bits: 0x0123ABCD becomes 0xABCD, written as "43981"; any
		// negative id is written unchanged.
		return (cellId < 0) ? Integer.toString(cellId) : Integer.toString(cellId & 0xFFFF);
	}
}
