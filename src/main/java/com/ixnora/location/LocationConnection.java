/*
 * Client side of a bound LocationService: when the binding connects it keeps the service instance,
 * and its methods forward location, provider-availability and start/stop calls to it. Until the
 * service has connected they return null or false, or do nothing.
 */
package com.ixnora.location;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class LocationConnection implements ServiceConnection {

	public static final String TAG = LocationConnection.class.getSimpleName();

	private LocationService locationService = null;
	
	private boolean boundedToLocationService = false;
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
    	Log.i(TAG, "onServiceConnected - " + name);
    	
		// The binder is cast to LocationService.LocationBinder, so this connection works only with
		// that service's binder.
		locationService = ((LocationService.LocationBinder) service).getService();
		Log.d(TAG,locationService.toString());
		
		boundedToLocationService = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
    	Log.i(TAG, "onServiceDisconnected - " + name);
    	
    	boundedToLocationService = false;
    	
	}
	
	public android.location.Location getLocation(){
		android.location.Location location = null;
		
		if(locationService != null){
			location = locationService.getLocation();
		}

		return location;
	}
	
	public boolean isBounded(){
		return boundedToLocationService;
	}
	
	public boolean isGpsProviderAvailable(){
		if(locationService != null){
			return locationService.isGpsProviderAvailable();
		}
		return false;
	}

	/**
	 * Passing true lets the service open location settings when GPS is off.
	 */
	public void start(boolean startProviderIfDisabled){
		if(locationService == null){
			return;
		}
		
		locationService.startGpsProvider(startProviderIfDisabled);
	}

	public void stopGps(){
		if(locationService == null){
			return;
		}
		
		locationService.stopGpsProvider();
	}
}
