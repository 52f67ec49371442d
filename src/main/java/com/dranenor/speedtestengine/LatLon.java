/*
 * Holds a latitude and longitude, where they came from (IP, GPS or Unknown), and a last-update
 * time. The no-argument constructor keeps the -1.0 coordinates and Unknown source and stamps the
 * current time.
 */
package com.dranenor.speedtestengine;

import java.util.Date;

public class LatLon {

	public LatLon() {
		mLastUpdate = new Date();
	}
	
	public LatLon(Source source, double lat, double lon) {
		mSource = source;
		mLat = lat;
		mLon = lon;
		mLastUpdate = new Date();
	}
	
	public LatLon(Source source, double lat, double lon, Date lastUpdate) {
		mSource = source;
		mLat = lat;
		mLon = lon;
		mLastUpdate = lastUpdate;
	}
	
	public enum Source {
		Unknown,
		IP,
		GPS
	}
	
	/**
	 * Integer codes are 0 for IP and 1 for GPS. Any other code sets Unknown, which getSourceInt
	 * reports as -1, so codes round-trip.
	 */
	public void setSourceInt(int source) {
		switch (source) {
			case 0:
				mSource = Source.IP;
				break;
			case 1:
				mSource = Source.GPS;
				break;
			default:
				mSource = Source.Unknown;
				break;
		}
	}
	
	public double getLat() {
		return mLat;
	}
	
	public double getLon() {
		return mLon;
	}
	
	public Source getSource() {
		return mSource;
	}
	
	protected static int getSourceInt(Source source) {
		int res = -1;
		
		switch(source) {
			case IP: res = 0; break;
			case GPS: res = 1; break;
		}
		
		return res;
	}
	
	public int getSourceInt() {
		return getSourceInt(mSource);
	}
	
	
	protected Source mSource = Source.Unknown;
	protected double mLat = -1.0;
	protected double mLon = -1.0;
	protected Date mLastUpdate = null;

}
