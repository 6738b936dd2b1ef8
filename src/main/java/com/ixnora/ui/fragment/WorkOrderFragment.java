/*
 * Shows the work-order task list, merges server work sorts into local storage, and starts tasks
 * with a recorded location. Init starts a background download of organization work sorts, attaches
 * a WorkOrderAdapter and calls synchronizeTaskList. When the download finishes, on the UI thread,
 * each work sort whose code is not stored locally is inserted. Each of its work fields is inserted
 * unless a stored field has the same work sort code and code. Starting a task first inserts an
 * unfinished MobileTaskData row with a start timestamp. It then looks for a location, trying GPS
 * if enabled and otherwise the network provider on the UI thread, before calling
 * MobileTaskLogic.start.
 */
package com.ixnora.ui.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixnora.common.DateFormat;
import com.ixnora.location.GpsConnection;
import com.ixnora.logic.MobileTaskDataLogic;
import com.ixnora.logic.MobileTaskLogic;
import com.ixnora.logic.MobileTaskWorkFieldLogic;
import com.ixnora.logic.MobileTaskWorkSortLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskData;
import com.ixnora.model.MobileTaskWorkField;
import com.ixnora.model.MobileTaskWorkSort;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.HistoryActivity;
import com.ixnora.ui.activity.TaskActivity;
import com.ixnora.ui.adapter.WorkOrderAdapter;
import com.ixnora.ui.asynctask.OpenWorkOrderList;
import com.ixnora.ui.interfaces.MobileWorkSortActions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Fragment which displays tasks to user in listview
 */

public class WorkOrderFragment extends BaseTaskFragment implements MobileWorkSortActions {
    private static final String TAG = "WorkOrderFragment";
    private static final int WORK_SORT_ACTIVITY = 71;

    /**
     * Shared by getLocalWorkSorts, getLocalWorkFields and the inserts during the work sort merge;
     * the merge runs in onPostExecute, so these calls happen on the UI thread.
     */
    private final MobileTaskWorkSortLogic mWorkSortLogic = new MobileTaskWorkSortLogic();
    private final MobileTaskWorkFieldLogic mWorkFieldLogic = new MobileTaskWorkFieldLogic();
    /**
     * Assigned on the background thread by GetOrganizationWorkSortList; it holds the last
     * downloaded list, or whatever the download returned, including null.
     */
    private List<MobileTaskWorkSort> organizationWorkSortList;
    @Override
    void initFragment() {
        Log.i("WORK ORDER FRAGMENT", "INIT...");
        setTitle(getString(R.string.workOrders));

        downloadOrganizationWorkSorts();

        WorkOrderAdapter adapter = new WorkOrderAdapter(this);
        setListAdapter(adapter);
        setAdapter(adapter);

        synchronizeTaskList();
    }

    /**
     * Starts an actual task list adapter loading in asynchronous mode
     */
    @Override
    public void openTaskList(){
        new OpenWorkOrderList(getAdapter(), this, this).execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.work_order_menu, menu);
        // The fragment's own menu is inflated before the base class adds its items.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh re-synchronizes the list, history opens HistoryActivity, and any other item goes
        // to the base class.
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                synchronizeTaskList();
                return true;

