/*
 * Row of the mobile_task_work_sorts table describing one work sort of a task, with a list of work
 * fields attached in memory.
 */
package com.ixnora.model;

import com.ixnora.db.annotation.Column;
import com.ixnora.db.annotation.Table;

import java.util.ArrayList;

@Table(name = "mobile_task_work_sorts")
public class MobileTaskWorkSort {
    @Column(name = "_id", primaryKey = true)
    private long id;

    /**
     * Integer here, while MobileTaskData and MobileTaskMap use long for their mobile_task_id
     * column.
     */
    @Column(name = "mobile_task_id")
    private Integer mobileTaskId;

    @Column(name = "name")
    private String name;

    @Column(name = "code")
    private String code;

    @Column(name = "state")
    private String state;

    @Column(name = "timestamp")
    private String timeStamp;

    /**
     * Both flags are boxed and may be null; their is-prefixed getters return Boolean, so using a
     * null one directly in a condition throws NullPointerException.
     */
    @Column(name = "org_work_sort")
    private Boolean orgWorkSort;

    @Column(name = "main_work_sort")
    private Boolean mainWorkSort;

    private ArrayList<MobileTaskWorkField> workFields;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Integer getMobileTaskId() {
        return mobileTaskId;
    }

    public void setMobileTaskId(Integer mobileTaskId) {
        this.mobileTaskId = mobileTaskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Boolean isOrganizationWorkSort() {
        return orgWorkSort;
    }

    public void setOrganizationWorkSort(Boolean organizationWorkSort) {
        this.orgWorkSort = organizationWorkSort;
    }

    public Boolean isMainWorkSort() {
        return mainWorkSort;
    }

    public void setMainWorkSort(Boolean mainWorkSort) {
        this.mainWorkSort = mainWorkSort;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen by this object.
     */
    public ArrayList<MobileTaskWorkField> getWorkFields() {
        return workFields;
    }

    public void setWorkFields(ArrayList<MobileTaskWorkField> workFields) {
        this.workFields = workFields;
    }
}
