/*
 * Maps one row of the storage_loading table onto a plain bean through the @Table and @Column
 * annotations, with one field per column and a getter and setter for each. Quantities such as
 * loose_m3, kg, km and moisture are held as strings, and every column except _id uses a wrapper
 * type, so an unset value is null.
 */
package com.ixnora.model;

import com.ixnora.db.annotation.Column;
import com.ixnora.db.annotation.Table;

@Table(name = "storage_loading")
public class StorageLoading {

    /**
     * Public int codes with the distinct values 1, 2 and 3; nothing in this class reads them.
     */
    public static final int STOP_CHIPPING = 1;
    public static final int START_TRANSPORTATION = 2;
    public static final int DELIVERED = 3;

    /**
     * Primary key column; as a primitive long it reads 0 until setId is called and is never null.
     */
    @Column(name = "_id", primaryKey = true)
    private long id;
    @Column(name = "mobile_storage_id")
    private Integer mobileStorageId;
    @Column(name = "loading_message_id")
    private String loadingMessageId;
    @Column(name = "destination_id")
    private String destinationId;
    @Column(name = "destination")
    private String destination;
    @Column(name = "loose_m3")
    private String looseM3;
    @Column(name = "kg")
    private String kg;
    @Column(name = "km")
    private String km;
    @Column(name = "moisture")
    private String moisture;
    /**
     * Explicitly null, as the other Boolean fields are by default, so a new object carries neither
     * an empty nor a non-empty state.
     */
    @Column(name = "storage_empty")
    private Boolean storageEmpty = null;
    @Column(name = "completed")
    private Boolean completed;
    @Column(name = "next_action")
    private Integer nextAction;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Integer getMobileStorageId() {
        return mobileStorageId;
    }

    public void setMobileStorageId(Integer mobileStorageId) {
        this.mobileStorageId = mobileStorageId;
    }

    public String getLoadingMessageId() {
        return loadingMessageId;
    }

    public void setLoadingMessageId(String loadingMessageId) {
        this.loadingMessageId = loadingMessageId;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(String destinationId) {
        this.destinationId = destinationId;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getLooseM3() {
        return looseM3;
    }

    public void setLooseM3(String looseM3) {
        this.looseM3 = looseM3;
    }

    public String getKg() {
        return kg;
    }

    public void setKg(String kg) {
        this.kg = kg;
    }

    public String getKm() {
        return km;
    }

    public void setKm(String km) {
        this.km = km;
    }

    public String getMoisture() {
        return moisture;
    }

    public void setMoisture(String moisture) {
        this.moisture = moisture;
    }

    /**
     * Returns the boxed value, so unboxing it into a boolean throws NullPointerException while the
     * field is still null; the same holds for isCompleted.
     */
    public Boolean isStorageEmpty() {
        return storageEmpty;
    }

    public void setStorageEmpty(Boolean storageEmpty) {
        this.storageEmpty = storageEmpty;
    }

    public Boolean isCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    /**
     * Returns null when no action has been set, and setNextAction does not check the value against
     * the constants above.
     */
    public Integer getNextAction() {
        return nextAction;
    }

    public void setNextAction(Integer nextAction) {
        this.nextAction = nextAction;
    }
}
