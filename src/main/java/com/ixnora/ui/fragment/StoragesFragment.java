package com.ixnora.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnora.connection.ConnectionUtils;
import com.ixnora.logic.MobileProjectLogic;
import com.ixnora.logic.MobileStorageLogic;
import com.ixnora.logic.MoistureMeasurementLogic;
import com.ixnora.logic.OperationalMessageLogic;
import com.ixnora.logic.StorageLoadingLogic;
import com.ixnora.model.MobileProject;
import com.ixnora.model.MobileStorage;
import com.ixnora.model.MoistureMeasurement;
import com.ixnora.model.OperationalMessage;
import com.ixnora.model.StorageLoading;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.CreateStorageActivity;
import com.ixnora.ui.activity.IncompleteLoadingActivity;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.ui.adapter.MobileStorageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is responsible for getting and showing list of all storages on mobile device
 */
public class StoragesFragment extends BaseFragment {
    private static final String TAG = StoragesFragment.class.getSimpleName();
    private MobileStorageAdapter mAdapter;
    private OpenStoragesList mOpenStoragesList;
    private UploadLocalLoadings mUploadLocalLoadings;
    private RelativeLayout mProgressLayout;
    private TextView mProgressTitle;
    private boolean mIsStorageListDownloaded = false;
    private ActionMode mActionMode;
    private static final int CREATE_STORAGE = 50;
    public static final int INCOMPLETE_LOADING_REQUEST = 51;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mAdapter = new MobileStorageAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.storages_fragment, container, false);
        setTitle(getString(R.string.storages));
        initToolbar(view, true);

        ListView storageListView = (ListView)view.findViewById(R.id.storages_list);
        mProgressLayout = (RelativeLayout)view.findViewById(R.id.progress_layout);
        mProgressTitle = (TextView)view.findViewById(R.id.progress_title);

        storageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // While action mode is active, a tap toggles the row's selection instead of
                // opening the quick menu.
                if (mActionMode != null) {
                    mAdapter.toggleSelection(position);
                    onListItemSelect();
                } else {
                    MobileStorage storage = mAdapter.getItem(position);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    TaskQuickMenuFragment f = TaskQuickMenuFragment.newInstance(storage.getId());
                    f.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                    f.show(fm, "quick_menu");
                }
            }
        });

        storageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns true so the long press is consumed and no normal click follows.
                mAdapter.toggleSelection(position);
                onListItemSelect();
                return true;
            }
        });

        storageListView.setAdapter(mAdapter);

        // Starts the sync chain. It reads the local list first, then may upload or download
        // storages and end in CheckIncompleteLoadings.
        mOpenStoragesList = new OpenStoragesList();
        mOpenStoragesList.execute();

        // Uploads and the project refresh need a network connection. When offline, only the local
        // list is shown.
        if (ConnectionUtils.haveNetworkConnection(getActivity())) {

            // Kept in a field so onDetach can cancel it. The other tasks started here are not
            // tracked.
            mUploadLocalLoadings = new UploadLocalLoadings();
            mUploadLocalLoadings.execute();

            new UploadLocalMoistureMeasurements().execute();
            new UpdateProjectList().execute();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only once the first load chain has set the downloaded flag and the initial list
        // task has finished, so the first resume does not start uploads alongside that chain.
        if (mIsStorageListDownloaded && mOpenStoragesList.getStatus() == AsyncTask.Status.FINISHED){
            new UploadLocalLoadings().execute();
            new CheckIncompleteLoadings().execute();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.storages_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if(itemID == R.id.menu_create_storage) {
            addNewStorage();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored, so any return from either activity triggers the follow-up
        // work.
        switch (requestCode) {
            case CREATE_STORAGE:
                // Returning from storage creation pushes locally created storages to the server.
                // When offline, they wait for the next list load.
                if (ConnectionUtils.haveNetworkConnection(getActivity())) {
                    new UploadStoragesList().execute();
                }
                break;
            case INCOMPLETE_LOADING_REQUEST:
                new CheckIncompleteLoadings().execute();
                break;
            default:
                break;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the loading upload started in onCreateView is cancelled. A task started later from
        // onResume is not held here and keeps running.
        if (mUploadLocalLoadings != null && mUploadLocalLoadings.getStatus() == AsyncTask.Status.RUNNING) {
            mUploadLocalLoadings.cancel(true);
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.task_selection_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was left unchanged.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() != R.id.menu_delete) {
                return false;
            }
            // execute() runs onPreExecute on this thread right away, so the selected storages are
            // collected before mode.finish() clears the selection in onDestroyActionMode.
            new DeleteStorages().execute();
            mode.finish();
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the adapter selection and the field, so the next long press starts a fresh
            // action mode.
            mAdapter.removeSelection();
            mActionMode = null;
        }
    };

    /**
     * This method control whether Action bar (context menu) shown or not.
     * Also it set <code>title</code> to show the count of selected items.
     * */
    private void onListItemSelect(){
        // Starts action mode on the first selection and finishes it when the selection becomes
        // empty.
        boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            MainActivity activity = (MainActivity) getActivity();
            mActionMode = activity.startSupportActionMode(mActionModeCallback);
        } else if (!hasCheckedItems && mActionMode != null) {
            // there no selected items, finish the actionMode
            mActionMode.finish();
        }

        if(mActionMode != null){
            // The title shows the count, for example three selected items give "3 selected".
            mActionMode.setTitle(String.valueOf(mAdapter.getSelectedCount()) + " "
                    + getText(R.string.selected).toString().toLowerCase());
        }
    }

    public void addNewStorage() {
        Intent cStorage = new Intent(getActivity(), CreateStorageActivity.class);
        startActivityForResult(cStorage, CREATE_STORAGE);
    }

    /**
     * This async task upload new projects to server. If result of upload is successful
     * new projectID is updated in DB. And if not projects id stay empty as it was before.
     **/
    private class UploadNewProjects extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            MobileProjectLogic mobileProjectLogic = new MobileProjectLogic();
            List<MobileProject> projects = mobileProjectLogic.list(null, null);
            for (MobileProject project : projects) {
                // An empty project id marks a project created on this device that the server does
                // not know yet.
                if (project.getProjectId().equals("")){
                    //send new project to server
                    String projectId = mobileProjectLogic.upload(project);
                    //if success upload
                    if (!projectId.equals("")){
                        //update local projectId
                        project.setProjectId(projectId);
                        //sync with DB
                        mobileProjectLogic.update(project);
                    }
                }
            }
            return null;
        }
    }

    private class UpdateProjectList extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            MobileProjectLogic mobileProjectLogic = new MobileProjectLogic();
            mobileProjectLogic.downloadProjectList();
            return null;
        }
    }

    private class UploadOperationalMessages extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            OperationalMessageLogic operationalMessageLogic = new OperationalMessageLogic();
            List<OperationalMessage> operationalMessages = operationalMessageLogic.list(null, null);
            for (OperationalMessage message : operationalMessages) {
                // Messages without a loading message id are skipped and stay stored. An uploaded
                // message is deleted only when its upload succeeded, so failures are retried on
                // the next run.
                if (message.getLoadingMessageId() != null &&
                        operationalMessageLogic.upload(message).isSucceeded()){
                    operationalMessageLogic.delete(message);
                }
            }
            return null;
        }
    }

    private class UploadLocalMoistureMeasurements extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            MoistureMeasurement filter = new MoistureMeasurement();
            // Only measurements whose record type matches "exist" are sent.
            filter.setRecordType("exist");

            MoistureMeasurementLogic logic = new MoistureMeasurementLogic();
            List<MoistureMeasurement> measurements = logic.list(filter, null);
            for (MoistureMeasurement measurement : measurements) {
                // A failed upload leaves the measurement in the database for the next run.
                if(logic.upload(measurement).isSucceeded()){
                    logic.delete(measurement);
                }
            }
            return null;
        }
    }

    private class CheckIncompleteLoadings extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void... voids) {
            StorageLoadingLogic logic = new StorageLoadingLogic();
            List<StorageLoading> loadings = logic.list(null, null);
            for (StorageLoading loading : loadings) {
                // Stops at the first incomplete loading. An empty list gives false and hides the
                // banner.
                if (!loading.isCompleted()){
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isIncomplete){
            // A result arriving after the fragment is detached is dropped.
            if (!isAdded())
                return;
            if (isIncomplete){
                // The progress layout doubles as a tappable banner. Returning from
                // IncompleteLoadingActivity re-runs this check through onActivityResult.
                if(mProgressLayout.getVisibility() == View.GONE){
                    mProgressLayout.setVisibility(View.VISIBLE);
                }
                mProgressTitle.setText(getText(R.string.incompleteLoadingsMessage));
                mProgressLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent iIncompleteLoadingActivity = new Intent(getActivity(), IncompleteLoadingActivity.class);
                        startActivityForResult(iIncompleteLoadingActivity, INCOMPLETE_LOADING_REQUEST);
                    }
                });
            } else {
                mProgressLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This async task upload all loadings that was done before to server.
     * If uploaded loading is status = completed, then it deleted from db.
     */
    private class UploadLocalLoadings extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            StorageLoadingLogic logic = new StorageLoadingLogic();

            List<StorageLoading> storageLoadings = logic.list(null, null);
            for (StorageLoading loading : storageLoadings) {

                // A null message id means the loading was never accepted by the server. upload
                // returns null on failure, so the row is updated only on success.
                if (loading.getLoadingMessageId() == null) {
                    //upload loading
                    loading.setLoadingMessageId(logic.upload(loading));
                    //if loading.messageId is not null (successful uploaded) -> save info in DB
                    if (loading.getLoadingMessageId() != null)
                        logic.update(loading);
                }

                //if loading is completed
                if (loading.isCompleted()){

                    //send complete; if it is successfully saved on server
                    //and loading is already send with message Id, than delete it from DB
                    if (logic.uploadCompletedLoading(loading, null).isSucceeded()
                            && loading.getLoadingMessageId() != null) {
                        // The completion is sent for every completed loading, but the row is
                        // deleted only when that send succeeded and the loading also has a message
                        // id. Otherwise it stays for a later retry.
                        logic.delete(loading);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Operational messages are sent only after the loadings pass has finished.
            new UploadOperationalMessages().execute();
        }
    }

    /**
     * This async task deletes selected storages and removes them from the list
     */
    private class DeleteStorages extends AsyncTask<Void, MobileStorage, Void> {

        ArrayList<MobileStorage> storagesList = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            // Keys of the sparse array are adapter positions, read on the UI thread before any
            // item is removed.
            SparseBooleanArray checked = mAdapter.getSelectedIds();
            for (int i = 0; i < checked.size(); i++) {
                storagesList.add(mAdapter.getItem(checked.keyAt(i)));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            MobileStorageLogic storageLogic = new MobileStorageLogic();
            //for every checked storage
            for (MobileStorage storage : storagesList){
                //delete storage
                if (storageLogic.delete(storage).isSucceeded()){
                    publishProgress(storage);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(MobileStorage... values) {
            // Results arriving after the fragment is detached are dropped.
            if (isAdded()) {
                mAdapter.removeStorage(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                mAdapter.notifyDataSetChanged();
                new CheckIncompleteLoadings().execute();
            }
        }
    }

    /**
     * This async task upload new storages that was created and has not Project number yet.
     * If upload is succeeded, we delete this storage from DB and after that download the list
     * of storages
     */
    private class UploadStoragesList extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            MobileStorageLogic storageLogic = new MobileStorageLogic();

            List<MobileStorage> localStorages = storageLogic.list(null, null);
            for (MobileStorage mobileStorage : localStorages) {
                //check for new storages without project number;
                //if result of the upload to the server is succeeded - delete storage from DB
                if (mobileStorage.getProjectNumber() == null && storageLogic.upload(mobileStorage).isSucceeded()) {
                    storageLogic.delete(mobileStorage);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                // The chain continues only while the fragment is attached.
                new DownloadStoragesList().execute();
            }
        }
    }

    /**
     * This async task part of whole chain to sync storages between server and local db
     */
    private class DownloadStoragesList extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            if(mProgressLayout.getVisibility() == View.GONE){
                mProgressLayout.setVisibility(View.VISIBLE);
            }

            String downloadingMessage = getString(R.string.downloadingStorages) + "...";
            mProgressTitle.setText(downloadingMessage);
        }

        @Override
        protected Void doInBackground(Void... params) {
            MobileStorageLogic storageLogic = new MobileStorageLogic();
            storageLogic.downloadList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()){
                // The flag is set before reopening the list, so that pass checks incomplete
                // loadings instead of downloading again.
                mIsStorageListDownloaded = true;
                new OpenStoragesList().execute();
            }
        }
    }

    /**
     * This async task updating GUI. Getting stored list of storages from DB and show them in <code>ListView</code>
     * This task is part of chain as the end point for updating GUI, because previous steps should sync
     * storages list with server.
     */
    private class OpenStoragesList extends AsyncTask<Void, Void, List<MobileStorage>> {

        /**
         * Set per run when any stored storage lacks a mobile storage id.
         */
        boolean isNeedUpload = false;
        @Override
        protected void onPreExecute() {
            if(mProgressLayout.getVisibility() == View.GONE){
                mProgressLayout.setVisibility(View.VISIBLE);
            }

            String updatingMessage = getString(R.string.updating) + "...";
            mProgressTitle.setText(updatingMessage);
        }

        @Override
        protected List<MobileStorage> doInBackground(Void... voids) {
            MobileStorageLogic storageLogic = new MobileStorageLogic();
            return storageLogic.list(null, null);
        }

        @Override
        protected void onPostExecute(List<MobileStorage> storageList) {
            if (isAdded()) {
                //clear list before updating
                mAdapter.getList().clear();

                //fill the list with new data
                for (MobileStorage storage : storageList) {
                    // Storages without a mobile storage id are not shown. Until the list has been
                    // downloaded, they trigger an upload instead.
                    if (storage.getMobileStorageId() != null) {
                        mAdapter.addItem(storage);

                    } else {
                        isNeedUpload = true;
                    }
                }

                //notify adapter on changes to update the GUI
                mAdapter.notifyDataSetChanged();

                if (ConnectionUtils.haveNetworkConnection(getActivity())){
                    //upload new projects
                    new UploadNewProjects().execute();

                    // Once the list is downloaded, a storage still without an id waits for the
                    // next upload; uploading it here again would chain upload, download and
                    // reopen forever.
                    if (isNeedUpload && !mIsStorageListDownloaded) {
                        Log.d(TAG, "===================== !iSNeedUpload");
                        //upload new storages, because they have no mobile storage id yet
                        new UploadStoragesList().execute();

                    } else {
                        //at the first opening of the Storages fragment
                        //downloading all storages from the server
                        Log.d(TAG, "===================== else");
                        if (!mIsStorageListDownloaded){
                            Log.d(TAG, "===================== !mIsStorageListDownloaded");
                            new DownloadStoragesList().execute();
                        } else {
                            Log.d(TAG, "===================== else !mIsStorageListDownloaded");
                            new CheckIncompleteLoadings().execute();
                        }
                    }
                } else {
                    // Offline, the list counts as loaded, so later resumes run the upload and
                    // check tasks.
                    mIsStorageListDownloaded = true;
                    new CheckIncompleteLoadings().execute();
                }
            }
        }
    }
}
