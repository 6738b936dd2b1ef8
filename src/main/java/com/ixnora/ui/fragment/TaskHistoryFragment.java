/*
 * Shows the work log history of one archived task. The view reads the task name and the "id" extra
 * from the launching activity's intent, sets the title, binds the adapter to the list and starts a
 * background download of the archived task. When the download finishes, its work log items replace
 * the adapter's list, each sample plot's tree data is appended after them, and the list is
 * refreshed.
 */
package com.ixnora.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixnora.logic.ArchivedMobileTaskLogic;
import com.ixnora.model.ArchivedMobileTask;
import com.ixnora.model.MobileTaskSamplePlot;
import com.ixnora.ui.R;
import com.ixnora.ui.adapter.MobileWorkLogAdapter;

public class TaskHistoryFragment extends BaseFragment {

    private static final String TAG = TaskHistoryFragment.class.getSimpleName();

    private MobileWorkLogAdapter mAdapter;

    public static TaskHistoryFragment newInstance() {
        return new TaskHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.work_log_history_fragment, container, false);

        try {
            // Without a task name extra, or if reading it throws a NullPointerException, the
            // generic history title is used instead.
            String taskName = getActivity().getIntent().getStringExtra("taskName");
            setTitle(taskName != null ? taskName : getString(R.string.history));
        } catch (NullPointerException exception) {
            setTitle(R.string.history);
            Log.e(TAG, "Task name from extras is null");
        }

        initToolbar(view, false);

        //adapter for list of task logs items
        mAdapter = new MobileWorkLogAdapter(getActivity());

        Intent launchedIntent = this.getActivity().getIntent();
        // A missing "id" extra falls back to 0, and that value is still passed to the download.
        int id = launchedIntent.getIntExtra("id", 0);

        ListView lv = (ListView) view.findViewById(R.id.work_log_items_list);
        lv.setAdapter(mAdapter);

        new DownloadHistoryTask().execute(id);

        return view;
    }

    //downloads the archived task and shows its work log items and sample plot tree data
    private class DownloadHistoryTask extends AsyncTask<Integer, Integer, ArchivedMobileTask>{

        @Override
        protected ArchivedMobileTask doInBackground(Integer... taskId) {
            ArchivedMobileTaskLogic archivedMobileTaskLogic = new ArchivedMobileTaskLogic();
            // taskId[0] is the single id given to execute() in onCreateView.
            return archivedMobileTaskLogic.downloadWorkOrder(taskId[0], getActivity().getApplicationContext());
        }

        @Override
        protected void onPostExecute(ArchivedMobileTask archivedMobileTask) {
            // A null archived task or a null work log list is caught and only logged, so the
            // sample plots below are still tried.
            try {
                mAdapter.setList(archivedMobileTask.getWorkLogItems());
            } catch (NullPointerException exception){
                Log.d("archived task", "work logs are NULL");
            }

            // Tree data is added after setList, so it follows the work log items. A null plot list
            // ends this step with a log entry.
            try {
                for (MobileTaskSamplePlot plot : archivedMobileTask.getSamplePlotList()) {
                    mAdapter.addItem(plot.getTreeData());
                }
            } catch (NullPointerException exception){
                Log.d("archived task", "sample plots are NULL");
            }

            // Runs in every case, so the list shows whatever was added before any null was hit.
            mAdapter.notifyDataSetChanged();
        }
    }

}
