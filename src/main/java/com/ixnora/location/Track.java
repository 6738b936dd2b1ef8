package com.ixnora.location;

import com.ixnora.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * One tracking session: its records, the user it is sent for, the session UUID (sent as SID) and
 * the XML built from the records. It is stored field by field through DataStore, which skips the
 * ArrayList and User fields, so a restored track carries only uuid, name, xml, the timestamps and
 * averageSpeed. Every field type here must be one DataStore can store and restore, and the class
 * must keep no static fields.
 */
public class Track {

	/**
	 * Session id, a random UUID
	 */
	private String uuid;

	/**
	 * Name typed by the user at the start of tracking
	 */
	private String name;

	/**
	 * Tracking XML of the records, kept for sending later
	 */
	private String xml;

	/**
	 * Start time - ms since epoch
	 */
	private long startTimestamp;

	/**
	 * End time - ms since epoch
	 */
	private long endTimestamp;

	/**
	 * Average speed - m/s
	 */
	private float averageSpeed;

	/**
	 * User whose credentials and tracking URL are used when sending. Not stored.
	 */
	private User user;

	/**
	 * Records not sent yet. Not stored.
	 */
	private ArrayList<TrackRecord> records;

	/**
	 * Constructor
	 */
	public Track() {
		// Also run by DataStore.get, so a restored track starts with an empty record list.
		super();
		this.records = new ArrayList<TrackRecord>();
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public void setAverageSpeed(float averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public ArrayList<TrackRecord> getRecords() {
		return records;
	}

	public void setRecords(ArrayList<TrackRecord> records) {
		this.records = records;
	}

	/**
	 * Appends the records to the ones held.
	 */
	public void addRecords(List<TrackRecord> records) {
		this.records.addAll(records);
	}

	/**
	 * Appends one record. A null record is held as it is; createTrackingXml skips it.
	 */
	public void addRecord(TrackRecord record) {
		this.records.add(record);
	}

	/**
	 * Number of records held, 0 when there is no record list.
	 */
	public int getNumberOfRecords() {
		if (this.records == null) {
			return 0;
		}
		return this.records.size();
	}
}
