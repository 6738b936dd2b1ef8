/*
 * Maps one task property row to its table through the Column annotations; only the task id, key
 * and value can be set, and only key and value can be read back.
 */
package com.ixnora.model;

import com.ixnora.db.annotation.Column;
import com.ixnora.db.annotation.Table;

/**
 * Row of mobile_task_properties: one key/value pair of a task, e.g. "stateCode" or
 * "priorityCode".
 */
@Table(name = "mobile_task_properties")
public class MobileTaskProperty {
    @Column(name = "_id", primaryKey = true)
    private long id;

    /**
     * Boxed, so a new object keeps null here until a task id is set.
     */
    @Column(name = "mobile_task_id")
    private Integer mobileTaskId;

    @Column(name = "key")
    private String key;

    @Column(name = "value")
    private String value;

    public void setMobileTaskId(Integer mobileTaskId) {
        this.mobileTaskId = mobileTaskId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
