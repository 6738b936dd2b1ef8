package com.ixnora.db.dao;

import android.content.Context;
import android.database.SQLException;

import com.ixnora.db.dao.mapper.MobileTaskPropertyRowMapper;
import com.ixnora.db.sql.SQLFactory;
import com.ixnora.model.MobileTaskProperty;

import java.util.List;
import java.util.Map;

/**
 * Has the same methods as GenericDao but does not implement it, so it cannot be passed where a
 * GenericDao<MobileTaskProperty> is expected.
 */
public class MobileTaskPropertyDao extends BaseDao {

    private static final String TAG = MobileTaskPropertyDao.class.getSimpleName();

    /**
     * @param context The application context
     */
    public MobileTaskPropertyDao(Context context) {
        super(context);
    }

    /**
     * Retrieves the mobile_task_property whose _id (id) matches the specified id argument.
     *
     * @param id The _id value to match.
     * @return The MobileTaskProperty
     * @throws SQLException If the query fails to produce a result
     */
    public MobileTaskProperty get(long id) throws SQLException {
        // SQLFactory builds the lookup from the class and id, and a new
        // MobileTaskPropertyRowMapper is made per call.
        return getDbAccess().get(SQLFactory.generateGetSql(MobileTaskProperty.class, id), new MobileTaskPropertyRowMapper());
    }

    /**
     * Retrieves the list of mobile_task_property entries that matches the query template.
     *
     * @param mobileTaskProperty The MobileTaskProperty instance to use as template
     * @param params Additional parameters
     * @return The list of mobile_task_property
     * @throws SQLException If the query fails to produce a result
     */
    public List<MobileTaskProperty> list(MobileTaskProperty mobileTaskProperty, Map params) throws SQLException {
        // Which property rows come back depends on the fields set on the template, as SQLFactory
        // reads them.
        return getDbAccess().list(SQLFactory.generateListSql(MobileTaskProperty.class, mobileTaskProperty), new MobileTaskPropertyRowMapper());
    }

    /**
     * Inserts the specified MobileTaskProperty into the database.
     *
     * @param mobileTaskProperty The MobileTaskProperty object to insert
     * @return The row ID of the inserted row
     * @throws SQLException If the insertion fails
     */
    public long insert(MobileTaskProperty mobileTaskProperty) throws SQLException {
        // The row ID reported by DbOperations is passed back unchanged.
        return getDbAccess().insert(mobileTaskProperty);
    }

    /**
     * Updates one or many mobile_task_property entries in the database.
     *
     * @param mobileTaskProperty The MobileTaskProperty object to use as base for SET values
     * @return The number of rows affected
     * @throws SQLException If the update fails
     */
    public int update(MobileTaskProperty mobileTaskProperty) throws SQLException {
        return getDbAccess().update(mobileTaskProperty);
    }

    /**
     * Deletes one OR many rows from the mobile_task_property table.
     *
     * @param mobileTaskProperty The MobileTaskProperty object to delete
     * @return The number of rows affected.
     * @throws SQLException If the delete fails
     */
    public int delete(MobileTaskProperty mobileTaskProperty) throws SQLException {
        // The count returned is whatever DbOperations reports, which can be zero when nothing
        // matched.
        return getDbAccess().delete(mobileTaskProperty);
    }
}
