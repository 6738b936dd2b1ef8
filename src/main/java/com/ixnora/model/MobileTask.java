/*
 * Maps one row of mobile_task and also carries the task's data items, main work sort and work sort
 * list, which have no column and are set by callers. id is the local primary key and mobileTaskId
 * is the server's. Every annotated field is named in the SELECT that SQLFactory builds, and any of
 * them can act as a filter in a list template. Tasks sort by name through compareTo, which
 * Collections.sort and sorted collections rely on.
 */
package com.ixnora.model;

import com.ixnora.db.annotation.Column;
import com.ixnora.db.annotation.Table;

import java.util.List;

/**
 * Row of mobile_task: a work order ("work_order") or a data collection ("common") from the server.
 */
@Table(name = "mobile_task")
public class MobileTask implements Comparable<MobileTask> {
    /**
     * A primitive long, so a task that has not been stored holds 0, and a 0 id in a SQLFactory
     * list template adds no WHERE condition.
     */
    @Column(name = "_id", primaryKey = true)
    private long id;

    /**
     * The server's task id, kept apart from the local _id.
     */
    @Column(name = "mobile_task_id")
    private Integer mobileTaskId;

    @Column(name = "code")
    private String code;

    @Column(name = "name")
    private String name;

    /**
     * Matched exactly as a filter: a template whose only set field is type "common" gives "WHERE
     * type = ?" bound to common, which lists only the data collections.
     */
    @Column(name = "type")
    private String type;

    /**
     * A plain column: it is written on every insert and update, so it must be set before either.
     */
    @Column(name = "timestamp")
    private String timestamp;

    /**
     * Coordinates are kept as text and bound as text; nothing here parses or checks them.
     */
    @Column(name = "lat")
    private String lat;

    @Column(name = "lon")
    private String lon;

    /**
     * Display text, not a parseable date.
     */
    @Column(name = "deadline")
    private String deadline;

    /**
     * The flags are primitive, so a NULL column reads false.
     */
    @Column(name = "task_downloaded")
    private boolean taskDownloaded;

    @Column(name = "description")
    private String description;

    @Column(name = "last_upload")
    private String lastUpload;

    @Column(name = "kml")
    private String kml;

    /**
     * As a template filter, true adds "started = ?" bound to "1", while false counts as unset and
     * adds nothing, so a template cannot select only the tasks that are not started.
     */
    @Column(name = "started")
    private boolean started;

    /**
     * The same rule as started: only true works as a filter.
     */
    @Column(name = "work_flow_active")
    private boolean workFlowActive;

    /**
     * data, mainWorkSort and workSortList have no column, so the annotation-built SQL skips them,
     * and they stay null until they are set.
     */
    private List<MobileTaskData> data;

    private MobileTaskWorkSort mainWorkSort;

    private List<MobileTaskWorkSort> workSortList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Null when no server id has been set, and unboxing the result to int then throws a
     * NullPointerException.
     */
    public Integer getMobileTaskId() {
        return mobileTaskId;
    }

    public void setMobileTaskId(Integer mobileTaskId) {
        this.mobileTaskId = mobileTaskId;
    }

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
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

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public boolean isTaskDownloaded() {
        return taskDownloaded;
    }

    public void setTaskDownloaded(boolean taskDownloaded) {
        this.taskDownloaded = taskDownloaded;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLastUpload() {
        return lastUpload;
    }

    public void setLastUpload(String lastUpload) {
        this.lastUpload = lastUpload;
    }

    public String getKml() {
        return kml;
    }

    public void setKml(String kml) {
        this.kml = kml;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isWorkFlowActive() {
        return workFlowActive;
    }

    public void setWorkFlowActive(boolean workFlowActive) {
        this.workFlowActive = workFlowActive;
    }

    /**
     * The held list itself is returned, so changes the caller makes to it show in this task.
     */
    public List<MobileTaskData> getData() {
        return data;
    }

    public void setData(List<MobileTaskData> data) {
        this.data = data;
    }

    public MobileTaskWorkSort getMainWorkSort() {
        return mainWorkSort;
    }

    public void setMainWorkSort(MobileTaskWorkSort mainWorkSort) {
        this.mainWorkSort = mainWorkSort;
    }

    public List<MobileTaskWorkSort> getWorkSortList() {
        return workSortList;
    }

    public void setWorkSortList(List<MobileTaskWorkSort> workSortList) {
        this.workSortList = workSortList;
    }

    /**
     * Natural order is by name using String.compareTo, so the comparison is case-sensitive. The
     * name column is NOT NULL, so stored tasks always have one.
     */
    @Override
    public int compareTo(MobileTask arg) {
        // A null name on either side throws a NullPointerException, as for a task built here that
        // has not been given a name yet. Uppercase letters sort first: "Zeta" comes before "alpha"
        // because 'Z' (90) is less than 'a' (97). Equal names give 0 even when the other fields
        // differ.
        return this.getName().compareTo(arg.getName());
    }
}
