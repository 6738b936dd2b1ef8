package com.ixnora.model;

import com.ixnora.db.annotation.Column;
import com.ixnora.db.annotation.Table;

import java.io.Serializable;

/**
 * Row of moisture_measurements: a measurement of a storage or of a loading, kept until it is sent.
 */
@Table(name = "moisture_measurements")
public class MoistureMeasurement implements Serializable {
    @Column(name = "_id", primaryKey = true)
    private long id;

    /**
     * Boxed, so it stays null on a new object until it is set.
     */
    @Column(name = "storage_id")
    private Long storageId;

    /**
     * The column is TEXT, so the number is stored as text.
     */
    @Column(name = "loading_id")
    private Long loadingId;

    @Column(name = "delivery_note_id")
    private String deliveryNoteId;

    /**
     * "mobile manual" or "humimeter".
     */
    @Column(name = "type")
    private String type;

    @Column(name = "moisture")
    private String moisture;

    @Column(name = "temperature")
    private String temperature;

    @Column(name = "measurement_time")
    private String measurementTime;

    /**
     * "new" for a new storage or a loading, "exist" for a storage the server already has.
     */
    @Column(name = "record_type")
    private String recordType;

    @Column(name = "timestamp")
    private String timestamp;

    public Long getStorageId() {
        return storageId;
    }

    public void setStorageId(Long storageId) {
        this.storageId = storageId;
    }

    public Long getLoadingId() {
        return loadingId;
    }

    public void setLoadingId(Long loadingId) {
        this.loadingId = loadingId;
    }

    public String getDeliveryNoteId() {
        return deliveryNoteId;
    }

    public void setDeliveryNoteId(String deliveryNoteId) {
        this.deliveryNoteId = deliveryNoteId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMoisture() {
        return moisture;
    }

    public void setMoisture(String moisture) {
        this.moisture = moisture;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getMeasurementTime() {
        return measurementTime;
    }

    public void setMeasurementTime(String measurementTime) {
        this.measurementTime = measurementTime;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
