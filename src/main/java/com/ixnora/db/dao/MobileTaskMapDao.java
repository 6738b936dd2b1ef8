package com.ixnora.db.dao;

import android.content.Context;
import android.database.SQLException;

import com.ixnora.db.dao.mapper.MobileTaskMapRowMapper;
import com.ixnora.db.sql.SQLFactory;
import com.ixnora.model.MobileTaskMap;

import java.util.List;
import java.util.Map;

/**
 * DAO for MobileTaskMap that implements GenericDao. Its list, insert and delete calls go through
 * the DbOperations cached in BaseDao.
 */
public class MobileTaskMapDao extends BaseDao implements GenericDao<MobileTaskMap> {

    private static final String TAG = MobileTaskMapDao.class.getSimpleName();

    /**
     * @param context The application context
     */
    public MobileTaskMapDao(Context context) {
        super(context);
    }

    @Override
    public MobileTaskMap get(long id) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Retrieves the list of task map entries that matches the query template.
     *
     * @param mobileTaskMap The {@link MobileTaskMap} instance to use as template
     * @return The {@link List}&lt;{@link MobileTaskMap}>
     * @throws SQLException If the query fails to produce a result
     */
    @Override
    public List<MobileTaskMap> list(MobileTaskMap mobileTaskMap, Map params) throws SQLException {
        // Unlike the other methods, this builds a MobileTaskMapRowMapper; a new one is made per
        // call, and SQLFactory derives the SQL from the template.
        return getDbAccess().list(SQLFactory.generateListSql(MobileTaskMap.class, mobileTaskMap), new MobileTaskMapRowMapper());
    }

    /**
     * Inserts the specified {@link MobileTaskMap} into the database.
     *
     * @param mobileTaskMap The {@link MobileTaskMap} object to insert
     * @return The row ID of the inserted row
     * @throws SQLException If the insertion fails
     */
    @Override
    public long insert(MobileTaskMap mobileTaskMap) throws SQLException {
        // The row ID reported by DbOperations is returned as is.
        return getDbAccess().insert(mobileTaskMap);
    }

    @Override
    public int update(MobileTaskMap mobileTaskMap) throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Deletes one OR many task map rows.
     *
     * @param mobileTaskMap The {@link MobileTaskMap} object to delete
     * @return The number of rows affected.
     * @throws SQLException If the delete fails
     */
    @Override
    public int delete(MobileTaskMap mobileTaskMap) throws SQLException {
        return getDbAccess().delete(mobileTaskMap);
    }
}
