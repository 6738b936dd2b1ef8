/*
 * Keeps the local task database in step with the server and sends finished work back. syncTaskList
 * downloads the server list and matches it to local tasks by code: newer server tasks replace
 * local ones, unknown tasks are downloaded and inserted, and local tasks missing from the server
 * are deleted. For "work_order" tasks, saving also stores a status work field, the main work sort
 * and the other work sorts with their work fields, skipping rows that already exist for the same
 * mobile task id and code. mNewTaskList holds every task saved during the latest sync.
 * uploadCompletedTasks uploads tasks that have finished data, then deletes them or clears their
 * data.
 */
package com.ixnora.sync;

import android.content.Context;
import android.util.Log;

import com.ixnora.common.DateFormat;
import com.ixnora.common.LogicResponse;
import com.ixnora.common.Utils;
import com.ixnora.logic.MobileTaskDataLogic;
import com.ixnora.logic.MobileTaskLogic;
import com.ixnora.logic.MobileTaskSamplePlotLogic;
import com.ixnora.logic.MobileTaskWorkFieldLogic;
import com.ixnora.logic.MobileTaskWorkSortLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.MobileTaskWorkField;
import com.ixnora.model.MobileTaskWorkSort;
import com.ixnora.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class MobileServerSync {

    private static final String TAG = "MobileServerSync";
    private final MobileTaskWorkSortLogic mWorkSortLogic = new MobileTaskWorkSortLogic();
    private final MobileTaskWorkFieldLogic mWorkFieldLogic = new MobileTaskWorkFieldLogic();
    /**
     * Taken from MainActivity's application context rather than from the constructor argument,
     * which goes only to mTaskLogic.
     */
    private Context mContext;
    MobileTaskLogic mTaskLogic = new MobileTaskLogic();


    /**
     * Cleared at the start of each sync whose download succeeds and filled by saveTaskToDb, so it
     * lists only the tasks saved during that sync.
     */
    List<MobileTask> mNewTaskList = new ArrayList<>();

    public MobileServerSync(Context context) {
        this.mTaskLogic.setContext(context);
        this.mContext = MainActivity.getInstance().getApplicationContext();
    }

    /**
     * A null server list skips the whole sync, so a failed download never leads to local tasks
     * being deleted.
     */
    public void syncTaskList() {
        List<MobileTask> taskList = this.mTaskLogic.downloadList();
        // The local list is read before anything changes, so the removal step checks only the
        // tasks that existed before this sync.
        List<MobileTask> localTaskList = this.mTaskLogic.list(null, null);

        // download
        if (taskList != null) {
            this.mNewTaskList.clear();

            // sync local tasks with server list
            this.syncLocalWithServer(taskList, localTaskList);

            // remove local tasks which not exist on the server
            this.removeRedundantLocalTasks(taskList, localTaskList);
        }
    }

    /**
     * Matches each server task to a local one by code. For example, server codes {A, B} against
     * local {A} updates A only if its server timestamp is newer, and downloads and inserts B.
     */
    private void syncLocalWithServer(List<MobileTask> taskList, List<MobileTask> localTaskList) {
        for (MobileTask task : taskList) {
            boolean isTaskExist = false;
            for (MobileTask localTask : localTaskList) {
                if (localTask.getCode().equals(task.getCode())) {
                    isTaskExist = true;
                    // update only when the server version is newer
                    if (Utils.isTimestampAfter(task.getTimestamp(), localTask.getTimestamp())) {
                        this.updateExistingTask(task, localTask);
                    }
                    break;
                }
            }
            if (!isTaskExist) {
                this.downloadAndSaveNewTask(task);
            }
        }
    }

    /**
     * Local task data is cleaned before the download is tried, so the cleanup still happens when
     * the download fails.
     */
    private void updateExistingTask(MobileTask task, MobileTask localTask) {
        this.mTaskLogic.cleanTaskDataBeforeUpdate(localTask);

        MobileTask downloadedTask = this.downloadTaskFromServer(task);
        // A failed download leaves the row with its old timestamp, so the next sync tries again.
        if (downloadedTask == null) {
            return;
        }
        // The downloaded copy takes the local row id so that update overwrites the existing row
        // instead of adding a new one.
        downloadedTask.setId(localTask.getId());
        // Only "work_order" tasks have a main work sort, as in saveTaskToDb.
        if (downloadedTask.getType().equals("work_order")) {
            this.saveMainWorkSortToDb(downloadedTask);
        }

        this.updateTaskInDb(downloadedTask);
    }

    private MobileTask downloadTaskFromServer(MobileTask task) {
        return this.mTaskLogic.download(task);
    }

    private LogicResponse updateTaskInDb(MobileTask task) {
        return this.mTaskLogic.update(task);
    }

    private void downloadAndSaveNewTask(MobileTask task) {
        MobileTask downloadedTask = this.downloadTaskFromServer(task);
        // A failed download is left for the next sync.
        if (downloadedTask == null) {
            return;
        }
        LogicResponse taskInsertionResponse = this.saveTaskToDb(downloadedTask);

        // Only a task that was inserted successfully and is already started gets an open data row.
        if (taskInsertionResponse.isSucceeded() && downloadedTask.isStarted()) {
            this.addMobileDataForStartedTask(downloadedTask);
        }
    }

    /**
     * The task joins mNewTaskList before the insert runs, so it is listed even if the insert
     * fails. Work-order children are written before the task row.
     */
    private LogicResponse saveTaskToDb(MobileTask task) {
        this.mNewTaskList.add(task);

        if (task.getType().equals("work_order")) {
            this.saveStatusOptions(task);
            // The main work sort is saved before the work sort list so that a list entry with the
            // same code and task id matches it and is skipped.
            this.saveMainWorkSortToDb(task);
            this.saveTaskWorkSortsToDb(task);
        }

        return this.mTaskLogic.insert(task);
    }

    /**
     * Failures while listing or inserting are only printed, but an exception from getStatusOptions
     * is thrown to the caller because that call sits outside the try.
     */
    private void saveStatusOptions(MobileTask task) {
        MobileTaskWorkField statusWorkField = this.mWorkFieldLogic.getStatusOptions(task);
        statusWorkField.setMobileTaskId(task.getMobileTaskId());
        statusWorkField.setName("Status");
        try {
            List<MobileTaskWorkField> localWorkFields = this.getLocalWorkFields();

            boolean hasDuplicate = this.hasWorkFieldDuplicates(statusWorkField, localWorkFields);

            if (!hasDuplicate) {
                this.mWorkFieldLogic.insert(statusWorkField);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flags the sort as main, deletes stored copies with the same code and task id, and saves its
     * fields. The insert runs even when that cleanup throws, because it sits outside the try.
     */
    private LogicResponse saveMainWorkSortToDb(MobileTask task) {
        MobileTaskWorkSortLogic workSortLogic = new MobileTaskWorkSortLogic();
        MobileTaskWorkSort mainWorkSort = task.getMainWorkSort();
        mainWorkSort.setMainWorkSort(true);

        try {
            this.removeDuplicateWorkSorts(mainWorkSort);
            this.saveWorkFieldsToDb(mainWorkSort);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return workSortLogic.insert(mainWorkSort);
    }

    private void saveTaskWorkSortsToDb(MobileTask task) {
        MobileTaskWorkSortLogic workSortLogic = new MobileTaskWorkSortLogic();
        List<MobileTaskWorkSort> workSortList = task.getWorkSortList();

        try {
            // Local work sorts are listed again on each pass. An exception stops the loop, so the
            // remaining sorts are not saved.
            for(MobileTaskWorkSort workSort : workSortList) {
                // checks if already exist
                boolean isActiveWorkSort = this.compareLocalWorkSortsToServer(workSort, this.getLocalWorkSorts());

                if (!isActiveWorkSort) {
                    workSortLogic.insert(workSort);
                    this.saveWorkFieldsToDb(workSort);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeDuplicateWorkFields(MobileTask task) {
        List<MobileTaskWorkField> localWorkFieldList = this.getLocalWorkFields();

        List<MobileTaskWorkField> activeWorkFields = new ArrayList<>();
        for (MobileTaskWorkField workField: localWorkFieldList) {
            if (workField.getMobileTaskId() != null && workField.getMobileTaskId().equals(task.getMobileTaskId())) {
                activeWorkFields.add(workField);
            }
        }
    }

    /**
     * Deletes every stored work sort that shares both the code and the mobile task id of the new
     * main sort, with one delete call per match.
     */
    private void removeDuplicateWorkSorts(MobileTaskWorkSort mainWorkSort) {
        MobileTaskWorkSortLogic workSortLogic = new MobileTaskWorkSortLogic();
        List<MobileTaskWorkSort> localWorkSortList = this.getLocalWorkSorts();

        for(MobileTaskWorkSort workSort : localWorkSortList) {
            if (mainWorkSort.getCode().equals(workSort.getCode())) {
                if (workSort.getMobileTaskId() != null && workSort.getMobileTaskId().equals(mainWorkSort.getMobileTaskId())) {
                    Log.d("duplicate work sort", "removing duplicate...");
                    workSortLogic.delete(workSort);
                }
            }
        }
    }

    /**
     * The local fields are read once, so the checks compare only against rows present before this
     * call, not against fields inserted earlier in the loop.
     */
    private void saveWorkFieldsToDb(MobileTaskWorkSort workSort) {
        try {
            ArrayList<MobileTaskWorkField> workFieldList = workSort.getWorkFields();
            List<MobileTaskWorkField> localWorkFieldList = this.getLocalWorkFields();

            if (workFieldList != null) {
                for (MobileTaskWorkField workField : workFieldList) {
                    boolean isWorkFieldActiveLocally = this.compareLocalWorkFieldToServer(workField, localWorkFieldList);

                    if (!isWorkFieldActiveLocally) {
                        Log.i("work fields", "saving work fields into db");

                        // Together with the check above, this means a field is inserted only when
                        // no stored field has the same mobile task id and code, whatever its work
                        // sort.
                        boolean hasDuplicate = this.hasWorkFieldDuplicates(workField, localWorkFieldList);

                        if (!hasDuplicate) {
                            this.mWorkFieldLogic.insert(workField);
                        }
                    }
                }
            } else {
                Log.d("Worksort(no workfields)", workSort.getName());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null task id on either side never counts as a duplicate. The incoming field's code must
     * not be null, or equals throws.
     */
    private boolean hasWorkFieldDuplicates(MobileTaskWorkField workField, List<MobileTaskWorkField> localWorkFieldList) {
        String workFieldCode;
        workFieldCode = workField.getCode();

        for (MobileTaskWorkField workFieldLocal : localWorkFieldList) {
            if (workField.getMobileTaskId() != null && workFieldLocal.getMobileTaskId() != null) {
                if (workField.getMobileTaskId().equals(workFieldLocal.getMobileTaskId()) && workField.getCode().equals(workFieldLocal.getCode())) {
                    Log.d("work field (" + workFieldCode + ") exists", "do not insert");
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true only for a stored main work sort. For example, incoming code X for task 5
     * matches a stored main sort X for task 5, but not a stored non-main X or a main X for task 6.
     */
    private boolean compareLocalWorkSortsToServer(MobileTaskWorkSort workSort, List<MobileTaskWorkSort> localWorkSortList) {
        for(MobileTaskWorkSort workSortLocal : localWorkSortList) {
            if (workSort.getCode().equals(workSortLocal.getCode())) {
                if (workSortLocal.isMainWorkSort() != null && workSortLocal.isMainWorkSort()) {
                    if (workSortLocal.getMobileTaskId() != null && workSortLocal.getMobileTaskId().equals(workSort.getMobileTaskId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Requires the work sort code and the task id to be non-null on both sides. Rows with any of
     * these null are never treated as matches.
     */
    private boolean compareLocalWorkFieldToServer(MobileTaskWorkField workField, List<MobileTaskWorkField> localWorkFieldList) {
        for (MobileTaskWorkField workFieldLocal : localWorkFieldList) {
            if (workField.getWorkSortCode() != null && workFieldLocal.getWorkSortCode() != null && workField.getMobileTaskId() != null && workFieldLocal.getMobileTaskId() != null) {
                Log.d("local active workfield", workFieldLocal.getWorkSortCode() + " : " + workFieldLocal.getMobileTaskId());
                if (workField.getWorkSortCode().equals(workFieldLocal.getWorkSortCode()) && workField.getCode().equals(workFieldLocal.getCode())) {
                    if (workField.getMobileTaskId().equals(workFieldLocal.getMobileTaskId())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private List<MobileTaskWorkSort> getLocalWorkSorts() {
        return this.mWorkSortLogic.list(null, null);
    }

    private List<MobileTaskWorkField> getLocalWorkFields() {
        return this.mWorkFieldLogic.list(null, null);
    }

    private LogicResponse addMobileDataForStartedTask(MobileTask task) {
        MobileTaskData taskData = new MobileTaskData();
        // The id is narrowed with intValue(), so a null task id throws here.
        taskData.setMobileTaskId(task.getMobileTaskId().intValue());
        taskData.setStartTimestamp(new DateFormat().getTimestamp());
        taskData.setFinished(false);

        MobileTaskDataLogic taskDatalogic = new MobileTaskDataLogic();
        return taskDatalogic.insert(taskData);
    }

    /**
     * Deletes each local task whose code appears nowhere in the server list; the check is a linear
     * scan for each local task.
     */
    private void removeRedundantLocalTasks(List<MobileTask> serverList, List<MobileTask> localTaskList) {
        for (MobileTask localTask : localTaskList) {
            if (!this.isTaskExistInList(localTask, serverList)) {
                this.mTaskLogic.delete(localTask);
            }
        }
    }

    private boolean isTaskExistInList(MobileTask task, List<MobileTask> serverList) {
        for (MobileTask serverTask : serverList) {
            if (task.getCode().equals(serverTask.getCode())) {
                return true;
            }
        }
        return false;
    }

    public void uploadCompletedTasks() {
        List<MobileTask> taskList = this.mTaskLogic.list(null, null);
        this.checkAndUploadTasks(taskList);
    }

    /**
     * A failed upload leaves the task and its data in place for the next call. A successful one
     * deletes or clears the task depending on isTaskCompleted.
     */
    private void checkAndUploadTasks(List<MobileTask> taskList) {
        for (MobileTask task : taskList) {
            if (this.hasUploadingData(task)) {
                Log.d("task has uploading data", task.getName());

                LogicResponse taskUploading = this.mTaskLogic.upload(task);

                if (taskUploading.isSucceeded()) {
                    if (this.isTaskCompleted(task)) {
                        this.deleteWorkOrderFromDb(task);
                    } else {
                        this.cleanTaskData(task);
                    }
                }
            }
        }
    }

    /**
     * Only "work_order" tasks are removed entirely. Any other type keeps its task row and loses
     * only its data.
     */
    private void deleteWorkOrderFromDb(MobileTask task) {
        if (task.getType().equals("work_order")) {
            this.mTaskLogic.delete(task);
        } else {
            this.cleanTaskData(task);
        }
    }

    /**
     * Deletes each data row together with its sample plots. On the upload path getData() is
     * non-null, because hasUploadingData has already required it.
     */
    private void cleanTaskData(MobileTask task) {
        MobileTaskDataLogic mobileTaskDataLogic = new MobileTaskDataLogic();
        MobileTaskSamplePlotLogic samplePlotLogic = new MobileTaskSamplePlotLogic();
        for (MobileTaskData data : task.getData()) {
            mobileTaskDataLogic.delete(data);
            samplePlotLogic.deleteTaskDataSamplePlots(data);
        }
    }

    /**
     * True as soon as any data entry has a non-empty end timestamp. Null or empty data gives
     * false.
     */
    private boolean hasUploadingData(MobileTask task) {
        if (task.getData() != null && !task.getData().isEmpty()) {
            for (MobileTaskData data : task.getData()) {
                // data with an end timestamp is ready for upload
                if (data.getEndTimestamp() != null && !data.getEndTimestamp().equals("")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks only at the last data entry, which exists because hasUploadingData ran first. The
     * token needs commas on both sides, so ",130," does not match, and neither does a value that
     * begins with "30," and has no leading comma.
     */
    private boolean isTaskCompleted(MobileTask task) {
        boolean finished = false;

        MobileTaskData taskData = task.getData().get(task.getData().size()-1);
        if (taskData.getLogWorkFields() != null) {
            finished = taskData.getLogWorkFields().contains(",30,");
        }

        return finished;
    }

    /**
     * Returns the field itself, not a copy, so the next successful sync clears and refills what
     * the caller holds.
     */
    public List<MobileTask> getNewTaskList() {
        return this.mNewTaskList;
    }

}
