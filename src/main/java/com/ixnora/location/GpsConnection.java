/*
 * Wraps the platform LocationManager to get a device position from the GPS or network provider for
 * a given Context. The constructor checks fine-location permission. It then either asks an
 * Activity for that permission or registers this object for GPS updates. Each update overwrites
 * the shared mLocation field, which getLocation and getLocationByTime read. getLocationByTime
 * registers again, polls once a second until a fix appears or time runs out, then removes all
 * updates, so later callers must register again.
 */
package com.ixnora.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

public class GpsConnection implements LocationListener {

	private static final String TAG = GpsConnection.class.getSimpleName();

	private Context mContext;

	/**
	 * Written by onLocationChanged on the callback thread and read by polling callers, hence
	 * volatile; it is never cleared, so it keeps the last fix from any provider this listener was
	 * registered for.
	 */
	volatile android.location.Location mLocation = null;
	LocationManager mLocationManager;
	public static final int GPS_SETTINGS_ACTIVITY = 30;

	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute  

	private static final int REQUEST_PERMISSION_FINE_LOCATION = 0;

	public GpsConnection(Context context) {
		this.mContext = context;

		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		try {
			int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				Log.d("FINE LOCATION", "IS NOT GRANTED");
				// Only an Activity can show the permission dialog; any other Context fails the
				// cast, which is logged, and the object is left with no updates registered.
				try {
					//REQUEST USER TO GIVE PERMISSIONS
					ActivityCompat.requestPermissions((Activity) context,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							REQUEST_PERMISSION_FINE_LOCATION);

				} catch (ClassCastException cce) {
					Log.d(TAG, cce.getMessage());
				}
			} else {
				Log.d("FINE LOCATION", "IS GRANTED");
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
			}

		} catch (SecurityException se) {
			Log.d(TAG, se.getMessage());
		}

	}

	public android.location.Location getLocation() {
		return mLocation;
	}

	public android.location.Location getLocationByTime(int time) {
		// A call after an earlier one (which removed the updates) registers them again
		try {
			// Passing the main looper means callbacks do not depend on the calling thread having a
			// Looper.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
		} catch (SecurityException se) {
			Log.d(TAG, se.getMessage());
		}

		// Wait up to the given number of seconds for a location fix
		int i = 0;
		// Example: time 5 with no fix sleeps five times, about 5 s; time 0 or less skips the wait;
		// a fix cached by an earlier call ends the loop at once.
		while (i < time && mLocation == null) {
			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				Log.d(TAG, "Obtaining location was interrupted");
				break;
			}
			i++;
		}

		// Removes this listener from every provider, including network updates registered by
		// getNetworkLocation.
		stopGpsUpdate();

		return mLocation;
	}


	public android.location.Location getNetworkLocation() {
		if (isNetworkEnabled()) {
			try {
				// Returns the provider's cached last position, which may be old or null, instead
				// of waiting; the registration only keeps feeding later network fixes into
				// mLocation until stopGpsUpdate.
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				if (mLocationManager != null) {
					return mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			} catch (SecurityException se) {
				Log.d(TAG, se.getMessage());
			}
		} else {
			Log.d(TAG, "Network not enabled");
		}
		return null;
	}

	public boolean isGpsEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void stopGpsUpdate() {
		try {
			mLocationManager.removeUpdates(this);
		} catch (SecurityException se) {
			Log.d(TAG, se.getMessage());
		}
	}

	public boolean isNetworkEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	public void onLocationChanged(android.location.Location location) {
		mLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(mContext, "Disabled provider " + provider, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderEnabled(String provider) {
		Toast.makeText(mContext, "Enabled new provider " + provider, Toast.LENGTH_SHORT).show();
	}

	public void startGpsSettingsActivity() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	public void startGpsSettingsActivityForResult(Fragment parent) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		parent.startActivityForResult(intent, GPS_SETTINGS_ACTIVITY);
	}
}
