/*
 * Wraps the platform LocationManager to start and stop updates and to read a recent cached fix.
 * startLocationUpdates registers one listener with the best enabled coarse provider and the best
 * enabled fine provider. stopLocationUpdates removes that listener. getLastKnownLocation accepts a
 * fix only if its age is under the last minimum interval passed to start. The manager is fetched
 * from the first Context given and reused after that, so stop relies on a successful start having
 * cached it.
 */
package com.dranenor.zwanooutils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.Date;

public class SyrarioLocationManager {

  private static final String LOGTAG = "SyrarioLocationManager";

  private LocationManager mLocationManager = null;
  private boolean mRequestingLocationUpdates = false;
  /**
   * Also the freshness window used by locationStillRelevant; it stays 1000 ms until
   * startLocationUpdates is called.
   */
  private long mMinMilliseconds = 1000L;
  private long mMinMeters = 100L;
  
  public SyrarioLocationManager() {
   
  }
  
  private LocationManager getLocationManager(Context context) {
    if (mLocationManager == null) {
      mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }
    return mLocationManager;
  }

  public boolean startLocationUpdates(Context context, LocationListener listener, long minMilliseconds, long minMeters) {
    boolean success = false;
    try {
      // Stored even when updates are already running, so a repeat call changes the freshness
      // window but not the active update interval.
      mMinMilliseconds = minMilliseconds;
      mMinMeters = minMeters;
      
      if (!mRequestingLocationUpdates) {
        LocationManager locationManager = getLocationManager(context);
        String locationProvider = locationManager.getBestProvider(getCoarseCriteria(), true);
        if (locationProvider != null) {
          success = true;
          locationManager.requestLocationUpdates(locationProvider, 
              minMilliseconds, 
              minMeters, listener);
        }
        // Fine and coarse may resolve to the same provider; success only needs either lookup to
        // find one.
        locationProvider = locationManager.getBestProvider(getFineCriteria(), true);
        if (locationProvider != null) {
          success = true;
          locationManager.requestLocationUpdates(locationProvider, 
              minMilliseconds, 
              minMeters, listener);
        }
        // If neither lookup found an enabled provider, the flag stays false and a later call tries
        // again.
        if (success) {
          mRequestingLocationUpdates = true;
        }
      } else {
        // Already registered: nothing new is requested, and the passed listener is not used.
        success = true;
      }
    } catch (Exception ex) {
      Log.e(LOGTAG, "Error initiating location updates", ex);
      // An exception, such as one thrown without location permission, is logged and reported as
      // false.
      success = false;
    }
    return success;
  }
  
  private Criteria getFineCriteria() {
    Criteria result = new Criteria();
    result.setAccuracy(Criteria.ACCURACY_FINE);
    return result;
  }

  private Criteria getCoarseCriteria() {
    Criteria result = new Criteria();
    result.setAccuracy(Criteria.ACCURACY_COARSE);
    return result;
  }

  public Location getLastKnownLocation(Context context) {
    LocationManager locationManager = getLocationManager(context);
    // getBestProvider gives null when no provider is enabled, and then there is no fix to read.
    String locationProvider = locationManager.getBestProvider(getFineCriteria(), true);
    Location result = locationProvider == null ? null : locationManager.getLastKnownLocation(locationProvider);
    // A missing or stale fine fix falls back to the coarse provider's fix.
    if (!locationStillRelevant(result)) {
        locationProvider = locationManager.getBestProvider(getCoarseCriteria(), true);
        result = locationProvider == null ? null : locationManager.getLastKnownLocation(locationProvider);
        if (!locationStillRelevant(result)) {
          result = null;
        }
    }
    return result;
  }
  
  private boolean locationStillRelevant(Location location) {
    boolean result = false;
    if (location != null) {
      long nowMs = new Date().getTime(); 
      // With a 1000 ms window, a fix taken at 5000 is kept at 5800 (6000 > 5800) but dropped at
      // 6200.
      if (location.getTime() + mMinMilliseconds > nowMs) {
        result = true;
      }
    }
    return result;
  }
  
  public void stopLocationUpdates(LocationListener listener) {
    // The flag is only set after getLocationManager has run, so mLocationManager is non-null here,
    // and a second stop does nothing.
    if (mRequestingLocationUpdates) {
      mLocationManager.removeUpdates(listener);
      mRequestingLocationUpdates = false;
    }
  }

}
