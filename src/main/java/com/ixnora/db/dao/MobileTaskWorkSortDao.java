package com.ixnora.db.dao;

import android.content.Context;

import com.ixnora.db.dao.mapper.MobileTaskWorkSortRowMapper;
import com.ixnora.db.sql.SQLFactory;
import com.ixnora.model.MobileTaskWorkSort;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * The throws clauses here name java.sql.SQLException, which is checked, so callers must catch it.
 * The android SQLException that getDbAccess can throw is unchecked and passes through uncaught.
 */
public class MobileTaskWorkSortDao extends BaseDao {

    private static final String TAG = MobileTaskWorkSortDao.class.getSimpleName();

    /**
     * @param context The application context
     */
    public MobileTaskWorkSortDao(Context context) {
        super(context);
    }

    /**
     * Retrieves the mobile_task_work_sorts whose _id (id) matches the specified id argument.
     *
     * @param id The _id value to match.
     * @return The MobileTaskWorkSort
     * @throws SQLException If the query fails to produce a result
     */
    public MobileTaskWorkSort get(long id) throws SQLException {
        return getDbAccess().get(SQLFactory.generateGetSql(MobileTaskWorkSort.class, id), new MobileTaskWorkSortRowMapper());
    }

    /**
     * Retrieves the first mobile_task_work_sorts entry whose code matches the specified code argument.
     *
     * @param code The code value to match.
     * @return The MobileTaskWorkSort
     * @throws SQLException If the query fails to produce a result
     */
    public MobileTaskWorkSort getByCode(String code) throws SQLException {
        // The code is written as an escaped SQL string literal
        final String codeLiteral = code == null ? "NULL" : "'" + code.replace("'", "''") + "'";
        // Single quotes are doubled, so O'Brien becomes 'O''Brien'. A null code gives "code =
        // NULL", which is never true in SQL, so no row can match. With no ORDER BY, LIMIT 1 picks
        // an unspecified row when codes repeat. The column list is fixed here rather than
        // generated, so it must be edited by hand when the table's columns change.
        final String sql = "SELECT _id, mobile_task_id, name, code, state, timestamp, org_work_sort, main_work_sort FROM mobile_task_work_sorts WHERE code = "
                + codeLiteral + " LIMIT 1;";
        // Uses the same get path and mapper as the id lookup, so both return the same kind of
        // object.
        return getDbAccess().get(sql, new MobileTaskWorkSortRowMapper());
    }

    /**
     * Retrieves the list of mobile_task_work_sorts entries that matches the query template.
     *
     * @param mobileTaskWorkSorts The MobileTaskWorkSort instance to use as template
     * @param params Additional parameters
     * @return The list of mobile_task_work_sorts
     * @throws SQLException If the query fails to produce a result
     */
    public List<MobileTaskWorkSort> list(MobileTaskWorkSort mobileTaskWorkSorts, Map params) throws SQLException {
        // The template's fields, as read by SQLFactory, decide which work sorts are returned.
        return getDbAccess().list(SQLFactory.generateListSql(MobileTaskWorkSort.class, mobileTaskWorkSorts), new MobileTaskWorkSortRowMapper());
    }

    /**
     * Inserts the specified MobileTaskWorkSorts into the database.
     *
     * @param mobileTaskWorkSorts The MobileTaskWorkSort object to insert
     * @return The row ID of the inserted row
     * @throws SQLException If the insertion fails
     */
    public long insert(MobileTaskWorkSort mobileTaskWorkSorts) throws SQLException {
        return getDbAccess().insert(mobileTaskWorkSorts);
    }

    /**
     * Updates one or many mobile_task_work_sorts entries in the database.
     *
     * @param mobileTaskWorkSorts The MobileTaskWorkSort object to use as base for SET values
     * @return The number of rows affected
     * @throws SQLException If the update fails
     */
    public int update(MobileTaskWorkSort mobileTaskWorkSorts) throws SQLException {
        return getDbAccess().update(mobileTaskWorkSorts);
    }

    /**
     * Deletes one OR many rows from the mobile_task_work_sorts table.
     *
     * @param mobileTaskWorkSorts The MobileTaskWorkSort object to delete
     * @return The number of rows affected.
     * @throws SQLException If the delete fails
     */
    public int delete(MobileTaskWorkSort mobileTaskWorkSorts) throws SQLException {
        return getDbAccess().delete(mobileTaskWorkSorts);
    }
}
