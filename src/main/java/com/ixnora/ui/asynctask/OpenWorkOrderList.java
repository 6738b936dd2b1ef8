/*
 * Loads tasks of type "work_order" in the background, attaches to each one its main work sort,
 * sorts the list by MobileTask's natural order and hands it to an adapter on the UI thread.
 * getWorkOrderList joins two lists read through MobileTaskLogic and MobileTaskWorkSortLogic.
 * doInBackground sorts the joined result, and onPostExecute replaces the adapter contents.
 */
package com.ixnora.ui.asynctask;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.ixnora.logic.MobileTaskLogic;
import com.ixnora.logic.MobileTaskWorkSortLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.model.MobileTaskWorkSort;
import com.ixnora.ui.interfaces.AdapterActions;
import com.ixnora.ui.interfaces.MobileTaskAsyncActions;

import java.util.Collections;
import java.util.List;

public class OpenWorkOrderList extends AsyncTask<Void, List<MobileTask> ,List<MobileTask>> {

    private AdapterActions<MobileTask> mAdapter;
    private MobileTaskAsyncActions mCallback;
    private Fragment mActiveFragment;

    public OpenWorkOrderList(AdapterActions<MobileTask> adapter, Fragment fragment,
                             MobileTaskAsyncActions taskAsyncActions) {
        this.mAdapter = adapter;
        this.mActiveFragment = fragment;
        this.mCallback = taskAsyncActions;
    }

    @Override
    protected List<MobileTask> doInBackground(Void ... voids) {
        List<MobileTask> workOrderList = getWorkOrderList();
        Collections.sort(workOrderList);
        return workOrderList;
    }

    private List<MobileTask> getWorkOrderList() {
        MobileTaskLogic mobileTaskLogic = new MobileTaskLogic();
        MobileTask filter = new MobileTask();

        filter.setType("work_order");

        List<MobileTask> workOrderList = mobileTaskLogic.list(filter, null);

        MobileTaskWorkSortLogic workSortLogic = new MobileTaskWorkSortLogic();
        List<MobileTaskWorkSort> workSortList = workSortLogic.list(null, null);

        // Every task is compared with every work sort, and when several main work sorts share a
        // task id, the last one in the list is kept. Example: task 7 with work sorts {7, main
        // false} and {7, main true} gets the second.
        for (MobileTask task : workOrderList) {
            for (MobileTaskWorkSort workSort : workSortList) {
                // Both values are checked for null first, because calling equals on a null id or
                // unboxing a null flag would throw.
                if (workSort.getMobileTaskId() != null && workSort.isMainWorkSort() != null)
                    if (workSort.getMobileTaskId().equals(task.getMobileTaskId()) && workSort.isMainWorkSort()) {
                        task.setMainWorkSort(workSort);
                }
            }
        }

        return workOrderList;
    }


    @Override
    protected void onPostExecute(List<MobileTask> tasks) {
        // The list is applied and the callback runs only while the fragment is still attached.
        if (mActiveFragment.isAdded()) {
            mAdapter.clear();
            mAdapter.addAll(tasks);
            mAdapter.notifyDataChanged();
            mCallback.doAfterListOpening();
        }
    }
}
