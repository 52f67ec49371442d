/*
 * Stores speed test settings in one private SharedPreferences file and gives typed get and set
 * helpers for strings, booleans, ints, longs, ServerConfig and LatLon values. Most helpers come in
 * a form taking a Context and a form using the static context from setContext, which must be set
 * before those forms run. Composite values are spread over several keys built from a caller's
 * prefix plus a suffix such as _lat, and are read back with -1 marking absent data. Each setter
 * commits synchronously and returns whether the write succeeded. It also lists the device's
 * interface addresses as text.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dranenor.zwanooutils.RegexPatterns;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;

public class SettingsDb {
	public static final String LOGTAG = "SettingsDb";
	
	/**
	 * Every key in this class is read from and written to this one preferences file.
	 */
	public static final String PREFS_NAME = "SpeedTestSettings";	

	public static final String PREF_KEY_CURRENT_SERVER_ID = "CurrentServerId";
	public static final String PREF_KEY_CURRENT_SERVER_CHANGED = "CurrentServerChanged";

	public static final String PREF_KEY_USE_MILES = "UseMiles";
	public static final String PREF_KEY_MY_IP = "MyIp";

	public static final String PREF_KEY_TOP_SERVER_ID = "TopServerId";
	
	public static final String PREF_KEY_CURRENT_GPS_LOCATION = "myCurrentGpsLocation";
	public static final String PREF_KEY_CURRENT_IP_LOCATION = "myCurrentIpLocation";
	
	public static final String PREF_KEY_SPEEDUNITINDEX = "speedUnitIndex";
	public static final String PREF_KEY_HISTORYSORTORDER = "historySortOrder";
	
	public static final int DEFAULT_SPEEDUNITINDEX = 0;
	
	protected SharedPreferences settings = null;

	/**
	 * Shared by every caller of the context-free helpers; it stays null until setContext runs.
	 */
	protected static Context mContext = null;
	
	public SettingsDb() { }
	
	public static void setContext(Context context) {
		SettingsDb.mContext = context;
	}
	
	public static String getLocalAddressText() {
		return getLocalAddressText(true);
	}

	/**
	 * Lists interface addresses joined by ", ", skipping the local host address and any that fail
	 * the IP check; IPv6 addresses pass it unless ignoreIpv6 is set. On error, "unknown" is
	 * appended after what was already collected.
	 */
	public static String getLocalAddressText(boolean ignoreIpv6) {
		// The capacity of 15 is only a starting size; the builder grows as addresses are added.
		StringBuilder localAddressText = new StringBuilder(15);
		try {
			InetAddress addr = null;
			String ipAddr;
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					addr = enumIpAddr.nextElement();
					// Skips any address equal to the local host address; InetAddress.getLocalHost
					// is called again for every address, and if it throws, the loops stop and what
					// was gathered so far is kept.
					if (addr.getHostAddress().equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())) {
						continue;
					}
					ipAddr = addr.getHostAddress();
					// With ignoreIpv6 true, the default of the no-argument form, an IPv6 address
					// is listed only if isValidIpAddress accepts its text; with it false every
					// Inet6Address is listed.
					if (RegexPatterns.isValidIpAddress(ipAddr) || (!ignoreIpv6 && addr instanceof Inet6Address)) {
						if (localAddressText.length() > 0) localAddressText.append(", ");
						localAddressText.append(ipAddr);
					}
				}
			}
		} catch (UnknownHostException ex) {
			localAddressText.append("unknown");
			Log.e(LOGTAG, ex.getMessage());
		} catch (SocketException ex) {
			localAddressText.append("unknown");
			Log.e(LOGTAG, ex.getMessage());
		}
		
		return localAddressText.toString();
	}

	public static SharedPreferences getSettings(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app; each call asks the context for
		// the same named file.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	protected static String getSettingString(String setting, String defaultValue) {
		// Uses the static context, so setContext must have run first or this fails on a null
		// context.
		return getSettings(mContext).getString(setting, defaultValue);
	}

	protected static boolean getSettingBoolean(String setting, boolean defaultValue) {
		return getSettings(mContext).getBoolean(setting, defaultValue);
	}
	
	public static boolean getSettingBoolean(Context context, String setting, boolean defaultValue) {
		return getSettings(context).getBoolean(setting, defaultValue);
	}

	public static int getSettingInt(String setting, int defaultValue) {
		return getSettings(mContext).getInt(setting, defaultValue);
	}

	public static int getSettingInt(Context context, String setting, int defaultValue) {
		return getSettings(context).getInt(setting, defaultValue);
	}

	protected static long getSettingLong(String setting, long defaultValue) {
		return getSettings(mContext).getLong(setting, defaultValue);
	}

	public static long getSettingLong(Context context, String setting, long defaultValue) {
		return getSettings(context).getLong(setting, defaultValue);
	}

	public static String getSettingString(Context context, String setting, String defaultValue) {
		return getSettings(context).getString(setting, defaultValue);
	}

	public static boolean setSettingString(Context context, String setting, String value) {
		SharedPreferences.Editor settingsEditor = getSettings(context).edit();
		settingsEditor.putString(setting, value);
		// commit writes synchronously and returns false if the write fails, which is what the
		// boolean result reports.
		return settingsEditor.commit();
	}

	protected static boolean setSettingString(String setting, String value) {
		return setSettingString(mContext, setting, value);
	}

	public static boolean setSettingBoolean(Context context, String setting, boolean value) {
		SharedPreferences.Editor settingsEditor = getSettings(context).edit();
		settingsEditor.putBoolean(setting, value);
		return settingsEditor.commit();
	}

	protected static boolean setSettingBoolean(String setting, boolean value) {
		return setSettingBoolean(mContext, setting, value);
	}

	public static boolean setSettingInt(Context context, String setting, int value) {
		SharedPreferences.Editor settingsEditor = getSettings(context).edit();
		settingsEditor.putInt(setting, value);
		return settingsEditor.commit();
	}

	protected static boolean setSettingInt(String setting, int value) {
		return setSettingInt(mContext, setting, value);
	}

	public static boolean setSettingLong(Context context, String setting, long value) {
		SharedPreferences.Editor settingsEditor = getSettings(context).edit();
		settingsEditor.putLong(setting, value);
		return settingsEditor.commit();
	}

	protected static boolean setSettingLong(String setting, long value) {
		return setSettingLong(mContext, setting, value);
	}

	protected static boolean setSettingServerConfig(String prefix, ServerConfig value) {
		return setSettingServerConfig(mContext, prefix, value);
	}
	
	public static boolean setSettingServerConfig(Context context, String prefix, ServerConfig value) {	
		// A null value writes a blank ServerConfig, storing id -1, which getSettingServerConfig
		// later reads as absent and answers with its default.
		if (value == null)
			value = new ServerConfig();
		
		SharedPreferences.Editor e = getSettings(context).edit();
		// Keys are the prefix plus a suffix; prefix "Current" gives "Current_serverId",
		// "Current_url" and so on.
		e.putLong(String.format("%s_serverId", prefix), value.getServerId());
		e.putString(String.format("%s_url", prefix), value.getUrl());
		// Coordinates are stored as float, so they come back with less precision than the double
		// they started as; the cached distance is not stored at all.
		e.putFloat(String.format("%s_lat", prefix), (float)value.getLat());
		e.putFloat(String.format("%s_lon", prefix), (float)value.getLon());
		e.putString(String.format("%s_name", prefix), value.getName());
		e.putString(String.format("%s_sponsor", prefix), value.getSponsor());
		
		return e.commit();
	}
	
	protected static ServerConfig getSettingServerConfig(String prefix, ServerConfig defaultValue) {
		return getSettingServerConfig(mContext, prefix, defaultValue);
	}
	
	public static ServerConfig getSettingServerConfig(Context context, String prefix, ServerConfig defaultValue) {
		ServerConfig s = new ServerConfig();
		s.setServerId(getSettings(context).getLong(String.format("%s_serverId", prefix), -1));
		s.setUrl(getSettings(context).getString(String.format("%s_url", prefix), null));
		s.setLat(getSettings(context).getFloat(String.format("%s_lat", prefix), -1));
		s.setLon(getSettings(context).getFloat(String.format("%s_lon", prefix), -1));
		s.setName(getSettings(context).getString(String.format("%s_name", prefix), null));
		s.setSponsor(getSettings(context).getString(String.format("%s_sponsor", prefix), null));
		
		// Only the id decides presence: a stored id of -1 returns defaultValue even when the other
		// fields hold data.
		return s.getServerId() != -1 ? s : defaultValue;
	}

	protected static boolean setSettingLatLon(String prefix, LatLon value) {
		return setSettingLatLon(mContext, prefix, value);
	}
	
	public static boolean setSettingLatLon(Context context, String prefix, LatLon value) {	
		// A null value is swapped for a fresh LatLon so the keys are still written.
		if (value == null)
			value = new LatLon();
		
		SharedPreferences.Editor e = getSettings(context).edit();
		e.putInt(String.format("%s_source", prefix), value.getSourceInt());
		e.putFloat(String.format("%s_lat", prefix), (float)value.mLat);
		e.putFloat(String.format("%s_lon", prefix), (float)value.mLon);
		// The timestamp is stored as milliseconds since the epoch.
		e.putLong(String.format("%s_last_update", prefix), value.mLastUpdate.getTime());
		
		return e.commit();
	}
	
	protected static LatLon getSettingLatLon(String prefix, LatLon defaultValue) {
		return getSettingLatLon(mContext, prefix, defaultValue);
	}
	
	public static LatLon getSettingLatLon(Context context, String prefix, LatLon defaultValue) {
		LatLon s = new LatLon();
		s.setSourceInt(getSettings(context).getInt(String.format("%s_source", prefix), -1));
		s.mLat = getSettings(context).getFloat(String.format("%s_lat", prefix), -1f);
		s.mLon = getSettings(context).getFloat(String.format("%s_lon", prefix), -1f);
		// A missing timestamp yields Date(-1), one millisecond before the epoch.
		s.mLastUpdate = new Date(getSettings(context).getLong(String.format("%s_last_update", prefix), -1));
		
		// The point counts as absent only when both coordinates are -1, so a real location stored
		// at exactly (-1, -1) is also read back as defaultValue.
		return s.mLon != -1.0 || s.mLat != -1.0 ? s : defaultValue;
	}
}
