/*
 * Row of the mobile_task_map table linking a task id to a path, an ordering number and a
 * description, with plain accessors.
 */
package com.ixnora.model;

import com.ixnora.db.annotation.Column;
import com.ixnora.db.annotation.Table;

@Table(name = "mobile_task_map")
public class MobileTaskMap {
    @Column(name = "_id", primaryKey = true)
    private long id;

    @Column(name = "mobile_task_id")
    private long mobileTaskId;

    @Column(name = "path")
    private String path;

    /**
     * Boxed Integer, so a missing order is null; unboxing it into an int throws
     * NullPointerException.
     */
    @Column(name = "zoom_order")
    private Integer zoomOrder;

    @Column(name = "map_view_description")
    private String mapViewDescription;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMobileTaskId() {
        return mobileTaskId;
    }

    public void setMobileTaskId(long mobileTaskId) {
        this.mobileTaskId = mobileTaskId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getZoomOrder() {
        return zoomOrder;
    }

    public void setZoomOrder(Integer zoomOrder) {
        this.zoomOrder = zoomOrder;
    }

    public String getMapViewDescription() {
        return mapViewDescription;
    }

    public void setMapViewDescription(String mapViewDescription) {
        this.mapViewDescription = mapViewDescription;
    }
}
