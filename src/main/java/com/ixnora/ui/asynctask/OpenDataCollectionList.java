/*
 * Loads tasks of type "common" in the background, drops some of them depending on the user's
 * language, and puts the result into an adapter on the UI thread. doInBackground builds a filter
 * MobileTask and lists matching tasks through MobileTaskLogic. checkPakistanDataCollections then
 * removes tasks from that list in place, and onPostExecute replaces the adapter contents before
 * calling doAfterListOpening.
 */
package com.ixnora.ui.asynctask;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.ixnora.logic.MobileTaskLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.ui.interfaces.AdapterActions;
import com.ixnora.ui.interfaces.MobileTaskAsyncActions;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

import java.util.ArrayList;
import java.util.List;

public class OpenDataCollectionList extends AsyncTask<Void, List<MobileTask> ,List<MobileTask>> {

    private AdapterActions<MobileTask> mAdapter;
    private MobileTaskAsyncActions mCallback;
    private Fragment mActiveFragment;

    public OpenDataCollectionList(AdapterActions<MobileTask> adapter, Fragment fragment,
                                  MobileTaskAsyncActions taskAsyncActions) {
        this.mAdapter = adapter;
        this.mActiveFragment = fragment;
        this.mCallback = taskAsyncActions;
    }

    @Override
    protected List<MobileTask> doInBackground(Void ... voids) {
        return getDataCollectionList();
    }

    private List<MobileTask> getDataCollectionList() {

        MobileTaskLogic mobileTaskLogic = new MobileTaskLogic();
        MobileTask filter = new MobileTask();

        filter.setType("common");

        List<MobileTask> dataCollectionList = mobileTaskLogic.list(filter, null);
        checkPakistanDataCollections(dataCollectionList);

        return dataCollectionList;
    }

    private void checkPakistanDataCollections(List<MobileTask> dataCollectionList) {
        UserLogic userLogic = new UserLogic();
        User user = userLogic.get();

        // Iterating a copy lets the original list be changed inside the loop without a
        // ConcurrentModificationException. Example: ids [1, 3, 5] with language "fi" become [1,
        // 5], while with "en" the list is unchanged.
        List<MobileTask> backupList = new ArrayList<>(dataCollectionList);

        for (MobileTask task : backupList) {
            if (task.getMobileTaskId() == 3 || task.getMobileTaskId() == 4) {
                if (!user.getLanguage().equals("en"))
                    dataCollectionList.remove(task);
            }
        }
    }


    @Override
    protected void onPostExecute(List<MobileTask> tasks) {
        // The adapter is updated only while the fragment is attached, but doAfterListOpening runs
        // either way.
        if (mActiveFragment.isAdded()) {
            mAdapter.clear();
            mAdapter.addAll(tasks);
            mAdapter.notifyDataChanged();
        }
        mCallback.doAfterListOpening();
    }
}
