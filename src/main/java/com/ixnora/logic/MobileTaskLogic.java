/*
 * Manages mobile tasks on the device. Local reads and writes go through a MobileTaskDao, while
 * download, upload and start call a SOAP service through SOAPRequestFactory and
 * SOAPResponseParser. Each public operation catches its own exceptions and reports failure as a
 * failed LogicResponse, a null or an empty list, so callers check results instead of catching.
 * Deleting a task cascades through the sibling logic classes. Its maps, properties, data rows,
 * sample plots, work fields and work sorts are found by the task's id and removed. upload and
 * start both save the task's new timestamp back through update.
 */
package com.ixnora.logic;

import android.util.Log;

import com.ixnora.common.DateFormat;
import com.ixnora.common.LogicResponse;
import com.ixnora.connection.ConnectionUtils;
import com.ixnora.db.dao.MobileTaskDao;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.MobileTaskMap;
import com.ixnora.model.MobileTaskProperty;
import com.ixnora.model.MobileTaskWorkField;
import com.ixnora.model.MobileTaskWorkSort;
import com.ixnora.soap.SOAPRequestFactory;
import com.ixnora.soap.SOAPResponseParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Mobile task logic
 * 
 * 
 */
public class MobileTaskLogic extends BaseLogic {
    private final static String TAG = MobileTaskLogic.class.getSimpleName();

    /**
     * Built from the context field inherited from BaseLogic when the instance is created; every
     * local read and write in this class goes through it.
     */
    private MobileTaskDao dao = new MobileTaskDao(context);

