/*
 * Opens the speed-test database on startup if it is not already open, derives screen-size values
 * from the display metrics and publishes the instance through a static field. It then configures
 * the SpeedTestEngine singleton with the context, URLs, customer id, debug flag, hash suffix and
 * device id. The instance must be stored before that engine setup, because getTelephonyOrAndroidId
 * reads the context through the static field. Other classes read the size values and the EULA and
 * exit flags through the getters.
 */
package com.dranenor.xech;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedTestEngine;

public class SpeedTestApplication extends Application {
	public static final String LOGTAG="SpeedTestApplication";
	public static final boolean DEBUGGING=false;
	public static final String CUSTOMER_ID="806";
	public static final String CONFIG_URL="http://config.example/mobile-config.php?customer_id=" + CUSTOMER_ID;
	
	private static SpeedTestApplication sInstance=null;	
	
	private Context mContext=null;
	private float mDensity=1f;
	/**
	 * Stays -1 until onCreate runs; after that it holds 570 density-independent pixels converted
	 * to pixels.
	 */
	private int mMaxHeight=-1;
	private float mDensityScaleDiff=1f;
	private boolean mExitingApp=false;
	private boolean mEulaAccepted=false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mContext=getApplicationContext();
		
		if (!SpeedTestDB.isOpen()) {
			SpeedTestDB.openDatabase(mContext);
		}
		
		DisplayMetrics displayMetrics=getApplicationContext().getResources().getDisplayMetrics();
		mDensity=displayMetrics.density;
		// Example: a density of 1.5 gives (int)(570 * 1.5) = 855 pixels.
		mMaxHeight=(int)(570f*mDensity);
		int minWidthHeight=Math.min(displayMetrics.widthPixels,displayMetrics.heightPixels); // get minimum pixels
		float minDP=minWidthHeight/mDensity; // calculate DP (density independent pixels)
		// A screen whose smaller side is above 360 dp, or exactly 320 dp, keeps a factor of 1; any
		// other screen gets its ratio to 320, so a 240 dp side gives 0.75.
		if (minDP>360f || minDP==320f) {
			mDensityScaleDiff=1f;
		} else {
			// scale down to fit a small screen
			mDensityScaleDiff=minDP/320f;
		}
		
		sInstance=this;
		
		// The engine gets the app's context, settings and device id, which needs sInstance.
		SpeedTestEngine engine=SpeedTestEngine.getInstance();
		engine.setContext(mContext);
		engine.setConfigUrl(CONFIG_URL);
		engine.setCustomerId(Integer.parseInt(CUSTOMER_ID));
		engine.setDebug(DEBUGGING);
		engine.setResultSubmitUrl(SpeedTestActivity.RESULT_SUBMIT_URL);
		engine.setHashSuffix(SpeedTestActivity.HASH_SUFFIX);
		engine.setDeviceId(getTelephonyOrAndroidId());
	}
	
	public float getDensity() {
		return mDensity;
	}
	
	public float getDensityScaleDiff() {
		return mDensityScaleDiff;
	}
	
	public static SpeedTestApplication getInstance() {
		return sInstance;
	}
	
	/**
	 * Prefers the telephony device id and falls back to ANDROID_ID when that is null. Any
	 * exception is logged, including the NullPointerException thrown when this is called before
	 * onCreate sets sInstance, and a remaining null becomes an empty string, so the result is
	 * never null.
	 */
	public static String getTelephonyOrAndroidId() {
		String deviceId=null;
		try {
			TelephonyManager telephonyManager=(TelephonyManager)sInstance.mContext.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId=telephonyManager.getDeviceId();
			if (deviceId==null) {
				deviceId=Settings.Secure.getString(sInstance.mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
			}
		} catch (Exception ex) {
			Log.e(LOGTAG,"Error getting device id",ex);
		}
		if (deviceId==null) {
			deviceId="";
		}
		return deviceId;
	}
	
	public int getMaxHeight() {
		return mMaxHeight;
	}
	
	public void setEulaAccepted(boolean eulaAccepted) {
		mEulaAccepted=eulaAccepted;
	}
	
	public boolean isEulaAccepted() {
		return mEulaAccepted;
	}
	
	public void setExitingApp(boolean exitingApp) {
		mExitingApp=exitingApp;
	}
	
	public boolean isExitingApp() {
		return mExitingApp;
	}
}