            case R.id.menu_history:
                startActivity(new Intent(getActivity(), HistoryActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    void onListItemClick(MobileTask task) {
        // connect to task only if task have been downloaded
        if (!task.isTaskDownloaded()) {
            // For a task not yet downloaded, a tap re-synchronizes instead of opening the menu.
            synchronizeTaskList();
        } else {
            showQuickMenuDialog(task);
        }
    }

    @Override
    public void addTaskData(MobileTask task){
        // The extras keys "id", "taskId", "name" and "type" match the keys WorkSortFragment reads
        // from its host activity's intent.
        Intent workSortActivity = new Intent(getActivity(), TaskActivity.class);
        workSortActivity.putExtra("id", task.getId());
        workSortActivity.putExtra("taskId", task.getMobileTaskId());
        workSortActivity.putExtra("name", task.getName());
        workSortActivity.putExtra("type", task.getType());
        // Requires a main work sort; a task whose getMainWorkSort() is null throws here.
        workSortActivity.putExtra("workSortId", task.getMainWorkSort().getId());

        startActivity(workSortActivity);
    }

    /**
     * Shows a list of options in popup dialog
     */
    private void showQuickMenuDialog(MobileTask task){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        TaskQuickMenuFragment taskQuickMenuFragment = TaskQuickMenuFragment.newInstance(task);
        Bundle bundle = new Bundle();
        bundle.putBoolean("started_from_editor", false);
        taskQuickMenuFragment.setArguments(bundle);
        // Shows the quick menu as a dialog without a title bar.
        taskQuickMenuFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        taskQuickMenuFragment.show(fm, "quick_menu");
    }

    /**
     * Records and starts one task off the UI thread; only params[0] is used, so execute must get
     * at least one task.
     */
    private class StartMobileTask extends AsyncTask<MobileTask, Void, Void> {

        /**
         * Created when the task object is built on the UI thread. location is shared between
         * doInBackground and onProgressUpdate, which counts down networkLocationTaken once it is set.
         */
        GpsConnection connection = new GpsConnection(getActivity());
        Location location = null;
        final CountDownLatch networkLocationTaken = new CountDownLatch(1);

        @Override
        protected Void doInBackground(MobileTask... params) {
            MobileTaskLogic taskLogic = new MobileTaskLogic();

            // insert new task data to TaskData table
            MobileTaskData taskData = new MobileTaskData();
            // The row is inserted unfinished before any location lookup, which is the kind of row
            // WorkSortFragment.restorePreviousData looks for.
            taskData.setMobileTaskId(params[0].getMobileTaskId().intValue());
            taskData.setStartTimestamp(new DateFormat().getTimestamp());
            taskData.setFinished(false);
            new MobileTaskDataLogic().insert(taskData);

            // get current location and start a task
            if(connection.isGpsEnabled()){
                // The GPS lookup is tried only when GPS is enabled; otherwise location stays null
                // and the network fallback below is used.
                location = connection.getLocationByTime(5);
            }

            if(location == null){
                // onProgressUpdate runs on the UI thread and sets location from the network
                // provider. The wait lasts until it has run, before location is read again.
                publishProgress();
                try {
                    // Blocks this background thread until onProgressUpdate counts down; on
                    // interruption it carries on, and location may still be null.
                    networkLocationTaken.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Map<String, String> dynamicFields = new HashMap<>();
            // The status value joins two string resources with a colon.
            dynamicFields.put("status", getString(R.string.status)
                            .concat(":").concat(getString(R.string.started)));

            if(location != null){
                // String.format uses the default locale, so some locales give a decimal comma; for
                // example, a latitude of 54.1234567 may become "54,123457", and it is rewritten to
                // "54.123457".
                String latitude = String.format("%.6f", location.getLatitude());
                String longitude = String.format("%.6f", location.getLongitude());

                // Only latitude is checked, but both strings come from the same locale, so
                // longitude gets the same separator.
                if(latitude.contains(",")){
                    latitude = latitude.replaceAll(",", ".");
                    longitude = longitude.replaceAll(",", ".");
                }

                taskLogic.start(params[0], latitude, longitude, dynamicFields);
            } else {
                // Without any location, the task is still started, with null coordinates.
                taskLogic.start(params[0], null, null, dynamicFields);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread; location must be set before countDown so the waiting thread
            // reads the network value.
            location = connection.getNetworkLocation();
            connection.stopGpsUpdate();
            networkLocationTaken.countDown();
            super.onProgressUpdate(values);
        }
    }

    @Override
    public void startTask(MobileTask task){
        // Each call builds a new StartMobileTask, with its own GpsConnection and latch.
        new StartMobileTask().execute(task);
    }

    @Override
    public List<MobileTaskWorkSort> getLocalWorkSorts(){
        // A null condition lists every stored work sort.
        return mWorkSortLogic.list(null, null);
    }

    @Override
    public List<MobileTaskWorkField> getLocalWorkFields(){
        return mWorkFieldLogic.list(null, null);
    }

    /**
     * Downloads on a background thread and merges the result into the database in onPostExecute.
     */
    private class GetOrganizationWorkSortList extends AsyncTask<Void, Void, List<MobileTaskWorkSort>>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<MobileTaskWorkSort> doInBackground(Void... params) {

            MobileTaskWorkSortLogic mobileTaskWorkSortLogic = new MobileTaskWorkSortLogic();
            // Runs off the UI thread; the field is written here and the same list is returned.
            organizationWorkSortList = mobileTaskWorkSortLogic.downloadOrganizationWorkSortList();

            return organizationWorkSortList;
        }

        @Override
        protected void onPostExecute(List<MobileTaskWorkSort> mobileTaskWorkSortList) {
            super.onPostExecute(mobileTaskWorkSortList);

            // A null or empty download leaves the database unchanged.
            if(mobileTaskWorkSortList != null && mobileTaskWorkSortList.size() > 0){
                // The local list is read once before the loop, so sorts inserted in this loop are
                // not in it; two server sorts with the same code are both inserted.
                List<MobileTaskWorkSort> localWorkSorts = getLocalWorkSorts();

                for(MobileTaskWorkSort workSort : mobileTaskWorkSortList) {
                    boolean hasMatch = compareLocalWorkSortsToServer(workSort, localWorkSorts);

                    if (!hasMatch) {
                        saveWorkSortToDb(workSort);
                    }

                    // Fields are saved even when the work sort itself already existed locally.
                    if(workSort.getWorkFields() != null) {
                        saveWorkFieldsToDb(workSort);
                    }
                }
            }
        }
    }

    /**
     * Compares local work sorts with server work sorts
     * @param workSort work sort object
     * @param localWorkSorts list of local work sorts
     * @return true - if code matches, otherwise false
     */
    private boolean compareLocalWorkSortsToServer(MobileTaskWorkSort workSort, List<MobileTaskWorkSort> localWorkSorts){
        // Returns true on the first local sort with an equal code and false for an empty local
        // list; the server sort's code must be non-null.
        for(MobileTaskWorkSort localWorkSort : localWorkSorts){
            if(workSort.getCode().equals(localWorkSort.getCode())){
                return true;
            }
        }
        return false;
    }

    private boolean compareLocalWorkSortsToServer(List<MobileTaskWorkSort> localWorkSortList,
                                                  List<MobileTaskWorkSort> serverWorkSortList){
        for(MobileTaskWorkSort serverWorkSortObj : serverWorkSortList){
            for(MobileTaskWorkSort localWorkSortObj : localWorkSortList){
                if(serverWorkSortObj.getCode().equals(localWorkSortObj.getCode())){
                    return true;
                }
            }
        }

        return false;
    }

    private void saveWorkSortToDb(MobileTaskWorkSort workSort){
        // An insert failure is only printed, so the merge loop goes on to save fields and the next
        // sort.
        try {
            mWorkSortLogic.insert(workSort);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveWorkFieldsToDb(MobileTaskWorkSort workSort){
        try {
            // The caller has already checked that the work fields list is non-null.
            ArrayList<MobileTaskWorkField> workFields = workSort.getWorkFields();

            // The stored fields are read once per work sort, so fields inserted for earlier sorts
            // in the same merge are included.
            List<MobileTaskWorkField> localWorkFields = getLocalWorkFields();

            for(MobileTaskWorkField workField : workFields){
                boolean hasMatch = compareLocalWorkFieldToServer(workField, localWorkFields);

                if(!hasMatch){
                    Log.i("work fields", "saving work fields into db");
                    mWorkFieldLogic.insert(workField);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private boolean compareLocalWorkFieldToServer(MobileTaskWorkField workField, List<MobileTaskWorkField> localWorkFields){
        for(MobileTaskWorkField localWorkField : localWorkFields){
            // A field matches only when both work sort codes are non-null and equal and the field
            // codes are equal; a server field with a null work sort code never matches and is
            // always inserted.
            if(workField.getWorkSortCode() != null && localWorkField.getWorkSortCode() != null &&
                    workField.getWorkSortCode().equals(localWorkField.getWorkSortCode())){
                if(workField.getCode().equals(localWorkField.getCode())){
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void downloadOrganizationWorkSorts(){

        Log.i(TAG, "downloading organization work sorts...");

        // Returns at once; the merge happens later on the UI thread.
        new GetOrganizationWorkSortList().execute();


    }

}
