/*
 * Shows archived tasks in a list and opens a detail dialog for the one tapped. onCreate starts a
 * DownloadTaskList task before any view exists. Its onPostExecute fills the shared adapter on the
 * UI thread, sets mIsListDownloaded and hides the progress layout. onCreateView attaches that same
 * adapter to the ListView and wires row taps to showTaskHistoryDialog.
 */
package com.ixnora.ui.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnora.common.AndroidUtils;
import com.ixnora.logic.ArchivedMobileTaskLogic;
import com.ixnora.model.ArchivedMobileTask;
import com.ixnora.ui.R;
import com.ixnora.ui.adapter.ArchivedMobileTaskAdapter;
import com.ixnora.ui.dialog.TaskHistoryDialogFragment;

import java.util.List;

public class HistoryFragment extends BaseFragment {
    private ArchivedMobileTaskAdapter mAdapter;
    private RelativeLayout mProgressLayout;
    /**
     * Set once the download has delivered its list; as a fragment field it outlives any one view,
     * which is what lets a rebuilt view skip the progress layout.
     */
    private boolean mIsListDownloaded = false;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The selected language is applied before super.onCreate and before this fragment reads
        // any string.
        AndroidUtils.setSelectedLanguage(getActivity());
        super.onCreate(savedInstanceState);
        mAdapter = new ArchivedMobileTaskAdapter(this);
        setHasOptionsMenu(true);
        // Starting the download here rather than in onCreateView runs it once per fragment
        // instance, not once per view.
        new DownloadTaskList().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.archived_tasks_fragment, container, false);
        setTitle(R.string.history);
        initToolbar(rootView, false);
        ListView list = (ListView) rootView.findViewById(R.id.archived_task_list);
        mProgressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        // A view rebuilt after the download ended has nothing left to wait for.
        if (mIsListDownloaded)
            mProgressLayout.setVisibility(View.GONE);
        TextView title = (TextView) rootView.findViewById(R.id.progress_title);
        title.setText(getText(R.string.updating) + "...");
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The row position indexes straight into the adapter, so the tapped row's
                // ArchivedMobileTask is what the dialog receives.
                ArchivedMobileTask archivedMobileTask = mAdapter.getItem(position);
                showTaskHistoryDialog(archivedMobileTask);
            }

        });
        return rootView;
    }


    private void showTaskHistoryDialog(ArchivedMobileTask archivedMobileTask) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        TaskHistoryDialogFragment historyDialogFragment = new TaskHistoryDialogFragment();
        Bundle args = new Bundle();
        // The dialog receives the whole archived task as a Serializable and, separately, its id
        // under task_id.
        args.putSerializable("archivedTask", archivedMobileTask);
        args.putLong("task_id", archivedMobileTask.getArchivedMobileTaskId().intValue());
        historyDialogFragment.setArguments(args);
        historyDialogFragment.show(fm, "Task_history_dialog");
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Downloads the archive list off the UI thread; the String parameters are never read.
     */
    public class DownloadTaskList extends AsyncTask<String, Void, List<ArchivedMobileTask>> {
        ArchivedMobileTaskLogic archivedMobileTaskLogic = new ArchivedMobileTaskLogic();

        @Override
        protected List<ArchivedMobileTask> doInBackground(String... strings) {
            return archivedMobileTaskLogic.downloadList();
        }

        @Override
        protected void onPostExecute(List<ArchivedMobileTask> archivedMobileTasks) {
            // Runs on the UI thread, so the adapter's list can be swapped and the view notified
            // without extra locking.
            mAdapter.setList(archivedMobileTasks);
            mAdapter.notifyDataSetChanged();
            mIsListDownloaded = true;
            mProgressLayout.setVisibility(View.GONE);
        }
    }

}
