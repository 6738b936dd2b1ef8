package com.ixnora.db.dao;

import android.content.Context;
import android.database.SQLException;

import com.ixnora.db.dao.mapper.MobileStorageRowMapper;
import com.ixnora.db.sql.SQLFactory;
import com.ixnora.model.MobileStorage;

import java.util.List;
import java.util.Map;

/**
 * DAO for MobileStorage. It implements GenericDao, so it can be used wherever a
 * GenericDao<MobileStorage> is expected.
 */
public class MobileStorageDao extends BaseDao implements GenericDao<MobileStorage> {

    private static final String TAG = MobileStorageDao.class.getSimpleName();

    /**
     * @param context The application context
     */
    public MobileStorageDao(Context context) {
        super(context);
    }

    /**
     * Retrieves the mobile_storage whose _id matches the specified id argument.
     *
     * @param id The _id value to match.
     * @return The {@link MobileStorage}
     * @throws SQLException If the query fails to produce a result
     */
    @Override
    public MobileStorage get(long id) throws SQLException {
        // A fresh MobileStorageRowMapper is built for each lookup.
        return getDbAccess().get(SQLFactory.generateGetSql(MobileStorage.class, id), new MobileStorageRowMapper());
    }

    /**
     * Retrieves the list of mobile_storage entries that matches the query template.
     *
     * @param mobileStorage The {@link MobileStorage} instance to use as template
     * @return The {@link List}&lt;{@link MobileStorage}>
     * @throws SQLException If the query fails to produce a result
     */
    @Override
    public List<MobileStorage> list(MobileStorage mobileStorage, Map params) throws SQLException {
        // The SQL is built by SQLFactory from the template, which sets which rows match.
        return getDbAccess().list(SQLFactory.generateListSql(MobileStorage.class, mobileStorage), new MobileStorageRowMapper());
    }

    /**
     * Inserts the specified {@link MobileStorage} into the database.
     *
     * @param mobileStorage The {@link MobileStorage} object to insert
     * @return The row ID of the inserted row
     * @throws SQLException If the insertion fails
     */
    @Override
    public long insert(MobileStorage mobileStorage) throws SQLException {
        return getDbAccess().insert(mobileStorage);
    }

    /**
     * Updates one or many mobile_storage entries in the database.
     *
     * @param mobileStorage The {@link MobileStorage} object to use as base for SET values
     * @return The number of rows affected
     * @throws SQLException If the update fails
     */
    @Override
    public int update(MobileStorage mobileStorage) throws SQLException {
        return getDbAccess().update(mobileStorage);
    }

    /**
     * Deletes the mobile_storage row with the given object's id.
     * Returns the number of rows affected and throws SQLException if the delete fails.
     */
    @Override
    public int delete(MobileStorage mobileStorage) throws SQLException {
        return getDbAccess().delete(mobileStorage);
    }
}
