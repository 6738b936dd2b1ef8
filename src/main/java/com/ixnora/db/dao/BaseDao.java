package com.ixnora.db.dao;

import android.content.Context;
import android.database.SQLException;

import com.ixnora.db.DbOpenHelper;
import com.ixnora.db.DbOperations;

/**
 * Each DAO instance builds its own DbOpenHelper in the constructor, so two DAO instances never
 * share a helper.
 */
public abstract class BaseDao {

    private static final String TAG = BaseDao.class.getSimpleName();
    private DbOpenHelper dbOpenHelper;
    private DbOperations dbOperations;

    /**
     * @param context The application context
     */
    public BaseDao(Context context) {
        this.dbOpenHelper = new DbOpenHelper(context);
    }

    /**
     * Get a new, or existing, interface to the DB access methods
     *
     * @return the DbOperations instance
     * @throws SQLException If unable to create the interface
     */
    public DbOperations getDbAccess() throws SQLException {
        try {
            if (dbOperations == null) {
                // The helper itself serves as the DbOperations and is cached after the first call.
                dbOperations = dbOpenHelper;
            }
            return dbOperations;
        } catch (Exception e) {
            // Only the message is kept; the caught exception is not attached as the cause.
            throw new SQLException("Cannot create interface to db: " + e.getLocalizedMessage());
        }
    }
}
