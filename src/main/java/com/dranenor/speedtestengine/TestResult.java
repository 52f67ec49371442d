/*
 * Carries one test's values from measurement to storage or submission. Measured speeds and latency
 * default to -1 and the completion flags to false, so a value that was never set can be told apart
 * from a real reading. The date is taken when the object is created unless replaced. Extra fields
 * go in one JSON text in data: setDataJSON merges a key into it and getDataJSON reads a key back.
 */
package com.dranenor.speedtestengine;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One speed test result. Download, upload and latency stay -1 until measured; data holds extra
 * values as JSON text.
 */
public class TestResult {
	/**
	 * -1 until an id is assigned with setResultId.
	 */
	private long mResultId = -1;
	private ConnectionType mConnectionType = ConnectionType.Unknown;
	private int mDataConnectionType = -1;
	private double mLatitude = 0;
	private double mLongitude = 0;
	private LocationSource mLocationSource = LocationSource.Unknown;
	private int mDownload = -1;
	private int mUpload = -1;
	private int mLatency = -1;
	private boolean mDownloadComplete = false;
	private boolean mUploadComplete = false;
	private boolean mLatencyComplete = false;
	private long mServerId = -1;
	private String mServerName = null;
	private String mServerUrl = null;
	/**
	 * Stamped when the object is made; setDate replaces it.
	 */
	private Date mDate = new Date();
	private String mInternalIp = null;
	private String mExternalIp = null;
	private String mWifiSsid = null;
	private String mWifiBssid = null;
	private boolean mWifiSecurityEnabled = false;
	private String mWifiRssi = null;
	/**
	 * setData stores any text as given; setDataJSON and getDataJSON parse it as a JSON object.
	 */
	private String mData = null;

	public long getResultId() { return mResultId; }
	public void setResultId(long resultId) { mResultId = resultId; }

	public ConnectionType getConnectionType() { return mConnectionType; }
	public void setConnectionType(ConnectionType connectionType) { mConnectionType = connectionType; }

	public int getDataConnectionType() { return mDataConnectionType; }
	public void setDataConnectionType(int dataConnectionType) { mDataConnectionType = dataConnectionType; }

	public double getLatitude() { return mLatitude; }
	public void setLatitude(double latitude) { mLatitude = latitude; }

	public double getLongitude() { return mLongitude; }
	public void setLongitude(double longitude) { mLongitude = longitude; }

	public LocationSource getLocationSource() { return mLocationSource; }
	public void setLocationSource(LocationSource locationSource) { mLocationSource = locationSource; }

	public int getDownload() { return mDownload; }
	public void setDownload(int download) { mDownload = download; }

	public int getUpload() { return mUpload; }
	public void setUpload(int upload) { mUpload = upload; }

	public int getLatency() { return mLatency; }
	public void setLatency(int latency) { mLatency = latency; }

	public boolean getDownloadComplete() { return mDownloadComplete; }
	public void setDownloadComplete(boolean complete) { mDownloadComplete = complete; }

	public boolean getUploadComplete() { return mUploadComplete; }
	public void setUploadComplete(boolean complete) { mUploadComplete = complete; }

	public void setLatencyComplete(boolean complete) { mLatencyComplete = complete; }

	public long getServerId() { return mServerId; }
	public void setServerId(long serverId) { mServerId = serverId; }

	public String getServerName() { return mServerName; }
	public void setServerName(String serverName) { mServerName = serverName; }

	public String getServerUrl() { return mServerUrl; }
	public void setServerUrl(String serverUrl) { mServerUrl = serverUrl; }

	public Date getDate() { return mDate; }
	public void setDate(Date date) { mDate = date; }

	public String getInternalIp() { return mInternalIp; }
	public void setInternalIp(String internalIp) { mInternalIp = internalIp; }

	public String getExternalIp() { return mExternalIp; }
	public void setExternalIp(String externalIp) { mExternalIp = externalIp; }

	public String getWifiSsid() { return mWifiSsid; }
	public void setWifiSsid(String ssid) { mWifiSsid = ssid; }

	public String getWifiBssid() { return mWifiBssid; }
	public void setWifiBssid(String bssid) { mWifiBssid = bssid; }

	public boolean isWifiSecurityEnabled() { return mWifiSecurityEnabled; }
	public void setWifiSecurityEnabled(boolean enabled) { mWifiSecurityEnabled = enabled; }

	public String getWifiRssi() { return mWifiRssi; }
	public void setWifiRssi(String rssi) { mWifiRssi = rssi; }

	public String getData() { return mData; }
	public void setData(String data) { mData = data; }

	/**
	 * Stores value under key in the JSON text of data, keeping the keys already there.
	 */
	public void setDataJSON(String value, String key) throws JSONException {
		// Null or empty data starts a new object; anything else must parse as JSON, or
		// JSONException leaves data as it was.
		JSONObject json = (mData == null || mData.length() == 0) ? new JSONObject() : new JSONObject(mData);
		// An existing key is overwritten: data {"a":"1"} with setDataJSON("2", "b") then holds
		// both a and b; a later setDataJSON("3", "a") replaces the 1.
		json.put(key, value);
		mData = json.toString();
	}

	/**
	 * The value stored under key, or null when data holds no such key or is not JSON.
	 */
	public String getDataJSON(String key) {
		try {
			// optString turns non-string values into text, so a stored number 5 comes back as "5";
			// a missing key yields the null fallback.
			return (mData == null) ? null : new JSONObject(mData).optString(key, null);
		} catch (JSONException e) {
			// Malformed data, empty text included, counts as having no such key.
			return null;
		}
	}
}
