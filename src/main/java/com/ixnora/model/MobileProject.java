package com.ixnora.model;

import com.ixnora.db.annotation.Column;
import com.ixnora.db.annotation.Table;

/**
 * Row of mobile_project. A project made on the device has an empty projectId until the server
 * accepts it.
 */
@Table(name = "mobile_project")
public class MobileProject {
    @Column(name = "_id", primaryKey = true)
    private long id;

    /**
     * The server's project id, as text.
     */
    @Column(name = "project_id")
    private String projectId;

    /**
     * The field is name, the column project_name.
     */
    @Column(name = "project_name")
    private String name;

    @Column(name = "code")
    private String code;

    @Column(name = "number")
    private String number;

    public long getId() {
        return id;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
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

    public void setNumber(String number) {
        this.number = number;
    }
}
