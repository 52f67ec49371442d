package com.dranenor.speedtestengine;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The current wifi connection as the wifi service reports it: network name, access point,
 * whether the network is secured and the signal strength.
 */
public class WifiConfig {
	private String mSsid = null;
	private String mBssid = null;
	private boolean mSecurityEnabled = false;
	private int mRssi = 0;

	public WifiConfig(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
		if (info != null) {
			mSsid = info.getSSID();
			mBssid = info.getBSSID();
			mRssi = info.getRssi();
			// The connection info does not tell the security, so the scan entry of the same
			// access point does: its capabilities name WEP, PSK or EAP on a secured network.
			List<ScanResult> scanResults = wifiManager.getScanResults();
			if (scanResults != null && mBssid != null) {
				for (ScanResult scanResult : scanResults) {
					if (mBssid.equalsIgnoreCase(scanResult.BSSID) && scanResult.capabilities != null) {
						mSecurityEnabled = scanResult.capabilities.matches(".*(WEP|PSK|EAP).*");
					}
				}
			}
		}
	}

	public String getSsid() {
		return mSsid;
	}

	public String getBssid() {
		return mBssid;
	}

	public boolean isSecurityEnabled() {
		return mSecurityEnabled;
	}

	public int getRssi() {
		return mRssi;
	}
}
