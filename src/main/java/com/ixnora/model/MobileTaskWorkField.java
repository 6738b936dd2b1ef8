/*
 * Carries one field definition between the mobile_task_log_work_fields table and the code that
 * reads it, each column mapped through its Column annotation. Every column but the primary key has
 * a getter and setter that store and return the value unchanged, with no checks or conversion, so
 * parsing the text encodings described on the fields is left to callers.
 */
package com.ixnora.model;

import com.ixnora.db.annotation.Column;
import com.ixnora.db.annotation.Table;

/**
 * Row of mobile_task_log_work_fields: one input field, menu or button of a task or work sort.
 * Fields of an organisation's work sorts have no task id.
 */
@Table(name = "mobile_task_log_work_fields")
public class MobileTaskWorkField {
    /**
     * Read through getId but never set in this class.
     */
    @Column(name = "_id", primaryKey = true)
    private long id;

    /**
     * Boxed, so it can hold null for the fields that belong to a work sort rather than to a task.
     */
    @Column(name = "mobile_task_id")
    private Integer mobileTaskId;

    @Column(name = "work_sort_code")
    private String workSortCode;

    /**
     * "menu", "input" or "button".
     */
    @Column(name = "type")
    private String type;

    /**
     * "single", "string", "integer" or "double".
     */
    @Column(name = "value_type")
    private String valueType;

    @Column(name = "code")
    private String code;

    @Column(name = "name")
    private String name;

    /**
     * "true" or "false" as text.
     */
    @Column(name = "required")
    private String required;

    /**
     * "code:name" pairs joined with commas.
     */
    @Column(name = "options")
    private String options;

    @Column(name = "tag")
    private String tag;

    public long getId() {
        return id;
    }

    public Integer getMobileTaskId() {
        return mobileTaskId;
    }

    public void setMobileTaskId(Integer mobileTaskId) {
        this.mobileTaskId = mobileTaskId;
    }

    public String getWorkSortCode() {
        return workSortCode;
    }

    public void setWorkSortCode(String workSortCode) {
        this.workSortCode = workSortCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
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

    /**
     * Returns the stored text, not a boolean, so callers compare it with "true"; a field never set
     * returns null.
     */
    public String getRequired() {
        return required;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    /**
     * Returns the joined string as stored; splitting it into code and name pairs is up to the
     * caller.
     */
    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
