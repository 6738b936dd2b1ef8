package com.ixnora.db.dao;

import android.content.Context;
import android.database.SQLException;

import com.ixnora.db.dao.mapper.StorageLoadingRowMapper;
import com.ixnora.db.sql.SQLFactory;
import com.ixnora.model.StorageLoading;

import java.util.List;
import java.util.Map;

/**
 * DAO for StorageLoading that implements GenericDao. All calls go through the DbOperations cached
 * in BaseDao for this instance.
 */
public class StorageLoadingDao extends BaseDao implements GenericDao<StorageLoading> {

    private static final String TAG = StorageLoadingDao.class.getSimpleName();

    /**
     * @param context The application context
     */
    public StorageLoadingDao(Context context) {
        super(context);
    }

    /**
     * Retrieves the storage loading whose _id matches the specified id argument.
     *
     * @param id The _id value to match.
     * @return The {@link StorageLoading}
     * @throws SQLException If the query fails to produce a result
     */
    @Override
    public StorageLoading get(long id) throws SQLException {
        // SQLFactory builds the lookup from the class and id, and a new StorageLoadingRowMapper is
        // made per call.
        return getDbAccess().get(SQLFactory.generateGetSql(StorageLoading.class, id), new StorageLoadingRowMapper());
    }

    /**
     * Retrieves the list of storage loading entries that matches the query template.
     *
     * @param storageLoading The {@link StorageLoading} instance to use as template
     * @return The {@link List}&lt;{@link StorageLoading}>
     * @throws SQLException If the query fails to produce a result
     */
    @Override
    public List<StorageLoading> list(StorageLoading storageLoading, Map params) throws SQLException {
        // Which storage loadings come back depends on the template's fields, as read by
        // SQLFactory.
        return getDbAccess().list(SQLFactory.generateListSql(StorageLoading.class, storageLoading), new StorageLoadingRowMapper());
    }

    /**
     * Inserts the specified {@link StorageLoading} into the database.
     *
     * @param storageLoading The {@link StorageLoading} object to insert
     * @return The row ID of the inserted row
     * @throws SQLException If the insertion fails
     */
    @Override
    public long insert(StorageLoading storageLoading) throws SQLException {
        return getDbAccess().insert(storageLoading);
    }

    /**
     * Updates one or many storage loading entries in the database.
     *
     * @param storageLoading The {@link StorageLoading} object to use as base for SET values
     * @return The number of rows affected
     * @throws SQLException If the update fails
     */
    @Override
    public int update(StorageLoading storageLoading) throws SQLException {
        return getDbAccess().update(storageLoading);
    }

    /**
     * Deletes the storage loading row with the given object's id.
     * Returns the number of rows affected and throws SQLException if the delete fails.
     */
    @Override
    public int delete(StorageLoading storageLoading) throws SQLException {
        return getDbAccess().delete(storageLoading);
    }
}
