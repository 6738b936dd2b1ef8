package com.ixnora.model;

import com.ixnora.db.annotation.Column;
import com.ixnora.db.annotation.Table;

/**
 * Row of operational_message: a loading's state message that is kept until the server accepts it.
 */
@Table(name = "operational_message")
public class OperationalMessage {
    @Column(name = "_id", primaryKey = true)
    private long id;

    /**
     * 11 chipping started, 12 chipping stopped, 20 transport started.
     */
    @Column(name = "type")
    private int type;

    /**
     * The local _id of the storage loading.
     */
    @Column(name = "parent_id")
    private long parentId;

    @Column(name = "loading_message_id")
    private String loadingMessageId;

    /**
     * "code:text".
     */
    @Column(name = "message")
    private String message;

    @Column(name = "lat")
    private String lat;

    @Column(name = "lon")
    private String lon;

    /**
     * NOT NULL with no DEFAULT, so it must be set before an insert.
     */
    @Column(name = "timestamp")
    private String timestamp;

    public long getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getLoadingMessageId() {
        return loadingMessageId;
    }

    public void setLoadingMessageId(String loadingMessageId) {
        this.loadingMessageId = loadingMessageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
