package com.dranenor.speedtestengine;

import android.telephony.TelephonyManager;

/**
 * Lists kinds of network connection and converts them to and from fixed integer codes, to and from
 * Android TelephonyManager network types, and to display text. Cell and Wifi are general kinds,
 * most other constants are specific mobile radio technologies, and Unknown is the fallback for
 * every conversion.
 */
public enum ConnectionType {
	Unknown,
	Cell,
	Wifi,
	// GSM
	Gprs,
	Edge,
	Umts,
	// CDMA
	Cdma,
	Evdo0,
	EvdoA,
	OnexRTT,
	// HSPA
	Hsdpa,
	Hspa,
	// Other
	Iden,
	// 3.5G
	Ehrpd,
	EvdoB,
	// 4G
	Lte,
	// 3.75G
	Hsupa,
	// WiMax
	WiMax;
	
	/**
	 * The codes are written out, not taken from ordinal(), so reordering constants leaves them
	 * unchanged. Unknown and WiMax both fall to the default and give -1. A new constant needs a
	 * case here and in getTypeFromValue to get a code.
	 */
	public int getValue() {
		int nValue = -1;
		
		switch (this) {
			case Cell: nValue = 1; break;
			case Wifi: nValue = 2; break;
			case Gprs: nValue = 3; break;
			case Edge: nValue = 4; break;
			case Umts: nValue = 5; break;
			case Cdma: nValue = 6; break;
			case Evdo0: nValue = 7; break;
			case EvdoA: nValue = 8; break;
			case OnexRTT: nValue = 9; break;
			case Hsdpa: nValue = 10; break;
			case Hspa: nValue = 11; break;
			case Iden: nValue = 12; break;
			case Ehrpd: nValue = 13; break;
			case EvdoB: nValue = 14; break;
			case Lte: nValue = 15; break;
			case Hsupa: nValue = 16; break;
			default: nValue = -1; break;
		}
		
		return nValue;
	}

	/**
	 * Inverse of getValue for codes 1 to 16. Any other number, such as 0, -1 or 17, yields
	 * Unknown, so WiMax (code -1) comes back as Unknown.
	 */
	public static ConnectionType getTypeFromValue(int value) {
		ConnectionType result = ConnectionType.Unknown;
		
		switch (value) {
			case 1: result = Cell; break;
			case 2: result = Wifi; break;
			case 3: result = Gprs; break;
			case 4: result = Edge; break;
			case 5: result = Umts; break;
			case 6: result = Cdma; break;
			case 7: result = Evdo0; break;
			case 8: result = EvdoA; break;
			case 9: result = OnexRTT; break;
			case 10: result = Hsdpa; break;
			case 11: result = Hspa; break;
			case 12: result = Iden; break;
			case 13: result = Ehrpd; break;
			case 14: result = EvdoB; break;
			case 15: result = Lte; break;
			case 16: result = Hsupa; break;
			default: result = Unknown; break;
		}
		
		return result;
	}
	
	/**
	 * OnexRTT is shown as "1xRTT" because a Java identifier cannot begin with a digit. As a
	 * result, valueOf on this text fails for that constant.
	 */
	public String toString() {
		String retText = "";
		switch (this) {
			case OnexRTT: retText = "1xRTT"; break;
			default: retText = super.toString();
		}
		return retText;
	}

	/**
	 * True for every constant except Wifi and Unknown, so Cell, WiMax and each radio technology
	 * count as cellular.
	 */
	public boolean isCell() {
		return this != Wifi && this != Unknown;
	}

	public boolean isWifi() {
		return this == Wifi;
	}
	
	/**
	 * Only the fourteen TelephonyManager types listed here are mapped. Any other value, including
	 * NETWORK_TYPE_UNKNOWN, gives Unknown. No network type maps to Cell, Wifi or WiMax.
	 */
	public static ConnectionType fromNetworkType(int type) {
		ConnectionType ret = ConnectionType.Unknown;
		
		switch(type) {
			case TelephonyManager.NETWORK_TYPE_1xRTT: ret = ConnectionType.OnexRTT; break;
			case TelephonyManager.NETWORK_TYPE_CDMA: ret = ConnectionType.Cdma; break;
			case TelephonyManager.NETWORK_TYPE_EDGE: ret = ConnectionType.Edge; break;
			case TelephonyManager.NETWORK_TYPE_EHRPD: ret = ConnectionType.Ehrpd; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0: ret = ConnectionType.Evdo0; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A: ret = ConnectionType.EvdoA; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B: ret = ConnectionType.EvdoB; break;
			case TelephonyManager.NETWORK_TYPE_GPRS: ret = ConnectionType.Gprs; break;
			case TelephonyManager.NETWORK_TYPE_HSDPA: ret = ConnectionType.Hsdpa; break;
			case TelephonyManager.NETWORK_TYPE_HSPA: ret = ConnectionType.Hspa; break;
			case TelephonyManager.NETWORK_TYPE_HSUPA: ret = ConnectionType.Hsupa; break;
			case TelephonyManager.NETWORK_TYPE_IDEN: ret = ConnectionType.Iden; break;
			case TelephonyManager.NETWORK_TYPE_LTE: ret = ConnectionType.Lte; break;
			case TelephonyManager.NETWORK_TYPE_UMTS: ret = ConnectionType.Umts; break;
		}
		
		return ret;
	}
}
