/*
 * Tells where a location came from; getValue maps Unknown to 0, Gps to 1 and Ip to 2.
 */
package com.dranenor.speedtestengine;

public enum LocationSource {
	Unknown,
	Gps,
	Ip;
	
	public int getValue() {
		int val = 0;
		switch (this) {
		case Gps:
			val = 1;
			break;
			
		case Ip:
			val = 2;
			break;
			
		}
		return val;
	}
}
