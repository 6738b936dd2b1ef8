/*
 * Shared task-list screen. It inflates the list and a top progress bar, lets the subclass prepare
 * the adapters in initFragment, then opens the list. The first time the list finishes opening, a
 * synchronisation starts; afterwards the list is reopened and the progress bar hidden. A long
 * press starts an action mode in which taps toggle selection and the delete action removes the
 * selected tasks, and ending the mode clears the selection. Returning from the task editor also
 * triggers a synchronisation.
 */
package com.ixnora.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixnora.common.AndroidUtils;
import com.ixnora.connection.ConnectionUtils;
import com.ixnora.model.MobileTask;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.activity.TaskEditorActivity;
import com.ixnora.ui.asynctask.DeleteTasks;
import com.ixnora.ui.asynctask.SynchronizeTasks;
import com.ixnora.ui.interfaces.AdapterActions;
import com.ixnora.ui.interfaces.MobileTaskAsyncActions;
import com.ixnora.ui.interfaces.MobileTaskListActions;
import com.ixnora.ui.view.CustomAlertBuilder;
import com.ixnora.ui.view.TopProgressView;

abstract class BaseTaskFragment extends BaseFragment implements MobileTaskListActions, MobileTaskAsyncActions{

    /**
     * Request code for the task editor. onActivityResult resynchronises for it whatever the result
     * code.
     */
    public static final int ADD_DATA_ACTIVITY = 70;
    /**
     * Set through setAdapter. The click and selection handlers use it, so it must be set before
     * the list can be tapped.
     */
    private AdapterActions<MobileTask> mAdapter;
    private ListView mTaskList;
    /**
     * Non-null only while the selection action mode is shown; onDestroyActionMode resets it.
     */
    private ActionMode mActionMode;
    private TopProgressView mProgressView;
    /**
     * True until the first doAfterListOpening, which uses it to run one synchronisation after the
     * initial open.
     */
    private boolean mFirstStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        Log.i("ACTIVITY", getActivity().getClass().getSimpleName());
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tasks_fragment, container, false);

        // The list and the progress view are created first so that initFragment, openTaskList and
        // later callbacks can use them.
        initListView(v);
        initProgressView(v);
        initFragment();
        initToolbar(v, true);
        openTaskList();
        return v;
    }

    private void initListView(View v){
        mTaskList = (ListView) v.findViewById(R.id.task_list);
        mTaskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListClickAction(position);
            }
        });
        mTaskList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemSelect(position);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    private void initProgressView(View v){
        mProgressView = new TopProgressView(v);
        mProgressView.setTitle(getString(R.string.opening));
    }

    abstract void initFragment();
    abstract void onListItemClick(MobileTask task);

    protected void onListClickAction(int position){
        // If selection mode is visible select tasks, if not selection mode is open tasks
        if(mActionMode != null){
            onListItemSelect(position);
        }
        else{
            onListItemClick(mAdapter.getAdapterItem(position));
        }
    }

    protected void onListItemSelect(int position) {

        mAdapter.toggleSelection(position);
        boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;

        // The mode starts on the first selection and finishes when the last one is cleared. For
        // example, deselecting the only item calls finish(), onDestroyActionMode sets mActionMode
        // to null, and the title update below is skipped.
        if (hasCheckedItems && mActionMode == null) {
            // The cast requires the fragment to be hosted by MainActivity.
            mActionMode = ((MainActivity) getActivity()).startSupportActionMode(mActionModeCallback);
        } else if (!hasCheckedItems) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }

        if (mActionMode != null) {
            // Produces a title such as "3 selected" from the lower-cased resource text.
            mActionMode.setTitle(String.valueOf(mAdapter.getSelectedCount()) + " "
                    + getText(R.string.selected).toString().toLowerCase());
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.task_selection_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    deleteSelectedTask();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends: back, finish after a delete, or clearing the last
            // selection. This keeps the adapter from holding a stale selection.
            mAdapter.clearSelection();
            mActionMode = null;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_DATA_ACTIVITY) {
            synchronizeTaskList();
        }
    }

    public void setListAdapter(ListAdapter listAdapter){
        mTaskList.setAdapter(listAdapter);
    }

    public void setAdapter(AdapterActions<MobileTask> adapter){
        mAdapter = adapter;
    }

    public AdapterActions<MobileTask> getAdapter(){
        return mAdapter;
    }

    /**
     * The fragment is passed as the callback target; doAfterDelete then ends the action mode.
     */
    private void deleteSelectedTask() {
        new DeleteTasks(mAdapter, getString(R.string.removing),
                getActivity().getSupportFragmentManager(), this).execute();
    }

    @Override
    public void startTask(MobileTask task) { /*Do nothing*/ }

    @Override
    public void addTaskData(MobileTask task) {
        Intent intent = new Intent(getActivity(), TaskEditorActivity.class);
        // The editor receives the task id under "id", and its return triggers a sync through
        // ADD_DATA_ACTIVITY.
        intent.putExtra("id", task.getId());
        startActivityForResult(intent, ADD_DATA_ACTIVITY);
    }

    @Override
    public void synchronizeTaskList(){

        // Guarded so that a sync started while the bar is already up does not show it again.
        if(!mProgressView.isVisible()){
            mProgressView.show();
        }

        if(ConnectionUtils.haveNetworkConnection(getActivity())){
            new SynchronizeTasks(this, mProgressView, this).execute();
        }else{
            Toast.makeText(getActivity(), getString(R.string.connectionFailure), Toast.LENGTH_LONG).show();
            openTaskList();
            mProgressView.hide();
        }
    }

    @Override
    public void showLastUploadedInfo(String dateString) {
        CustomAlertBuilder builder = new CustomAlertBuilder(getActivity());
        builder.setPositiveButton(getActivity().getString(R.string.ok),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setMessage(dateString);

        builder.setIcon(R.drawable.action_about);
        builder.setTitle(R.string.lastUploadedData);
        builder.setCancelable(false);

        builder.create();

        //Custom dialog settings
        AlertDialog alert = builder.show();
        // The style check runs after show, once the dialog's views exist.
        AndroidUtils.checkDialogStyles(alert);
    }

    @Override
    public void doAfterDelete() {
        if(mActionMode != null){
            mActionMode.finish();
        }
    }

    @Override
    public void doAfterSynchronize() {
        // The new title makes the reopening after a sync read as updating rather than opening.
        mProgressView.setTitle(getString(R.string.updating) + "...");
        openTaskList();
    }

    @Override
    public void doAfterListOpening() {
        // On the first call a sync starts instead of hiding the bar, so the bar stays up through
        // the sync. Later calls hide it.
        if(mFirstStart){
            synchronizeTaskList();
            mFirstStart = false;
        }
        else{
            mProgressView.hide();
        }
    }
}
