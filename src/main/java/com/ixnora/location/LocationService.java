/*
 * Runs as an Android service that listens to the GPS provider and caches the latest fix in
 * mLocation for clients bound through LocationBinder. Both a start request and the first bind call
 * startGpsProvider. That method registers for updates with zero time and distance limits and can
 * open location settings when GPS is off. onDestroy calls stopGpsProvider. Where GpsStatus
 * listeners are added, GPS start and stop events drive the gpsActive flag that guards against
 * registering twice.
 */
package com.ixnora.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

public class LocationService extends Service implements LocationListener, GpsStatus.Listener {
	
	public static final String TAG = LocationService.class.getSimpleName();
	
	public static final String STARTUP_TYPE = "startup_type";
	
	private LocationManager locationManager;
	
	private boolean gpsActive = false;
	private boolean gpsProviderAvailable = false;

	// The minimum distance to change Updates in meters
	private static final int MIN_DISTANCE = 0;  //Update if location has changed
	// The minimum time between updates in milliseconds
	private static final int MIN_TIME = 0;  //Update every time as soon as possible

	/**
	 * Handed to every client by onBind; getService returns this same service instance, so clients
	 * call its methods directly in the same process.
	 */
	private final IBinder mBinder = new LocationBinder();
	
	/**
	 * Volatile because location callbacks write it while bound clients read it from other threads,
	 * such as the once-a-second polling in LocationUtils.
	 */
	private volatile android.location.Location mLocation;
	
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		Log.d(TAG,"getSystemService(Context.LOCATION_SERVICE)");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		Log.i(TAG, "onStartCommand");
		startGpsProvider(true);
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		Log.i(this.getClass().getSimpleName(),"onDestroy");
		stopGpsProvider();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binders choose whether settings may open through the STARTUP_TYPE extra, which is false
		// when absent; the system calls onBind only for the first bind of an intent, so later
		// binds do not restart the provider.
		boolean startingByUser = intent.getBooleanExtra(STARTUP_TYPE, false);
		startGpsProvider(startingByUser);
		Log.i(TAG, "onBind");
		// Return the instance of LocationBinder so the 
        // client can call public methods
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent){
		Log.i(TAG, "onUnbind");
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}
	
	@Override 
	public void onRebind(Intent intent){
		Log.i(TAG, "onRebind");
	}
	
	@Override
	public void onLocationChanged(android.location.Location location) {
		mLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("LocationListener", "onStatusChanged");

	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d("LocationListener", "onProviderEnabled (" + provider + ")");
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
    		gpsProviderAvailable = true;
    	}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d("LocationListener", "onProviderDisabled (" + provider + ")");
		if(LocationManager.GPS_PROVIDER.equals(provider)){
    		gpsProviderAvailable = false;
    	}
		
	}

	public android.location.Location getLocation(){
		return mLocation;
	}
	
	/**
	 * Asks the manager directly rather than tracking provider callbacks; after stopGpsProvider
	 * clears the manager it reports false until the provider is started again.
	 */
	public boolean isGpsProviderAvailable(){
		if(locationManager != null){
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		return false;
    }

    @Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
	    	case GpsStatus.GPS_EVENT_STARTED:
	    		gpsActive = true;
	    		break;
	    	case GpsStatus.GPS_EVENT_STOPPED:
	    		gpsActive = false;
	    		break;
		}
	}

    public void startGpsProvider(boolean startProviderIfDisabled){
    	// If we already started the provider, do nothing
    	if(gpsActive){
    		return;
    	}
    	
    	if(locationManager == null){
    		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	}
		
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
		// Sets gpsActive through onGpsStatusChanged. From Android 12 on, GpsStatus listeners
		// throw UnsupportedOperationException for this app's target SDK.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			locationManager.addGpsStatusListener(this);
		}
		
		// If we don't have gps provider, start settings
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			if(startProviderIfDisabled){
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
			}
		}
    }
    
    public void stopGpsProvider(){
    	if(locationManager != null){
    		locationManager.removeUpdates(this);
    		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
    			locationManager.removeGpsStatusListener(this);
    		}
    		// Clearing the field makes the next startGpsProvider fetch the manager and register
    		// again.
    		locationManager = null;
    	}
    }

    public class LocationBinder extends Binder {
        public LocationService getService() {
            // Return this instance of LocationService so clients can call public methods
            return LocationService.this;
        }
    }
}
