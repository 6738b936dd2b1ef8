package com.ixnora.db.dao;

import android.content.Context;
import android.database.SQLException;

import com.ixnora.db.dao.mapper.MobileTaskRowMapper;
import com.ixnora.db.sql.SQLFactory;
import com.ixnora.model.MobileTask;

import java.util.List;
import java.util.Map;

/**
 * DAO for MobileTask that implements GenericDao. All calls go through the DbOperations cached in
 * BaseDao for this instance.
 */
public class MobileTaskDao extends BaseDao implements GenericDao<MobileTask> {

    private static final String TAG = MobileTaskDao.class.getSimpleName();

    /**
     * @param context The application context
     */
    public MobileTaskDao(Context context) {
        super(context);
    }

    /**
     * Retrieves the task whose _id matches the specified id argument.
     *
     * @param id The _id value to match.
     * @return The {@link MobileTask}
     * @throws SQLException If the query fails to produce a result
     */
    @Override
    public MobileTask get(long id) throws SQLException {
        // SQLFactory builds the lookup from the model class and id, and a new MobileTaskRowMapper
        // is made per call.
        return getDbAccess().get(SQLFactory.generateGetSql(MobileTask.class, id), new MobileTaskRowMapper());
    }

    /**
     * Retrieves the list of mobile_task entries that matches the query template.
     *
     * @param mobileTask The {@link MobileTask} instance to use as template
     * @return The {@link List}&lt;{@link MobileTask}>
     * @throws SQLException If the query fails to produce a result
     */
    @Override
    public List<MobileTask> list(MobileTask mobileTask, Map params) throws SQLException {
        // The rows returned depend on the fields set on the template, as read by SQLFactory.
        return getDbAccess().list(SQLFactory.generateListSql(MobileTask.class, mobileTask), new MobileTaskRowMapper());
    }

    /**
     * Inserts the specified {@link MobileTask} into the database.
     *
     * @param mobileTask The {@link MobileTask} object to insert
     * @return The row ID of the inserted row
     * @throws SQLException If the insertion fails
     */
    @Override
    public long insert(MobileTask mobileTask) throws SQLException {
        // The returned row ID comes straight from DbOperations.
        return getDbAccess().insert(mobileTask);
    }

    /**
     * Updates one or many mobile_task entries in the database.
     *
     * @param mobileTask The {@link MobileTask} object to use as base for SET values
     * @return The number of rows affected
     * @throws SQLException If the update fails
     */
    @Override
    public int update(MobileTask mobileTask) throws SQLException {
        return getDbAccess().update(mobileTask);
    }

    /**
     * Deletes one OR many rows from the mobile_task table.
     *
     * @param mobileTask The {@link MobileTask} object to delete
     * @return The number of rows affected.
     * @throws SQLException If the delete fails
     */
    @Override
    public int delete(MobileTask mobileTask) throws SQLException {
        return getDbAccess().delete(mobileTask);
    }
}
