package com.ixnora.db.dao;

import android.content.Context;
import android.database.SQLException;

import com.ixnora.db.dao.mapper.MoistureMeasurementRowMapper;
import com.ixnora.db.sql.SQLFactory;
import com.ixnora.model.MoistureMeasurement;

import java.util.List;
import java.util.Map;

/**
 * DAO for MoistureMeasurement that implements GenericDao. Every method obtains its DbOperations
 * through getDbAccess, so a failure to get it surfaces as SQLException.
 */
public class MoistureMeasurementDao extends BaseDao implements GenericDao<MoistureMeasurement> {

    private static final String TAG = MoistureMeasurementDao.class.getSimpleName();

    /**
     * @param context The application context
     */
    public MoistureMeasurementDao(Context context) {
        super(context);
    }

    /**
     * Retrieves the moisture measurement whose _id matches the specified id argument.
     *
     * @param id The _id value to match.
     * @return The {@link MoistureMeasurement}
     * @throws SQLException If the query fails to produce a result
     */
    @Override
    public MoistureMeasurement get(long id) throws SQLException {
        // SQLFactory builds the query from the class and id, and a new
        // MoistureMeasurementRowMapper is made per call.
        return getDbAccess().get(SQLFactory.generateGetSql(MoistureMeasurement.class, id), new MoistureMeasurementRowMapper());
    }

    /**
     * Retrieves the list of moisture measurement entries that matches the query template.
     *
     * @param moistureMeasurement The {@link MoistureMeasurement} instance to use as template
     * @return The {@link List}&lt;{@link MoistureMeasurement}>
     * @throws SQLException If the query fails to produce a result
     */
    @Override
    public List<MoistureMeasurement> list(MoistureMeasurement moistureMeasurement, Map params) throws SQLException {
        // Which measurements come back depends on the fields set on the template.
        return getDbAccess().list(SQLFactory.generateListSql(MoistureMeasurement.class, moistureMeasurement), new MoistureMeasurementRowMapper());
    }

    /**
     * Inserts the specified {@link MoistureMeasurement} into the database.
     *
     * @param moistureMeasurement The {@link MoistureMeasurement} object to insert
     * @return The row ID of the inserted row
     * @throws SQLException If the insertion fails
     */
    @Override
    public long insert(MoistureMeasurement moistureMeasurement) throws SQLException {
        return getDbAccess().insert(moistureMeasurement);
    }

    /**
     * Updates one or many moisture measurement entries in the database.
     *
     * @param moistureMeasurement The {@link MoistureMeasurement} object to use as base for SET values
     * @return The number of rows affected
     * @throws SQLException If the update fails
     */
    @Override
    public int update(MoistureMeasurement moistureMeasurement) throws SQLException {
        return getDbAccess().update(moistureMeasurement);
    }

    /**
     * Deletes the measurement row with the given object's id. Returns
     * the number of rows affected and throws SQLException if the delete fails.
     */
    @Override
    public int delete(MoistureMeasurement moistureMeasurement) throws SQLException {
        return getDbAccess().delete(moistureMeasurement);
    }
}
