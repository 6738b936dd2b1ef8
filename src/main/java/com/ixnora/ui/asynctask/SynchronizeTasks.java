/*
 * Runs a server synchronization in two steps on a background thread, first fetching the task list
 * and then uploading completed tasks, and shows each step's title on a TopProgressView.
 * onPreExecute builds the titles from string resources. doInBackground publishes a title before
 * each MobileServerSync call, onProgressUpdate shows it, and onPostExecute calls
 * doAfterSynchronize.
 */
package com.ixnora.ui.asynctask;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.ixnora.sync.MobileServerSync;
import com.ixnora.ui.R;
import com.ixnora.ui.interfaces.MobileTaskAsyncActions;
import com.ixnora.ui.view.TopProgressView;

public class SynchronizeTasks extends AsyncTask<Void, String, Void> {

    private Fragment mActiveFragment;
    private TopProgressView mProgressView;
    private MobileTaskAsyncActions mCallback;
    private String loadingTaskListText;
    private String uploadingText;

    public SynchronizeTasks(Fragment activeFragment, TopProgressView progressView,
                            MobileTaskAsyncActions callback) {
        this.mActiveFragment = activeFragment;
        this.mProgressView = progressView;
        this.mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        // If the fragment is detached at this point, both titles stay null and null is later
        // published as the title.
        if (mActiveFragment.isAdded()) {
            loadingTaskListText = mActiveFragment.getString(R.string.loadingTaskList) + "...";
            uploadingText = mActiveFragment.getString(R.string.uploading) + "...";
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        MobileServerSync mobileServerSync = new MobileServerSync(mActiveFragment.getActivity());

        // The two sync calls run in this order on the same MobileServerSync, each preceded by its
        // own title.
        publishProgress(loadingTaskListText);
        mobileServerSync.syncTaskList();
        publishProgress(uploadingText);
        mobileServerSync.uploadCompletedTasks();
        return null;
    }

    @Override
    protected void onProgressUpdate(String... text) {
        if (mActiveFragment.isAdded())
            mProgressView.setTitle(text[0]);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Unlike OpenDataCollectionList, the callback is skipped when the fragment is no longer
        // attached.
        if (mActiveFragment.isAdded()) {
            mCallback.doAfterSynchronize();
        }
    }
}
