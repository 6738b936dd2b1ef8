/*
 * Holds one archived work order: three annotated fields map it to rows of archived_mobile_task,
 * and the rest are plain properties filled through setters and read by getters. The @Column
 * annotations are kept at run time, so the table mapping is read from these fields by reflection.
 * Being Serializable, the object can be passed whole with its unstored values as well as its
 * stored ones.
 */
package com.ixnora.model;

import com.ixnora.db.annotation.Column;
import com.ixnora.db.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A work order from the server's history. Only id, code and name map to archived_mobile_task; the
 * other fields hold what the history screens show and are not stored.
 */
@Table(name = "archived_mobile_task")
public class ArchivedMobileTask implements Serializable {
    /**
     * There is no getter or setter for id, so it can only be filled or read through the field
     * itself. In a SQLFactory list template, an id of 0 counts as unset and adds no WHERE
     * condition.
     */
    @Column(name = "_id", primaryKey = true)
    private long id;

    /**
     * In a list template, a null code is left out of the WHERE clause, and any other value, the
     * empty string included, is matched exactly.
     */
    @Column(name = "code")
    private String code;

    @Column(name = "name")
    private String name;

    /**
     * The server's task id. The table has no column for it.
     */
    private Integer archivedMobileTaskId;

    private String state;

    private String workSort;

    private String startDate;

    private String deadLine;

    private String kml;

    private String longitude;

    private String latitude;

    private ArrayList<String> workLogItems;

    /**
     * Has no setter, so it stays null.
     */
    private List<MobileTaskSamplePlot> samplePlotList;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Integer rather than int, so null means no server id has been set, and unboxing it to int
     * then throws a NullPointerException.
     */
    public Integer getArchivedMobileTaskId() {
        return archivedMobileTaskId;
    }

    public void setArchivedMobileTaskId(Integer archivedMobileTaskId) {
        this.archivedMobileTaskId = archivedMobileTaskId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getWorkSort() {
        return workSort;
    }

    public void setWorkSort(String workSort) {
        this.workSort = workSort;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getDeadLine() {
        return deadLine;
    }

    public void setDeadLine(String deadLine) {
        this.deadLine = deadLine;
    }

    public String getKml() {
        return kml;
    }

    public void setKml(String kml) {
        this.kml = kml;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public ArrayList<String> getWorkLogItems() {
        return workLogItems;
    }

    public void setWorkLogItems(ArrayList<String> workLogItems) {
        this.workLogItems = workLogItems;
    }

    public List<MobileTaskSamplePlot> getSamplePlotList() {
        return samplePlotList;
    }
}
