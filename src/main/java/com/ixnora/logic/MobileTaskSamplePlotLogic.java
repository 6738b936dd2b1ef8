/*
 * Manages sample plot rows through MobileTaskSamplePlotDao. Single-row insert, update, delete,
 * list and get report errors as failed LogicResponse objects, an empty list or null. The two bulk
 * deletes list plots through a filter, either by mobile task id or by task data id. They then
 * delete the plots one by one with this class's own delete and return a boolean instead of a
 * LogicResponse.
 */
package com.ixnora.logic;

import android.util.Log;

import com.ixnora.common.LogicResponse;
import com.ixnora.db.dao.MobileTaskSamplePlotDao;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.MobileTaskSamplePlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobileTaskSamplePlotLogic extends BaseLogic {

    private final static String TAG = MobileTaskSamplePlotLogic.class.getSimpleName();

    /**
     * Built from the context field inherited from BaseLogic when the instance is created; every
     * method here reads or writes through it.
     */
    private MobileTaskSamplePlotDao dao = new MobileTaskSamplePlotDao(context);

    public LogicResponse insert(MobileTaskSamplePlot samplePlot) {
        try {
            long id = dao.insert(samplePlot);

            // An id of -1 from the DAO counts as a failed insert; any other id is returned as the
            // response's data.
            if (id == -1) {
                throw new Exception("Insert failed");
            }

            return new LogicResponse(true, "", MobileTaskSamplePlot.class, Long.valueOf(id));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTaskSamplePlot.class);
        }
    }

    public LogicResponse update(MobileTaskSamplePlot samplePlot) {
        try {
            long rows = dao.update(samplePlot);

            // Zero affected rows means no stored plot matched and is reported as failure.
            if (rows == 0) {
                throw new Exception("Update failed");
            }

            return new LogicResponse(true, "", MobileTaskSamplePlot.class, null, Integer.valueOf((int) rows));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTaskSamplePlot.class);
        }
    }

    public LogicResponse delete(MobileTaskSamplePlot samplePlot) {
        try {
            long rows = dao.delete(samplePlot);

            // The failure message includes the plot's id, which also appears in the log line.
            if (rows == 0) {
                throw new Exception("Failed to delete sample plot: " + samplePlot.getId());
            }

            return new LogicResponse(true, "", MobileTaskSamplePlot.class, null, Integer.valueOf((int) rows));
        } catch (Exception e) {
        	e.printStackTrace();
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTaskSamplePlot.class);
        }
    }

    /**
     * Deletes every sample plot whose mobile task id matches the task. It returns true when there
     * are no plots or all deletes succeed. The first failed delete stops the loop and returns
     * false, leaving the remaining plots stored. An exception, such as from a null task, also
     * returns false.
     */
    public boolean deleteTaskSamplePlots(MobileTask task) {
        try {
        	boolean success = true;
            MobileTaskSamplePlot filter = new MobileTaskSamplePlot();
            filter.setMobileTaskId(task.getMobileTaskId());
            List<MobileTaskSamplePlot> plots = list(filter, null);
            LogicResponse resp;

            for (MobileTaskSamplePlot plot : plots) {
                resp = delete(plot);
                if (!resp.isSucceeded()) {
                	success = false;
                	Log.e(TAG,"Unable to delete sample plot from database: "+plot.getId()+", error "+resp.getMessageCode());
                	break;
                }
            }
            return success;
        } catch (Exception e) {
        	e.printStackTrace();
            Log.e(TAG, "" + e.getMessage());
        }
        
        return false;
    }
    
    
    /**
     * Same as deleteTaskSamplePlots but filters on the task data row's id. Example: with plots P1,
     * P2 and P3, a failure on P2 logs P2's id, returns false and leaves P3 untouched.
     */
    public boolean deleteTaskDataSamplePlots(MobileTaskData data) {
        try {
        	boolean success = true;
            MobileTaskSamplePlot filter = new MobileTaskSamplePlot();
            filter.setMobileTaskDataId(data.getId());
            List<MobileTaskSamplePlot> plots = list(filter, null);
            LogicResponse resp;

            for (MobileTaskSamplePlot plot : plots) {
                resp = delete(plot);
                if (!resp.isSucceeded()) {
                	success = false;
                	Log.e(TAG,"Unable to delete sample plot from database: "+plot.getId()+", error "+resp.getMessageCode());
                	break;
                }
            }
            return success;
        } catch (Exception e) {
        	e.printStackTrace();
            Log.e(TAG, "" + e.getMessage());
        }
        
        return false;
    }

    public List<MobileTaskSamplePlot> list(MobileTaskSamplePlot samplePlot, Map filterRules) {
        try {
            // Any exception gives an empty list, so the bulk deletes above simply do nothing when
            // the lookup fails.
            return dao.list(samplePlot, filterRules);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return new ArrayList<MobileTaskSamplePlot>();
        }
    }

    public MobileTaskSamplePlot get(long id) {
        try {
            // Any exception is logged and turned into a null return.
            return dao.get(id);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return null;
    }

}
