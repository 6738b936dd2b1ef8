package com.ixnora.location;

import com.ixnora.map.location.Wgs84Location;

import java.util.Calendar;
import java.util.Date;

public class LocationUtils {

	private static final String TAG = LocationUtils.class.getSimpleName();
	private static final long DEFAULT_LOCATION_SEARCH_LIMIT = 30 * 1000;


	public android.location.Location getLocation(LocationConnection locationConnection, Long timeLimit) {
		if (locationConnection == null){
			return null;
		}
		long initialTime = 0;
		if (locationConnection.getLocation() != null) {
			initialTime = locationConnection.getLocation().getTime();
		}
		if (timeLimit == null) {
			timeLimit = DEFAULT_LOCATION_SEARCH_LIMIT;
		}
		final Long startTime = Calendar.getInstance().getTimeInMillis();
		while (Calendar.getInstance().getTimeInMillis() - startTime < timeLimit) {
			android.location.Location location = locationConnection.getLocation();
			if (location != null && location.getTime() > initialTime) {
				return location;
			} else {
				try {
					Thread.sleep(1000);// wait for a location
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		return null;
	}

	/**
	 * Transforms android.location.Location to a TrackRecord.
	 *
	 * @param location Android.Location object
	 * @return TrackRecord
	 */
	public TrackRecord getTrackRecord(android.location.Location location) {
		Wgs84Location wgs84Location = getWgs84Location(location);
		if (wgs84Location != null) {
			return new TrackRecord(
					wgs84Location,
					(double)location.getBearing(),
					(double)location.getSpeed(),
					new Date(location.getTime()));
		}
		return null;
	}

	/**
	 * Transforms android.location.Location to com.ixnora.map.location.Wgs84Location.
	 *
	 * @param location - Location object.
	 * @return Wgs84Location object
	 */
	public static Wgs84Location getWgs84Location(android.location.Location location) {
		if (isValidLocation(location)) {
			return new Wgs84Location(location.getLatitude(), location.getLongitude(), location.getAltitude());
		} else {
			return null;
		}
	}

	/**
	 * Checks if location is valid. Checks if accuracy is good enough.
	 *
	 * @param location - Location object.
	 * @return true if location is valid false otherwise.
	 */
	public static boolean isValidLocation(android.location.Location location) {
		float requestedAccuracy = 10;
		return isValidLocation(location, requestedAccuracy);
	}

	/**
	 * Checks if location is valid with requested accuracy.
	 *
	 * @param location          - Location object.
	 * @param requestedAccuracy - Location accuracy in meters.
	 * @return true if location is valid false otherwise.
	 */
	public static boolean isValidLocation(android.location.Location location, float requestedAccuracy) {
		if (location == null) {
			return false;
		}
		if (location.hasAccuracy() && location.getAccuracy() > requestedAccuracy) {
			return false;
		}
		return location.getLatitude() != 0 || location.getLongitude() != 0;
	}
}
