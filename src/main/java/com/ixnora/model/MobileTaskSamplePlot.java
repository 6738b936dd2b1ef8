package com.ixnora.model;

import com.ixnora.db.annotation.Column;
import com.ixnora.db.annotation.Table;

/**
 * Row of mobile_task_sample_plots, linked to its task and to the task data row it was recorded
 * with.
 */
@Table(name = "mobile_task_sample_plots")
public class MobileTaskSamplePlot {
    @Column(name = "_id", primaryKey = true)
    private long id;

    @Column(name = "mobile_task_id")
    private Integer mobileTaskId;

    /**
     * Boxed, so it stays null on a new object until it is set.
     */
    @Column(name = "mobile_task_data_id")
    private Long mobileTaskDataId;

    @Column(name = "lat")
    private String lat;

    @Column(name = "lon")
    private String lon;

    /**
     * A plain column, set by the app as yyyy-MM-ddTHH:mm:ssZ.
     */
    @Column(name = "timestamp")
    private String timestamp;

    /**
     * One "specie,stemCount,meanDiameter,meanHeight,age;" entry per tree species.
     */
    @Column(name = "tree_data")
    private String treeData;

    public long getId() {
        return id;
    }

    public void setMobileTaskId(Integer mobileTaskId) {
        this.mobileTaskId = mobileTaskId;
    }

    public void setMobileTaskDataId(Long mobileTaskDataId) {
        this.mobileTaskDataId = mobileTaskDataId;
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

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTreeData() {
        return treeData;
    }

    public void setTreeData(String treeData) {
        this.treeData = treeData;
    }
}
