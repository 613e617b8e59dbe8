/*
 * Receives location and provider callbacks and writes them to the log. Each fix's position,
 * accuracy, altitude, time, speed and bearing go through Logger.logDebug, so they appear only in
 * debug mode, while provider and status events go to Log.d.
 */
package com.garsator.android.livewallpaper.clock;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

/**
 * ロケーション情報を扱う
 * 
 */
public class LocationTracker implements LocationListener {

	private static LocationManager locationManager;
	private static Criteria criteria = new Criteria();

	/**
	 * Static, so every LocationTracker shares the manager the engine passes in.
	 */
	public static void setLocationManager(LocationManager locationManager) {
		LocationTracker.locationManager = locationManager;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each value is its own log entry, formatted by Logger as a one-element list such as
		// [Latitude35.0].
		Logger.logDebug("--------------------");
		Logger.logDebug("Latitude" + String.valueOf(location.getLatitude()));
		Logger.logDebug("Longitude" + String.valueOf(location.getLongitude()));
		Logger.logDebug("Accuracy" + String.valueOf(location.getAccuracy()));
		Logger.logDebug("Altitude" + String.valueOf(location.getAltitude()));
		Logger.logDebug("Time" + String.valueOf(location.getTime()));
		Logger.logDebug("Speed" + String.valueOf(location.getSpeed()));
		Logger.logDebug("Bearing" + String.valueOf(location.getBearing()));
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d("debug", "onProviderDisabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d("debug", "onProviderEnabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Status codes other than these three are not logged.
		switch (status) {
		case LocationProvider.AVAILABLE:
			Log.d("debug", "AVAILABLE");
			break;
		case LocationProvider.OUT_OF_SERVICE:
			Log.d("debug", "OUT_OF_SERVICE");
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			Log.d("debug", "TEMPORARILY_UNAVAILABLE");
			break;
		}
	}
}