    /**
     * Insert task
     * 
     * @param task
     * @return LogicResponse
     */
    public LogicResponse insert(MobileTask task) {
        try {

            // Tasks whose code equals "DN" are refused. The RuntimeException lands in the catch
            // below, so the caller gets a failed response carrying its message rather than an
            // exception. The constant-first equals also tolerates a null code.
            if ("DN".equals(task.getCode())) {
                throw new RuntimeException("Loading task is not welcome here!");
            }

            long id = dao.insert(task);

            // An id of -1 from the DAO is treated as a failed insert; any other id is returned as
            // the response's data.
            if (id == -1) {
                throw new Exception("Insert failed");
            }

            return new LogicResponse(true, "", MobileTask.class, Long.valueOf(id));

        } catch (Exception e) {
            Log.d(TAG, "insert");
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTask.class);
        }
    }

    /**
     * Update task
     * 
     * @param task
     * @return LogicResponse
     */
    public LogicResponse update(MobileTask task) {
        try {
            long rows = dao.update(task);

            // Zero affected rows means no stored task matched, which is reported as failure. On
            // success the row count, cast to int, is returned.
            if (rows == 0) {
                throw new Exception("Update failed");
            }

            return new LogicResponse(true, "", MobileTask.class, null, Integer.valueOf((int) rows));

        } catch (Exception e) {
            Log.d(TAG, "update");
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTask.class);
        }
    }

    /**
     * Delete task
     * 
     * @param task
     * @return LogicResponse
     */
    public LogicResponse delete(MobileTask task) {
        try {
            long rows = dao.delete(task);

            // Stops before any child is touched when no task row was deleted.
            if (rows == 0) {
                throw new Exception("Failed to delete task " + task.getName());
            }

            // Children are removed only after the task row is gone, each set found by the task's
            // id. The helpers only log items they could not delete, so one failing child neither
            // stops the others nor turns this result into a failure. An exception escaping a
            // helper still yields a failed response.
            deleteTaskMaps(task);
            deleteTaskProperties(task);
            deleteTaskData(task);
            deleteSamplePlots(task);
            deleteTaskWorkFields(task);
            deleteTaskWorkSorts(task);

            return new LogicResponse(true, "", MobileTask.class, null, Integer.valueOf((int) rows));

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "delete");
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTask.class);
        }
    }

    /**
     * Lists the work fields for the task with no filter rules and deletes them one at a time. A
     * failed delete is logged as a warning and the loop goes on.
     */
    private void deleteTaskWorkFields(MobileTask task) {
        MobileTaskWorkFieldLogic logic = new MobileTaskWorkFieldLogic();
        MobileTaskWorkField search = new MobileTaskWorkField();
        search.setMobileTaskId(task.getMobileTaskId());
        List<MobileTaskWorkField> workFields = logic.list(search, null);
        for (MobileTaskWorkField w : workFields) {
            LogicResponse resp = logic.delete(w);
            Log.d("DELETING WORKFIELD", w.getName());
            Log.d("MOBILE TASK ID", w.getMobileTaskId().toString());
            if (!resp.isSucceeded()) {
                Log.w(TAG, "Work field wasn't deleted");
            }
        }
    }

    /**
     * Same list-then-delete pattern as the work fields, but a failure is only logged at debug
     * level.
     */
    private void deleteTaskWorkSorts(MobileTask task) {
        MobileTaskWorkSortLogic logic = new MobileTaskWorkSortLogic();
        MobileTaskWorkSort search = new MobileTaskWorkSort();
        search.setMobileTaskId(task.getMobileTaskId());
        List<MobileTaskWorkSort> workSorts = logic.list(search, null);
        for (MobileTaskWorkSort w : workSorts) {
            LogicResponse resp = logic.delete(w);

            if (!resp.isSucceeded()) {
                Log.d(TAG, "Work sort wasn't deleted");
            }
        }
    }

    private void deleteTaskProperties(MobileTask task) {
        MobileTaskPropertyLogic logic = new MobileTaskPropertyLogic();
        MobileTaskProperty search = new MobileTaskProperty();
        search.setMobileTaskId(task.getMobileTaskId());
        List<MobileTaskProperty> props = logic.list(search, null);
        for (MobileTaskProperty p : props) {
            LogicResponse resp = logic.delete(p);
            if (!resp.isSucceeded()) {
                Log.w(TAG, "Property wasn't deleted");
            }
        }
    }

    /**
     * Maps are matched on the int value of the task id. MobileTaskMapLogic.delete also removes
     * each map's file from external storage.
     */
    private void deleteTaskMaps(MobileTask task) {
        MobileTaskMapLogic mapLogic = new MobileTaskMapLogic();
        MobileTaskMap search = new MobileTaskMap();
        search.setMobileTaskId(task.getMobileTaskId().intValue());
        List<MobileTaskMap> maps = mapLogic.list(search, null);

        for (MobileTaskMap map : maps) {
            LogicResponse responseMapDelete = mapLogic.delete(map);
            if (!responseMapDelete.isSucceeded()) {
                Log.e(TAG, "Unable to delete map from task: " + task.getName() + ", error " + responseMapDelete.getMessageCode());
            }
        }
    }

    /**
     * Failed data deletes are logged with the data row's id and the response's message code, and
     * the loop continues.
     */
    private void deleteTaskData(MobileTask task) {
        MobileTaskDataLogic logic = new MobileTaskDataLogic();
        MobileTaskData search = new MobileTaskData();
        search.setMobileTaskId(task.getMobileTaskId().intValue());
        List<MobileTaskData> datas = logic.list(search, null);

        for (MobileTaskData data : datas) {
            LogicResponse resp = logic.delete(data);
            if (!resp.isSucceeded()) {
                Log.e(TAG, "Unable to delete data from database: " + data.getId() + ", error " + resp.getMessageCode());
            }
        }
    }

    /**
     * The boolean from deleteTaskSamplePlots is ignored here, so a sample plot failure never
     * changes the result of delete.
     */
    private void deleteSamplePlots(MobileTask task) {
        MobileTaskSamplePlotLogic logic = new MobileTaskSamplePlotLogic();
        logic.deleteTaskSamplePlots(task);
    }

    /**
     * Get task
     * 
     * @param long id
     * @return MobileTask
     */
    public MobileTask get(long id) {
        try {
            // Any DAO exception is logged and turned into a null return, the same value a caller
            // sees for a task that is not found, if the DAO returns null for that.
            return dao.get(id);
        }
        catch (Exception e) {
            Log.d(TAG, "get");
            Log.e(TAG, "" + e.getMessage());
        }
        return null;
    }

    /**
     * List tasks
     * 
     * @param MobileTask
     *            task
     * @param Map
     *            filterRules
     * @return List
     */
    public List<MobileTask> list(MobileTask task, Map filterRules) {
        MobileTaskDataLogic dataLogic = new MobileTaskDataLogic();
        try {
            // The DAO result is cast to ArrayList; any other List type would throw
            // ClassCastException, and the catch would turn it into an empty list.
            ArrayList<MobileTask> tasks = (ArrayList<MobileTask>) dao.list(task, filterRules);

            // One search object is reused, its task id overwritten for each task, so every task
            // gets only its own data rows. Three tasks cost three extra data queries.
            MobileTaskData dataSearch = new MobileTaskData();
            for (MobileTask t : tasks) {
                dataSearch.setMobileTaskId(t.getMobileTaskId().intValue());
                List<MobileTaskData> data = dataLogic.list(dataSearch, null);
                t.setData(data);
            }

            return tasks;
        }
        catch (Exception e) {
            Log.d(TAG, "list");
            Log.e(TAG, "" + e.getMessage());
            return new ArrayList<MobileTask>();
        }
    }

    /**
     * Download a list of tasks
     * 
     * @return List
     */
    public List<MobileTask> downloadList() {
        try {

            SOAPRequestFactory factory = new SOAPRequestFactory(context);
            // Sends a TASK_LIST request and parses the envelope into tasks. On any exception this
            // returns null, not an empty list, so callers must check for null.
            SoapSerializationEnvelope serialized = factory.sendRequest(factory.buildTaskListRequest(SOAPRequestFactory.TASK_LIST));
            SOAPResponseParser responseParser = new SOAPResponseParser();
            return responseParser.taskListParser(serialized);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "downloadList");
            Log.e(TAG, "" + e);
            return null;
        }
    }

    /**
     * Download task details
     * 
     * @param task
     * @return task
     */
    public MobileTask download(MobileTask task) {
        try {

            SOAPRequestFactory factory = new SOAPRequestFactory(context);
            SoapSerializationEnvelope serialized = factory.sendRequest(factory.buildDownloadTaskRequest(SOAPRequestFactory.DOWNLOAD_TASK, task));
            // A null envelope skips parsing and falls through to the same null return as an
            // exception.
            if (serialized != null) {
                SOAPResponseParser responseParser = new SOAPResponseParser();
                return responseParser.taskParser(serialized);
            }

        } catch (Exception e) {
            Log.d(TAG, "download");
            Log.e(TAG, "" + e);
        }
        return null;
    }

    /**
     * Upload task
     * 
     * @param task
     * @return
     */
    public LogicResponse upload(MobileTask task) {
        try {
            List<MobileTaskData> allData;
            MobileTaskData search = new MobileTaskData();
            MobileTaskDataLogic dataLogic = new MobileTaskDataLogic();
            search.setMobileTaskId(task.getMobileTaskId().intValue());
            // Loads every data row stored for the task. Only rows whose getLogWorkFields() is
            // non-null are sent, one request per row.
            allData = dataLogic.list(search, null);

            String timestamp = null;
            String lastUpload = "";

            for (MobileTaskData data : allData) {

                SOAPResponseParser responseParser;
                // A new factory is made for each row. lastUpload is read from whichever factory
                // sent the most recent request that returned an envelope.
                SOAPRequestFactory factory = new SOAPRequestFactory(context);

                if (data.getLogWorkFields() != null) {
                    SoapSerializationEnvelope serialized = factory.sendRequest(factory.buildUploadTaskRequest(task, data));

                    if (serialized != null) {
                        lastUpload = factory.getLastUpload();
                        responseParser = new SOAPResponseParser();
                        // Each parsed timestamp replaces the previous one, so only the last
                        // returned envelope counts. Example: rows A, B and C, where only A and B
                        // get envelopes, leave B's timestamp and last upload on the task.
                        timestamp = responseParser.uploadTimestampParser(serialized);
                    }
                }
            }

            // Success needs at least one returned envelope and a non-null parsed timestamp. If no
            // row had work fields or no response came back, nothing is saved and a failed response
            // is returned. The result of the update call is not checked.
            if (timestamp != null) {
                task.setLastUpload(lastUpload);
                task.setTimestamp(timestamp);
                MobileTaskLogic logic = new MobileTaskLogic();
                logic.update(task);
                return new LogicResponse(true, "", MobileTask.class, null);
            } else
                return new LogicResponse(false, "", MobileTask.class, null);

        } catch (Exception e) {
            Log.d(TAG, "upload");
            Log.e(TAG, "" + e);
            e.printStackTrace();
            return new LogicResponse(false, "", MobileTask.class, null);
        }
    }

    /**
     * Clean task data before updating
     * 
     * @param task
     *            Task with new data
     * @return Logic response
     */
    public LogicResponse cleanTaskDataBeforeUpdate(MobileTask task) {
        try {
            Log.d("CLEAN TASK DATA", "BEFORE UPDATE");

            // Only maps and properties are cleared; data rows, sample plots, work fields and work
            // sorts stay. Since the helpers only log per-item failures, this reports success
            // unless an exception escapes, such as one from a null task id.
            deleteTaskMaps(task);
            deleteTaskProperties(task);

            return new LogicResponse(true, "", MobileTask.class);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "cleanTaskDataBeforeUpdate");
            Log.e(TAG, "" + e.getMessage());
            return new LogicResponse(false, e.getMessage(), MobileTask.class);
        }
    }

    /**
     * Marks the task as started and stores it with a timestamp, returning the response of update.
     */
    public LogicResponse start(MobileTask task, String latitude, String longitude, Map optionalParameters) {
        try {
            SOAPResponseParser responseParser;
            SOAPRequestFactory factory;
            String timestamp = null;

            // With no network connection no request is made, and the local timestamp branch below
            // is used.
            if (ConnectionUtils.haveNetworkConnection(context)) {
                factory = new SOAPRequestFactory(context);

                SoapSerializationEnvelope serialized = factory.sendRequest(factory.buildStartTaskRequest(SOAPRequestFactory.START_TASK, task, latitude, longitude, optionalParameters));
                if (serialized != null) {
                    responseParser = new SOAPResponseParser();
                    timestamp = responseParser.startedTimestampParser(serialized);
                }
            }

            MobileTaskLogic logic = new MobileTaskLogic();
            // The server's started timestamp is preferred. A null envelope, a null parse result or
            // no network falls back to a locally generated timestamp from DateFormat.
            if (timestamp != null) {
                task.setTimestamp(timestamp);
            } else {
                DateFormat df = new DateFormat();
                task.setTimestamp(df.getTimestamp());
            }

            // The started flag is set whether or not the server was reached, so a task can be
            // started offline.
            task.setStarted(true);
            return logic.update(task);

        } catch (Exception e) {
            Log.d(TAG, "start");
            Log.e(TAG, "" + e);
            return new LogicResponse(false, "", MobileTask.class, null);
        }
    }
}
