/*
 * Gives insert, update, delete and list operations for task properties on top of
 * MobileTaskPropertyDao. Every method catches exceptions: the three writes return a failed
 * LogicResponse carrying the exception message, and list returns an empty list. MobileTaskLogic
 * uses list followed by delete to clear all of a task's properties.
 */
package com.ixnora.logic;

import android.util.Log;

import com.ixnora.common.LogicResponse;
import com.ixnora.db.dao.MobileTaskPropertyDao;
import com.ixnora.model.MobileTaskProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mobile task property logic
 * 
 * 
 */
public class MobileTaskPropertyLogic extends BaseLogic {
    private final static String TAG = MobileTaskPropertyLogic.class.getSimpleName();

    private MobileTaskPropertyDao dao = new MobileTaskPropertyDao(context);

    /**
     * Insert task property
     * 
     * @param MobileTaskProperty
     *            property
     * @return LogicResponse
     */
    public LogicResponse insert(MobileTaskProperty property) {
        try {
            long id = dao.insert(property);

            // The DAO's id of -1 is treated as failure; the thrown message becomes the failed
            // response's message.
            if (id == -1) {
                throw new Exception("Insert failed");
            }

            return new LogicResponse(true, "", MobileTaskProperty.class, Long.valueOf(id));

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTaskProperty.class);
        }
    }

    /**
     * Update task property
     * 
     * @param MobileTaskProperty
     *            Property
     * @return LogicResponse
     */
    public LogicResponse update(MobileTaskProperty property) {
        try {
            long rows = dao.update(property);

            // Zero affected rows is reported as failure. Otherwise the row count, cast to int, is
            // returned as the response's extra value.
            if (rows == 0) {
                throw new Exception("Update failed");
            }

            return new LogicResponse(true, "", MobileTaskProperty.class, null, Integer.valueOf((int) rows));

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTaskProperty.class);
        }
    }

    /**
     * Delete task property
     * 
     * @param MobileTaskProperty
     *            Property
     * @return LogicResponse
     */
    public LogicResponse delete(MobileTaskProperty property) {
        try {
            long rows = dao.delete(property);

            // A delete that matched no row fails with a message naming the property's key. Only
            // delete prints a stack trace in addition to the log line.
            if (rows == 0) {
                throw new Exception("Failed to delete task " + property.getKey());
            }

            return new LogicResponse(true, "", MobileTaskProperty.class, null, Integer.valueOf((int) rows));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTaskProperty.class);
        }
    }

    /**
     * List task properties
     * 
     * @param MobileTaskProperty
     *            property
     * @param Map
     *            filterRules
     * @return List
     */
    public List<MobileTaskProperty> list(MobileTaskProperty property, Map filterRules) {
        try {
            // filterRules is passed to the DAO unchanged; MobileTaskLogic calls this with null.
            // Any exception gives an empty list rather than null.
            return dao.list(property, filterRules);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return new ArrayList<MobileTaskProperty>();
        }
    }

}
