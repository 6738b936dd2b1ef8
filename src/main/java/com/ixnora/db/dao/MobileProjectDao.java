package com.ixnora.db.dao;

import android.content.Context;
import android.database.SQLException;

import com.ixnora.db.dao.mapper.MobileProjectRowMapper;
import com.ixnora.db.sql.SQLFactory;
import com.ixnora.model.MobileProject;

import java.util.List;
import java.util.Map;

/**
 * Has the same methods as GenericDao but does not implement it, so it cannot be passed where a
 * GenericDao<MobileProject> is expected.
 */
public class MobileProjectDao extends BaseDao {

    /**
     * @param context The application context
     */
    public MobileProjectDao(Context context) {
        super(context);
    }

    /**
     * Retrieves the mobile_project whose _id (id) matches the specified id argument.
     *
     * @param id The _id value to match.
     * @return The MobileProject
     * @throws SQLException If the query fails to produce a result
     */
    public MobileProject get(long id) throws SQLException {
        // A new MobileProjectRowMapper is made per call, so no mapper is shared between queries.
        return getDbAccess().get(SQLFactory.generateGetSql(MobileProject.class, id), new MobileProjectRowMapper());
    }

    /**
     * Retrieves the list of mobile_project entries that matches the query template.
     *
     * @param mobileProject The MobileProject instance to use as template
     * @param params Additional parameters
     * @return The list of mobile_project
     * @throws SQLException If the query fails to produce a result
     */
    public List<MobileProject> list(MobileProject mobileProject, Map params) throws SQLException {
        // The fields set on the template, as read by SQLFactory, decide which rows are returned.
        return getDbAccess().list(SQLFactory.generateListSql(MobileProject.class, mobileProject), new MobileProjectRowMapper());
    }

    /**
     * Inserts the specified MobileProject into the database.
     *
     * @param mobileProject The MobileProject object to insert
     * @return The row ID of the inserted row
     * @throws SQLException If the insertion fails
     */
    public long insert(MobileProject mobileProject) throws SQLException {
        // The row ID comes straight from DbOperations and is returned as is.
        return getDbAccess().insert(mobileProject);
    }

    /**
     * Updates one or many mobile_project entries in the database.
     *
     * @param mobileProject The MobileProject object to use as base for SET values
     * @return The number of rows affected
     * @throws SQLException If the update fails
     */
    public int update(MobileProject mobileProject) throws SQLException {
        return getDbAccess().update(mobileProject);
    }

    /**
     * Deletes one OR many rows from the mobile_project table.
     *
     * @param mobileProject The MobileProject object to delete
     * @return The number of rows affected.
     * @throws SQLException If the delete fails
     */
    public int delete(MobileProject mobileProject) throws SQLException {
        return getDbAccess().delete(mobileProject);
    }
}
