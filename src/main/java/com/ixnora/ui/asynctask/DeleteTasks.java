/*
 * Deletes the tasks selected in an adapter on a background thread while a non-cancelable progress
 * dialog is shown. onPreExecute shows the dialog. doInBackground deletes each selected task
 * through MobileTaskLogic and publishes each successful one. onProgressUpdate removes that task
 * from the adapter on the UI thread, and onPostExecute refreshes the adapter, dismisses the dialog
 * and calls doAfterDelete.
 */
package com.ixnora.ui.asynctask;

import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.ixnora.logic.MobileTaskLogic;
import com.ixnora.model.MobileTask;
import com.ixnora.ui.dialog.ProgressDialogFragment;
import com.ixnora.ui.interfaces.AdapterActions;
import com.ixnora.ui.interfaces.MobileTaskAsyncActions;

import java.util.List;

public class DeleteTasks extends AsyncTask<Void, MobileTask, Boolean> {
    private static final String TAG = DeleteTasks.class.getSimpleName();

    private FragmentManager mFragmentManager;
    private ProgressDialogFragment dialog;
    private AdapterActions<MobileTask> mAdapter;
    private MobileTaskAsyncActions mCallback;
    private String mMessage;

    private MobileTaskLogic mobileTaskLogic;

    public DeleteTasks(AdapterActions<MobileTask> adapter, String message, FragmentManager fragmentManager,
                       MobileTaskAsyncActions callback) {
        this.mAdapter = adapter;
        this.mMessage = message;
        this.mFragmentManager = fragmentManager;
        this.mCallback = callback;
        mobileTaskLogic = new MobileTaskLogic();
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialogFragment.newInstance(null, mMessage);
        dialog.setCancelable(false);
        dialog.show(mFragmentManager, "removingDialog");
    }

    @Override
    protected Boolean doInBackground(Void ... voids) {
        List<MobileTask> selectedTasks = mAdapter.getSelectedItemList();
        try {
            for (MobileTask deletableTask : selectedTasks) {
                // A failed delete is only logged and the loop moves on. An exception ends the loop
                // early, so tasks after it are neither deleted nor removed from the adapter.
                if (mobileTaskLogic.delete(deletableTask).isSucceeded()) {
                    publishProgress(deletableTask);
                } else {
                    Log.d(TAG, "Task is not deleted: " + deletableTask.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is true in every case, and onPostExecute does not read it.
        return true;
    }

    @Override
    protected void onProgressUpdate(final MobileTask ... values) {
        // Each call removes one deleted task. The adapter is notified only once, in onPostExecute,
        // after all removals.
        mAdapter.removeItem(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mAdapter.notifyDataChanged();
        if (dialog.getShowsDialog())
            dialog.dismiss();
        mCallback.doAfterDelete();
    }
}
