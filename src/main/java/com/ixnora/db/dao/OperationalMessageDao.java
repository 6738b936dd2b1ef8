package com.ixnora.db.dao;

import android.content.Context;
import android.database.SQLException;

import com.ixnora.db.dao.mapper.OperationalMessageRowMapper;
import com.ixnora.db.sql.SQLFactory;
import com.ixnora.model.OperationalMessage;

import java.util.List;
import java.util.Map;

/**
 * Has the same methods as GenericDao but does not implement it, so it cannot be passed where a
 * GenericDao<OperationalMessage> is expected.
 */
public class OperationalMessageDao extends BaseDao {

    /**
     * @param context The application context
     */
    public OperationalMessageDao(Context context) {
        super(context);
    }

    /**
     * Retrieves the operational message whose _id (id) matches the specified id argument.
     *
     * @param id The _id value to match.
     * @return The OperationalMessage
     * @throws SQLException If the query fails to produce a result
     */
    public OperationalMessage get(long id) throws SQLException {
        // SQLFactory derives the SQL from the class and id, and a new OperationalMessageRowMapper
        // is made per call.
        return getDbAccess().get(SQLFactory.generateGetSql(OperationalMessage.class, id), new OperationalMessageRowMapper());
    }

    /**
     * Retrieves the list of operational message entries that matches the query template.
     *
     * @param operationalMessage The OperationalMessage instance to use as template
     * @param params Additional parameters
     * @return The list of operational messages
     * @throws SQLException If the query fails to produce a result
     */
    public List<OperationalMessage> list(OperationalMessage operationalMessage, Map params) throws SQLException {
        // The fields set on the template, as read by SQLFactory, decide which messages are listed.
        return getDbAccess().list(SQLFactory.generateListSql(OperationalMessage.class, operationalMessage), new OperationalMessageRowMapper());
    }

    /**
     * Inserts the specified OperationalMessage into the database.
     *
     * @param operationalMessage The OperationalMessage object to insert
     * @return The row ID of the inserted row
     * @throws SQLException If the insertion fails
     */
    public long insert(OperationalMessage operationalMessage) throws SQLException {
        // The row ID from DbOperations is returned unchanged.
        return getDbAccess().insert(operationalMessage);
    }

    /**
     * Updates one or many operational message entries in the database.
     *
     * @param operationalMessage The OperationalMessage object to use as base for SET values
     * @return The number of rows affected
     * @throws SQLException If the update fails
     */
    public int update(OperationalMessage operationalMessage) throws SQLException {
        return getDbAccess().update(operationalMessage);
    }

    /**
     * Deletes one OR many operational message rows.
     *
     * @param operationalMessage The OperationalMessage object to delete
     * @return The number of rows affected.
     * @throws SQLException If the delete fails
     */
    public int delete(OperationalMessage operationalMessage) throws SQLException {
        // The count comes straight from DbOperations and can be zero.
        return getDbAccess().delete(operationalMessage);
    }
}
