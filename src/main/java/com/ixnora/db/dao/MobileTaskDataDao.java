package com.ixnora.db.dao;

import android.content.Context;
import android.database.SQLException;

import com.ixnora.db.dao.mapper.MobileTaskDataRowMapper;
import com.ixnora.db.sql.SQLFactory;
import com.ixnora.model.MobileTaskData;

import java.util.List;
import java.util.Map;

/**
 * DAO for MobileTaskData that implements GenericDao. A DbOperations failure during getDbAccess is
 * rethrown as SQLException from every method here.
 */
public class MobileTaskDataDao extends BaseDao implements GenericDao<MobileTaskData> {

    private static final String TAG = MobileTaskDataDao.class.getSimpleName();

    /**
     * @param context The application context
     */
    public MobileTaskDataDao(Context context) {
        super(context);
    }

    /**
     * Retrieves the task data whose _id matches the specified id argument.
     *
     * @param id The _id value to match.
     * @return The {@link MobileTaskData}
     * @throws SQLException If the query fails to produce a result
     */
    @Override
    public MobileTaskData get(long id) throws SQLException {
        // SQLFactory builds the query from the class and id, and a new MobileTaskDataRowMapper is
        // made per call, so no mapper is shared.
        return getDbAccess().get(SQLFactory.generateGetSql(MobileTaskData.class, id), new MobileTaskDataRowMapper());
    }

    /**
     * Retrieves the list of task data entries that matches the query template.
     *
     * @param mobileTaskData The {@link MobileTaskData} instance to use as template
     * @return The {@link List}&lt;{@link MobileTaskData}>
     * @throws SQLException If the query fails to produce a result
     */
    @Override
    public List<MobileTaskData> list(MobileTaskData mobileTaskData, Map params) throws SQLException {
        // The template's fields, as read by SQLFactory, decide which task data rows are returned.
        return getDbAccess().list(SQLFactory.generateListSql(MobileTaskData.class, mobileTaskData), new MobileTaskDataRowMapper());
    }

    /**
     * Inserts the specified {@link MobileTaskData} into the database.
     *
     * @param mobileTaskData The {@link MobileTaskData} object to insert
     * @return The row ID of the inserted row
     * @throws SQLException If the insertion fails
     */
    @Override
    public long insert(MobileTaskData mobileTaskData) throws SQLException {
        // The row ID reported by DbOperations is returned unchanged.
        return getDbAccess().insert(mobileTaskData);
    }

    /**
     * Updates one or many task data entries in the database.
     *
     * @param mobileTaskData The {@link MobileTaskData} object to use as base for SET values
     * @return The number of rows affected
     * @throws SQLException If the update fails
     */
    @Override
    public int update(MobileTaskData mobileTaskData) throws SQLException {
        return getDbAccess().update(mobileTaskData);
    }

    /**
     * Deletes one OR many task data rows.
     *
     * @param mobileTaskData The {@link MobileTaskData} object to delete
     * @return The number of rows affected.
     * @throws SQLException If the delete fails
     */
    @Override
    public int delete(MobileTaskData mobileTaskData) throws SQLException {
        return getDbAccess().delete(mobileTaskData);
    }
}
