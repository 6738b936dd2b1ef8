/*
 * Row of the mobile_task_data table holding position, direction, accuracy, notes, measurements,
 * attachments and start and end times for a task; all values except the ids and the finished flag
 * are stored as text.
 */
package com.ixnora.model;

import com.ixnora.db.annotation.Column;
import com.ixnora.db.annotation.Table;

@Table(name = "mobile_task_data")
public class MobileTaskData {
    @Column(name = "_id", primaryKey = true)
    private long id;

    /**
     * Primitive long, so an unset task id reads as 0.
     */
    @Column(name = "mobile_task_id")
    private long mobileTaskId;

    @Column(name = "lat")
    private String lat;

    @Column(name = "lon")
    private String lon;

    @Column(name = "alt")
    private String alt;

    @Column(name = "direction")
    private String direction;

    @Column(name = "accuracy")
    private String accuracy;

    @Column(name = "notice")
    private String notice;

    /**
     * The measurements are kept as one string in a single column.
     */
    @Column(name = "gps_measurements")
    private String gpsMeasurements;

    @Column(name = "file_attachments")
    private String fileAttachments;

    /**
     * Only the start time carries timestamp = true; the end time is an ordinary column.
     */
    @Column(name = "start_timestamp", timestamp = true)
    private String startTimestamp;

    @Column(name = "end_timestamp")
    private String endTimestamp;

    /**
     * Boxed so the column can hold null, while the accessors use primitive boolean.
     */
    @Column(name = "finished")
    private Boolean finished;

     @Column(name = "log_work_fields")
     private String logWorkFields;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMobileTaskId() {
        return mobileTaskId;
    }

    public void setMobileTaskId(long mobileTaskId) {
        this.mobileTaskId = mobileTaskId;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getAlt() {
        return alt;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(String startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public String getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(String endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public String getLogWorkFields() {
        return logWorkFields;
    }

    public void setLogWorkFields(String logWorkFields) {
        this.logWorkFields = logWorkFields;
    }

    public String getGpsMeasurements() {
        return gpsMeasurements;
    }

    public void setGpsMeasurements(String gpsMeasurements) {
        this.gpsMeasurements = gpsMeasurements;
    }

    public String getFileAttachments() {
        return fileAttachments;
    }

    public void setFileAttachments(String fileAttachments) {
        this.fileAttachments = fileAttachments;
    }

    /**
     * Unboxes the stored Boolean, so calling this before finished has been set, while it is still
     * null, throws NullPointerException.
     */
    public boolean getFinished() {
        return finished;
    }

    /**
     * The primitive argument is boxed on assignment, so after this call the getter is always able
     * to return.
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
