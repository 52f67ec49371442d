/*
 * Holds one test server's id, URL, coordinates, name and sponsor, plus a cached distance in
 * kilometres from some point. The static four-argument getDistance does the spherical law of
 * cosines, and the instance and LatLon overloads feed it this server's coordinates. A static map
 * shared by all instances keeps throttling limits keyed by server id, so a limit set on one object
 * is seen by later objects with the same id. DISTANCE_ASCENDING_ORDER sorts servers by the cached
 * distance.
 */
package com.dranenor.speedtestengine;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ServerConfig {
	/**
	 * -1 means no id; SettingsDb reads a stored -1 id as no server at all.
	 */
	private long mServerId = -1;
	private String mUrl = null;
	private double mLon = -1;
	private double mLat = -1;
	private String mName = null;
	private String mSponsor = null;

	private double mDistance = -1;

	private int mThrottlingTestLimit = -1;
	/**
	 * Keyed by the id cast to int, so ids above the int range wrap and can share a key.
	 */
	public static Map<Integer, Integer> mThrottlingMap = new HashMap<Integer, Integer>();
	
	public ServerConfig() {}
	
	public ServerConfig(long serverId, String url, double lon, double lat, String name, String sponsor) {
		this.mServerId = serverId;
		this.mUrl = url;
		this.mLat = lat;
		this.mLon = lon;
		this.mName = name;
		this.mSponsor = sponsor;
	}
	
	/**
	 * The copy gets the distance but not the throttling limit, so its limit starts at -1 and is
	 * looked up in the shared map on first read.
	 */
	public ServerConfig duplicate() {
		ServerConfig newSc = new ServerConfig();
		newSc.setServerId(this.mServerId);
		newSc.setUrl(this.mUrl);
		newSc.setLat(this.mLat);
		newSc.setLon(this.mLon);
		newSc.setName(this.mName);
		newSc.setSponsor(this.mSponsor);
		newSc.setDistance(this.mDistance);
		return newSc;
	}
	
	public void setServerId(long serverId) {
		this.mServerId = serverId;
	}
	
	public long getServerId() {
		return mServerId;
	}
	
	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}
	
	public void setLon(double lon) {
		this.mLon = lon;
	}
	
	public double getLon() {
		return mLon;
	}

	public void setLat(double lat) {
		this.mLat = lat;
	}
	
	public double getLat() {
		return mLat;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	public String getName() {
		return mName;
	}

	public void setSponsor(String sponsor) {
		this.mSponsor = sponsor;
	}

	public String getSponsor() {
		return mSponsor;
	}

	// Distance the server is from us
	public double getDistance() {
		return mDistance;
	}

	// Get distance in KM
	public double getDistance(LatLon from) {
		return getDistance(from.mLat, from.mLon, mLat, mLon);
	}
	
	// Get distance in KM
	public double getDistance(double fromLat, double fromLon) {
		return getDistance(fromLat, fromLon, mLat, mLon);
	}

	// Get distance in KM
	public static double getDistance(LatLon from, LatLon to) {
		return getDistance(from.mLat, from.mLon, to.mLat, to.mLon);
	}

	// Get distance in KM
	public static double getDistance(double fromLat, double fromLon, double toLat, double toLon) {
		double theta = toLon - fromLon;
		// This is the cosine of the central angle between the two points.
		double dist = Math.sin(deg2rad(toLat)) * Math.sin(deg2rad(fromLat))
				+ Math.cos(deg2rad(toLat)) * Math.cos(deg2rad(fromLat))
				* Math.cos(deg2rad(theta));
				
		// Rounding can push the cosine just past 1 for identical points, where acos would give
		// NaN, so it is held at 1.
		dist = Math.acos(Math.min(dist, 1.0));
		dist = rad2deg(dist);
		// Degrees become arc minutes, and each minute counts as 1.853159616 km; two points one
		// degree apart on a meridian give 60 * 1.853159616, about 111.19 km.
		dist = dist * 60 * 1.853159616;
		return dist;

	}
	
	public void setDistance(double distance) {
		this.mDistance = distance;
	}
	
	public void setDistance(double fromLat, double fromLon) {
		mDistance = getDistance(fromLat, fromLon);
	}
	
	public void setDistance(LatLon fromLocation) {
		mDistance = getDistance(fromLocation);
	}
	
	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private static double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}
	
	public void setThrottlingTestLimit(int limit) {
		mThrottlingTestLimit = limit;
		// A limit of -1 or less is kept only on this object and leaves any earlier map entry for
		// this id in place.
		if (limit > -1) {
			mThrottlingMap.put((int)mServerId, limit);
		}
	}
	
	public int getThrottlingTestLimit() {
		// Fills the limit lazily from the shared map the first time it is read while still unset.
		if (mThrottlingTestLimit == -1 && mThrottlingMap.containsKey((int)mServerId))
			mThrottlingTestLimit = mThrottlingMap.get((int)mServerId).intValue();
		return mThrottlingTestLimit;
	}
	
	/**
	 * The cached distance is not cleared, and the shared throttling map keeps its entry for the
	 * old id.
	 */
	public void reset() {
		this.mServerId = -1;
		this.mUrl = null;
		this.mLon = -1;
		this.mLat = -1;
		this.mName = null;
		this.mSponsor = null;
		this.mThrottlingTestLimit = -1;
	}
	
	public static final Comparator<ServerConfig> DISTANCE_ASCENDING_ORDER = new Comparator<ServerConfig>() {
		public int compare(ServerConfig sc1, ServerConfig sc2) {		
 			// Compare distance
 			double returnValue = sc1.mDistance - sc2.mDistance;

 			// Equal distances fall back to names in reverse order (sc2 against sc1), so ties sort
 			// by name descending; both names must be non-null here.
 			if (returnValue == 0) {
 				returnValue = sc2.mName.compareTo(sc1.mName);
 			}
 			
 			// The double difference is folded to -1, 0 or 1, so a gap such as 0.4 km still orders
 			// the servers instead of being cut to 0 by an int cast.
 			return returnValue > 0 ? 1 : returnValue == 0 ? 0 : -1;
		}
	};
}
