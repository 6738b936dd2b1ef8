package com.ixnora.db.dao;

import android.content.Context;
import android.database.SQLException;

import com.ixnora.db.dao.mapper.MobileTaskWorkFieldRowMapper;
import com.ixnora.db.sql.SQLFactory;
import com.ixnora.model.MobileTaskWorkField;

import java.util.List;
import java.util.Map;

/**
 * Has the same methods as GenericDao but does not implement it, so it cannot be passed where a
 * GenericDao<MobileTaskWorkField> is expected.
 */
public class MobileTaskWorkFieldDao extends BaseDao {

    private static final String TAG = MobileTaskWorkFieldDao.class.getSimpleName();

    /**
     * @param context The application context
     */
    public MobileTaskWorkFieldDao(Context context) {
        super(context);
    }

    /**
     * Retrieves the work field whose _id (id) matches the specified id argument.
     *
     * @param id The _id value to match.
     * @return The MobileTaskWorkField
     * @throws SQLException If the query fails to produce a result
     */
    public MobileTaskWorkField get(long id) throws SQLException {
        // SQLFactory builds the lookup from the class and id, and a new
        // MobileTaskWorkFieldRowMapper is made for each call.
        return getDbAccess().get(SQLFactory.generateGetSql(MobileTaskWorkField.class, id), new MobileTaskWorkFieldRowMapper());
    }

    /**
     * Retrieves the list of work field entries that matches the query template.
     *
     * @param mobileTaskWorkField The MobileTaskWorkField instance to use as template
     * @param params Additional parameters
     * @return The list of work fields
     * @throws SQLException If the query fails to produce a result
     */
    public List<MobileTaskWorkField> list(MobileTaskWorkField mobileTaskWorkField, Map params) throws SQLException {
        // Which work fields come back depends on the template's fields, as read by SQLFactory.
        return getDbAccess().list(SQLFactory.generateListSql(MobileTaskWorkField.class, mobileTaskWorkField), new MobileTaskWorkFieldRowMapper());
    }

    /**
     * Inserts the specified MobileTaskWorkField into the database.
     *
     * @param mobileTaskWorkField The MobileTaskWorkField object to insert
     * @return The row ID of the inserted row
     * @throws SQLException If the insertion fails
     */
    public long insert(MobileTaskWorkField mobileTaskWorkField) throws SQLException {
        // The row ID reported by DbOperations is returned unchanged.
        return getDbAccess().insert(mobileTaskWorkField);
    }

    /**
     * Updates one or many work field entries in the database.
     *
     * @param mobileTaskWorkField The MobileTaskWorkField object to use as base for SET values
     * @return The number of rows affected
     * @throws SQLException If the update fails
     */
    public int update(MobileTaskWorkField mobileTaskWorkField) throws SQLException {
        return getDbAccess().update(mobileTaskWorkField);
    }

    /**
     * Deletes one OR many work field rows.
     *
     * @param mobileTaskWorkField The MobileTaskWorkField object to delete
     * @return The number of rows affected.
     * @throws SQLException If the delete fails
     */
    public int delete(MobileTaskWorkField mobileTaskWorkField) throws SQLException {
        // The count comes from DbOperations and can be zero.
        return getDbAccess().delete(mobileTaskWorkField);
    }
}
