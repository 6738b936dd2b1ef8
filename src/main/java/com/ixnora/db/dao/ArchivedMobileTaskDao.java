package com.ixnora.db.dao;

import android.content.Context;
import android.database.SQLException;

import com.ixnora.db.dao.mapper.ArchivedMobileTaskRowMapper;
import com.ixnora.db.sql.SQLFactory;
import com.ixnora.model.ArchivedMobileTask;

import java.util.List;
import java.util.Map;

/**
 * Reads and writes ArchivedMobileTask rows. Every method fetches its DbOperations through
 * getDbAccess, so a failure to get it surfaces as SQLException before any SQL runs.
 */
public class ArchivedMobileTaskDao extends BaseDao implements GenericDao<ArchivedMobileTask> {

    private static final String TAG = MobileTaskDao.class.getSimpleName();

    /**
     * @param context The application context
     */
    public ArchivedMobileTaskDao(Context context) {
        super(context);
    }

    /**
     * Retrieves the archived task whose _id matches the specified id argument.
     *
     * @param id The _id value to match.
     * @return The {@link ArchivedMobileTask}
     * @throws SQLException If the query fails to produce a result
     */
    @Override
    public ArchivedMobileTask get(long id) throws SQLException {
        // A new row mapper is made on each call, so no mapping state carries over between queries.
        return getDbAccess().get(SQLFactory.generateGetSql(ArchivedMobileTask.class, id), new ArchivedMobileTaskRowMapper());
    }

    /**
     * Retrieves the list of archived task entries that matches the query template.
     *
     * @param mobileTask The {@link ArchivedMobileTask} instance to use as template
     * @return The {@link List}&lt;{@link ArchivedMobileTask}>
     * @throws SQLException If the query fails to produce a result
     */
    @Override
    public List<ArchivedMobileTask> list(ArchivedMobileTask mobileTask, Map params) throws SQLException {
        // Which rows come back depends on the SQL that SQLFactory builds from the template's
        // fields.
        return getDbAccess().list(SQLFactory.generateListSql(ArchivedMobileTask.class, mobileTask), new ArchivedMobileTaskRowMapper());
    }

    /**
     * Inserts the specified {@link ArchivedMobileTask} into the database.
     *
     * @param mobileTask The {@link ArchivedMobileTask} object to insert
     * @return The row ID of the inserted row
     * @throws SQLException If the insertion fails
     */
    @Override
    public long insert(ArchivedMobileTask mobileTask) throws SQLException {
        return getDbAccess().insert(mobileTask);
    }

    /**
     * Updates one or many archived task entries in the database.
     *
     * @param mobileTask The {@link ArchivedMobileTask} object to use as base for SET values
     * @return The number of rows affected
     * @throws SQLException If the update fails
     */
    @Override
    public int update(ArchivedMobileTask mobileTask) throws SQLException {
        return getDbAccess().update(mobileTask);
    }

    /**
     * Deletes one OR many archived task rows.
     *
     * @param mobileTask The {@link ArchivedMobileTask} object to delete
     * @return The number of rows affected.
     * @throws SQLException If the delete fails
     */
    @Override
    public int delete(ArchivedMobileTask mobileTask) throws SQLException {
        return getDbAccess().delete(mobileTask);
    }
}
