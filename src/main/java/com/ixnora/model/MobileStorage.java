/*
 * Row of the mobile_storage table, each annotated field naming its column, with plain getters and
 * setters and a natural order by storage identifier. Apart from the two ids, every value,
 * including coordinates and quantities, is kept as text, so callers parse and format numbers
 * themselves.
 */
package com.ixnora.model;

import com.ixnora.db.annotation.Column;
import com.ixnora.db.annotation.Table;

@Table(name = "mobile_storage")
public class MobileStorage implements Comparable<MobileStorage>{
    /**
     * Primitive long, so a row that was never given an id reads as 0.
     */
    @Column(name = "_id", primaryKey = true)
    private long id;

    /**
     * Boxed, so it can be null when no value is present, unlike id.
     */
    @Column(name = "mobile_storage_id")
    private Integer mobileStorageId;

    @Column(name = "project_number")
    private String projectNumber;

    @Column(name = "code")
    private String code;

    @Column(name = "storage_identifier")
    private String storageIdentifier;

    @Column(name = "project_name")
    private String projectName;

    @Column(name = "material_type")
    private String materialType;

    @Column(name = "state")
    private String state;

    @Column(name = "covered")
    private String covered;

    @Column(name = "harvesting_method")
    private String harvestingMethod;

    @Column(name = "moisture")
    private String moisture;

    @Column(name = "pile_location")
    private String pileLocation;

    @Column(name = "road_condition")
    private String roadCondition;

    /**
     * The pile count and the remaining amounts below are strings; numeric work on them needs
     * parsing, which fails on empty or malformed text.
     */
    @Column(name = "initial_pile_count")
    private String initialPileCount;

    @Column(name = "remaining_m3")
    private String remainingM3;

    @Column(name = "remaining_lm3")
    private String remainingLm3;

    @Column(name = "remaining_kg")
    private String remainingKg;

    @Column(name = "mwh")
    private String mwh;

    @Column(name = "notice")
    private String notice;

    @Column(name = "priority")
    private String priority;

    @Column(name = "property_owner")
    private String propertyOwner;

    /**
     * Coordinates are text as well; a null or blank value has to be handled before converting to a
     * number.
     */
    @Column(name = "lat")
    private String lat;

    @Column(name = "lon")
    private String lon;

    /**
     * Attachments and kml each occupy a single text column.
     */
    @Column(name = "file_attachments")
    private String fileAttachments;

    @Column(name = "kml")
    private String kml;

    @Column(name = "timestamp")
    private String timestamp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Integer getMobileStorageId() {
        return mobileStorageId;
    }

    /**
     * Accepts null, which leaves the value empty.
     */
    public void setMobileStorageId(Integer mobileStorageId) {
        this.mobileStorageId = mobileStorageId;
    }

    public String getProjectNumber() {
        return projectNumber;
    }

    public void setProjectNumber(String projectNumber) {
        this.projectNumber = projectNumber;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getStorageIdentifier() {
        return storageIdentifier;
    }

    public void setStorageIdentifier(String storageIdentifier) {
        this.storageIdentifier = storageIdentifier;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getMaterialType() {
        return materialType;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCovered() {
        return covered;
    }

    public void setCovered(String covered) {
        this.covered = covered;
    }

    public String getHarvestingMethod() {
        return harvestingMethod;
    }

    public void setHarvestingMethod(String harvestingMethod) {
        this.harvestingMethod = harvestingMethod;
    }

    public String getMoisture() {
        return moisture;
    }

    public void setMoisture(String moisture) {
        this.moisture = moisture;
    }

    public String getPileLocation() {
        return pileLocation;
    }

    public void setPileLocation(String pileLocation) {
        this.pileLocation = pileLocation;
    }

    public String getRoadCondition() {
        return roadCondition;
    }

    public void setRoadCondition(String roadCondition) {
        this.roadCondition = roadCondition;
    }

    public String getInitialPileCount() {
        return initialPileCount;
    }

    public void setInitialPileCount(String initialPileCount) {
        this.initialPileCount = initialPileCount;
    }

    public String getRemainingM3() {
        return remainingM3;
    }

    public void setRemainingM3(String remainingM3) {
        this.remainingM3 = remainingM3;
    }

    public String getRemainingLm3() {
        return remainingLm3;
    }

    public void setRemainingLm3(String remainingLm3) {
        this.remainingLm3 = remainingLm3;
    }

    public String getRemainingKg() {
        return remainingKg;
    }

    public void setRemainingKg(String remainingKg) {
        this.remainingKg = remainingKg;
    }

    public String getMwh() {
        return mwh;
    }

    public void setMwh(String mwh) {
        this.mwh = mwh;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getPropertyOwner() {
        return propertyOwner;
    }

    public void setPropertyOwner(String propertyOwner) {
        this.propertyOwner = propertyOwner;
    }

    /**
     * Returns the stored text unchanged; no parsing or checking happens here.
     */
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

    public String getFileAttachments() {
        return fileAttachments;
    }

    public void setFileAttachments(String fileAttachments) {
        this.fileAttachments = fileAttachments;
    }

    public String getKml() {
        return kml;
    }

    public void setKml(String kml) {
        this.kml = kml;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Orders by storageIdentifier using String.compareTo, which compares character by character,
     * so "B10" sorts before "B9" and uppercase letters sort before lowercase ones. A null
     * identifier on either side throws NullPointerException, so sorting needs every identifier
     * set.
     */
    @Override
    public int compareTo(MobileStorage arg) {
        return this.getStorageIdentifier().compareTo(arg.getStorageIdentifier());
    }
}
