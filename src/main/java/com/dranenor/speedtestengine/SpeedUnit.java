/*
 * Defines three speed display units, each with an integer code and a label. getSpeedUnit and
 * getSpeedUnitValue convert between unit and code, and getSpeedText scales a byte-per-second speed
 * to formatted text.
 */
package com.dranenor.speedtestengine;

import java.text.DecimalFormat;

public enum SpeedUnit {
	kbps,
	Mbps,
	kBps;
	
	/**
	 * Decimal places are fixed per unit: none for kbps, one for kB/s, two for Mbps.
	 */
	protected static DecimalFormat mZeroPlaceFormat = new DecimalFormat("0");
	protected static DecimalFormat mOnePlaceFormat = new DecimalFormat("0.0");
	protected static DecimalFormat mTwoPlaceFormat = new DecimalFormat("0.00");
	
	/**
	 * Unknown codes fall back to kbps, so getSpeedUnit(7) returns kbps.
	 */
	public static SpeedUnit getSpeedUnit(int val) {
		SpeedUnit speedUnit = kbps;
		switch (val) {
		case 0:
			speedUnit = kbps;
			break;
		case 1:
			speedUnit = Mbps;
			break;
		case 2:
			speedUnit = kBps;
			break;
		}
		return speedUnit;
	}
	
	public int getSpeedUnitValue() {
		int speedUnitValue = 0;
		switch (this) {
		case kbps:
			speedUnitValue = 0;
			break;
		case Mbps:
			speedUnitValue = 1;
			break;
		case kBps:
			speedUnitValue = 2;
			break;
		}
		return speedUnitValue;
	}

	public String toString() {
		String result = "";
		switch (this) {
		case kbps:
			result = "kbps";
			break;
		case Mbps:
			result = "Mbps";
			break;
		case kBps:
			result = "kB/s";
			break;
		}
		return result;
	}
	
	public String getSpeedText(int speed) {
		String out = null;
		switch (this) {
		case kbps:
			// Example: 128000 bytes/s gives 128000*8/1024 = 1000 kbps.
			out = mZeroPlaceFormat.format((float)speed * 8 / 1024);
			break;
		case Mbps:
			// Casting to float first keeps fractions; 1048576 bytes/s gives 8.00 Mbps.
			out = mTwoPlaceFormat.format((float)speed * 8 / 1024 / 1024);
			break;
		case kBps:
			out = mOnePlaceFormat.format((float)speed / 1024);			
			break;
		}
		return out;
	}
}
