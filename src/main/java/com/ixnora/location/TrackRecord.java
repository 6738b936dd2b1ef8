package com.ixnora.location;

import com.ixnora.map.location.Wgs84Location;

import java.util.Date;

/**
 * One point of a track: position, heading, speed in m/s, device and GPS times, and the text of the
 * event that caused it to be saved. Setters accept null for every field.
 */
public class TrackRecord {

	/**
	 * Current track location (GPS latitude, longitude, height)
	 */
	private Wgs84Location location;

	/**
	 * Current heading at the position
	 */
	private Double heading;
	
	/**
	 * Current speed at the position - m/s
	 */
	private Double speed;
	
	/**
	 * Time from device
	 */
	private Date deviceTimestamp;
	
	/**
	 * Time from GPS
	 */
	private Date gpsTimestamp;
	
	/**
	 * Text description of the trigger that cause to save the particular TrackRecord
	 */
	private String trigger;
		
	/**
	 * Constructor
	 */
	public TrackRecord() {
		// Leaves every field null, including both timestamps.
		super();
	}
	
	/**
	 * Constructor
	 * @param location position
	 * @param heading heading at the position
	 * @param speed Speed in m/s
	 */
	public TrackRecord(Wgs84Location location, Double heading, Double speed) {
		// gpsTimestamp stays null with this constructor. Use the four-argument form when the fix
		// time is known.
		super();
		this.setLocation(location);
		this.setHeading(heading);
		this.setSpeed(speed);
		// Device time is the moment the record is built, not the time of the GPS fix.
		this.setDeviceTimestamp(new Date(System.currentTimeMillis()));
		this.setTrigger(null);
	}
	
	/**
	 * Constructor
	 * @param location position
	 * @param heading heading at the position
	 * @param speed Speed in m/s
	 * @param gpsTimestamp GPS timestamp
	 */
	public TrackRecord(Wgs84Location location, Double heading, Double speed, Date gpsTimestamp) {
		super();
		this.setLocation(location);
		this.setHeading(heading);
		this.setSpeed(speed);
		this.setDeviceTimestamp(new Date(System.currentTimeMillis()));
		this.setGpsTimestamp(gpsTimestamp);
		this.setTrigger(null);
	}

	public Double getHeading() {
		return heading;
	}

	public void setHeading(Double heading) {
		this.heading = heading;
	}

	public Wgs84Location getLocation() {
		return location;
	}

	public void setLocation(Wgs84Location location) {
		this.location = location;
	}

	public Double getSpeed() {
		return speed;
	}

	public void setSpeed(Double speed) {
		this.speed = speed;
	}

	public Date getDeviceTimestamp() {
		return deviceTimestamp;
	}

	public void setDeviceTimestamp(Date deviceTimestamp) {
		this.deviceTimestamp = deviceTimestamp;
	}

	public Date getGpsTimestamp() {
		return gpsTimestamp;
	}

	public void setGpsTimestamp(Date gpsTimestamp) {
		this.gpsTimestamp = gpsTimestamp;
	}

	public String getTrigger() {
		return trigger;
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}
}
