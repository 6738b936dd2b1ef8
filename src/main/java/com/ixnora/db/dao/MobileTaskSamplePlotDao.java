package com.ixnora.db.dao;

import android.content.Context;
import android.database.SQLException;

import com.ixnora.db.dao.mapper.MobileTaskSamplePlotRowMapper;
import com.ixnora.db.sql.SQLFactory;
import com.ixnora.model.MobileTaskSamplePlot;

import java.util.List;
import java.util.Map;

/**
 * Has the same methods as GenericDao but does not implement it, so it cannot be passed where a
 * GenericDao<MobileTaskSamplePlot> is expected.
 */
public class MobileTaskSamplePlotDao extends BaseDao {

    private static final String TAG = MobileTaskSamplePlotDao.class.getSimpleName();

    /**
     * @param context The application context
     */
    public MobileTaskSamplePlotDao(Context context) {
        super(context);
    }

    /**
     * Retrieves the sample plot whose _id (id) matches the specified id argument.
     *
     * @param id The _id value to match.
     * @return The MobileTaskSamplePlot
     * @throws SQLException If the query fails to produce a result
     */
    public MobileTaskSamplePlot get(long id) throws SQLException {
        // SQLFactory derives the SQL from the class and id, and a new
        // MobileTaskSamplePlotRowMapper is made per call.
        return getDbAccess().get(SQLFactory.generateGetSql(MobileTaskSamplePlot.class, id), new MobileTaskSamplePlotRowMapper());
    }

    /**
     * Retrieves the list of sample plot entries that matches the query template.
     *
     * @param mobileTaskSamplePlot The MobileTaskSamplePlot instance to use as template
     * @param params Additional parameters
     * @return The list of sample plots
     * @throws SQLException If the query fails to produce a result
     */
    public List<MobileTaskSamplePlot> list(MobileTaskSamplePlot mobileTaskSamplePlot, Map params) throws SQLException {
        // The fields set on the template, as read by SQLFactory, decide which sample plots are
        // listed.
        return getDbAccess().list(SQLFactory.generateListSql(MobileTaskSamplePlot.class, mobileTaskSamplePlot), new MobileTaskSamplePlotRowMapper());
    }

    /**
     * Inserts the specified MobileTaskSamplePlot into the database.
     *
     * @param mobileTaskSamplePlot The MobileTaskSamplePlot object to insert
     * @return The row ID of the inserted row
     * @throws SQLException If the insertion fails
     */
    public long insert(MobileTaskSamplePlot mobileTaskSamplePlot) throws SQLException {
        // Returns the row ID from DbOperations without change.
        return getDbAccess().insert(mobileTaskSamplePlot);
    }

    /**
     * Updates one or many sample plot entries in the database.
     *
     * @param mobileTaskSamplePlot The MobileTaskSamplePlot object to use as base for SET values
     * @return The number of rows affected
     * @throws SQLException If the update fails
     */
    public int update(MobileTaskSamplePlot mobileTaskSamplePlot) throws SQLException {
        return getDbAccess().update(mobileTaskSamplePlot);
    }

    /**
     * Deletes one OR many sample plot rows.
     *
     * @param mobileTaskSamplePlot The MobileTaskSamplePlot object to delete
     * @return The number of rows affected.
     * @throws SQLException If the delete fails
     */
    public int delete(MobileTaskSamplePlot mobileTaskSamplePlot) throws SQLException {
        // The count comes from DbOperations, and may be zero when no row matched.
        return getDbAccess().delete(mobileTaskSamplePlot);
    }
}
