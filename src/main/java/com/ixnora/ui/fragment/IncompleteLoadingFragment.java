/*
 * Lists storage loadings that are not completed, each paired with its mobile storage, and lets the
 * user move them through their steps. GetIncompleteLoadingList builds both lists in the background
 * and rebuilds the adapter from them. It runs when the view is created and again when
 * LoadingActivity returns RESULT_OK. The adapter calls back into this fragment: editLoading and
 * delivered open LoadingActivity with a type of edit or unload. stopChipping and
 * startTransportation run background tasks that send a request when a network connection exists
 * and save it otherwise or on failure, then advance the loading's next action and store it.
 */
package com.ixnora.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.LogicResponse;
import com.ixnora.connection.ConnectionUtils;
import com.ixnora.logic.MobileStorageLogic;
import com.ixnora.logic.StorageLoadingLogic;
import com.ixnora.model.MobileStorage;
import com.ixnora.model.StorageLoading;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.LoadingActivity;
import com.ixnora.ui.adapter.IncompleteLoadingRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class IncompleteLoadingFragment extends Fragment implements IncompleteLoadingRecyclerAdapter.IncompleteLoadingCallback{

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private IncompleteLoadingRecyclerAdapter mAdapter;
    /**
     * Request code tying LoadingActivity's result back to onActivityResult; only this code
     * triggers a reload.
     */
    private static final int REQUEST_LOADING = 51;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.incomplete_loading_fragment, container, false);

        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.incomplete_loading_recyclerview);
        // A fixed size lets the RecyclerView skip re-measuring itself when its items change.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new IncompleteLoadingRecyclerAdapter(getActivity(), this);
        mRecyclerView.setAdapter(mAdapter);

        new GetIncompleteLoadingList().execute();

        return rootView;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The selected language is reapplied before any reload on return from a started activity.
        AndroidUtils.setSelectedLanguage(getActivity());

        switch (requestCode) {

            case REQUEST_LOADING: {
                // A cancelled LoadingActivity leaves the list as it was; only RESULT_OK reloads
                // it.
                if (resultCode == Activity.RESULT_OK) {
                    new GetIncompleteLoadingList().execute();
                }

            }
        }
    }


    @Override
    public void editLoading(Bundle bundle) {
        // The bundle comes from the adapter; editLoading marks it edit and delivered marks it
        // unload, and otherwise both go through the same launcher.
        bundle.putString("type", "edit");
        startLoadingActivity(bundle);
    }

    private void startLoadingActivity(Bundle bundle) {
        Intent loadingIntent = new Intent(getActivity(), LoadingActivity.class);
        loadingIntent.putExtras(bundle);
        // Started for a result so that onActivityResult can reload the list under REQUEST_LOADING.
        startActivityForResult(loadingIntent, REQUEST_LOADING);
    }

    @Override
    public void stopChipping(StorageLoading storageLoading) {
        new StopChipping().execute(storageLoading);
    }

    @Override
    public void startTransportation(StorageLoading storageLoading) {
        new StartTransportation().execute(storageLoading);
    }

    @Override
    public void delivered(Bundle bundle) {
        bundle.putString("type", "unload");
        startLoadingActivity(bundle);
    }


    /**
     * Builds two parallel lists, where index i of storages holds the storage for index i of
     * loadings.
     */
    private class GetIncompleteLoadingList extends AsyncTask<Void, Void, LogicResponse> {
        // Read in the background and handed to the adapter on the UI thread, so the list never
        // changes under the RecyclerView between notifications.
        List<StorageLoading> loadings = new ArrayList<>();
        List<MobileStorage> storages = new ArrayList<>();

        @Override
        protected LogicResponse doInBackground(Void... voids) {
            StorageLoadingLogic storageLoadingLogic = new StorageLoadingLogic();
            MobileStorageLogic mobileStorageLogic = new MobileStorageLogic();
            List<StorageLoading> storageLoadingList = storageLoadingLogic.list(null, null);
            for (StorageLoading storageLoading:storageLoadingList) {
                // Incomplete loadings keep their order from the full list, and each one's storage
                // is looked up by its mobile storage id; if none are incomplete, the adapter ends
                // up empty.
                if (!storageLoading.isCompleted()) {
                    loadings.add(storageLoading);
                    storages.add(mobileStorageLogic.getByMobileId(storageLoading.getMobileStorageId()));
                }
            }
            // The result is unused; onPostExecute fills and refreshes the adapter.
            return null;
        }

        @Override
        protected void onPostExecute(LogicResponse response) {
            // The adapter is cleared first so a reload does not duplicate rows.
            mAdapter.removeAll();
            // Walks both lists by one index, relying on doInBackground having added to them in
            // pairs.
            for (int i = 0; i < loadings.size(); i++) {
                mAdapter.addItem(loadings.get(i), storages.get(i));
            }
            mAdapter.notifyDataSetChanged();

        }
    }


    /**
     * Runs the stop-chipping step for the first loading passed to execute.
     */
    private class StopChipping extends AsyncTask<StorageLoading, Void, LogicResponse> {

        StorageLoading loading;
        @Override
        protected LogicResponse doInBackground(StorageLoading... params) {
            loading = params[0];
            StorageLoadingLogic storageLoadingLogic = new StorageLoadingLogic();
            // With a connection the request is sent and a failed send falls back to saving it;
            // without one it is saved at once, so each request is either sent or stored.
            if (ConnectionUtils.haveNetworkConnection(getActivity())) {
                LogicResponse logicResponse = storageLoadingLogic.sendChippingStoppedRequest(loading);
                if (!logicResponse.isSucceeded()) {
                    storageLoadingLogic.saveChippingStoppedRequest(loading);
                }
            }
            else {
                storageLoadingLogic.saveChippingStoppedRequest(loading);
            }
            // The next action becomes START_TRANSPORTATION whether the request was sent or saved;
            // StartTransportation sets DELIVERED.
            loading.setNextAction(StorageLoading.START_TRANSPORTATION);
            // The new next action is persisted so the next list load shows the loading's following
            // step.
            storageLoadingLogic.update(loading);
            return null;
        }


    }

    /**
     * Same send-or-save pattern as StopChipping, applied to the start-transport request.
     */
    private class StartTransportation extends AsyncTask<StorageLoading, Void, LogicResponse> {

        StorageLoading loading;
        @Override
        protected LogicResponse doInBackground(StorageLoading... params) {
            loading = params[0];
            StorageLoadingLogic storageLoadingLogic = new StorageLoadingLogic();
            if (ConnectionUtils.haveNetworkConnection(getActivity())) {
                LogicResponse logicResponse = storageLoadingLogic.sendStartTransportRequest(loading);
                if (!logicResponse.isSucceeded()) {
                    storageLoadingLogic.saveStartTransportRequest(loading);
                }
            }
            else {
                storageLoadingLogic.saveStartTransportRequest(loading);
            }
            // The next action is set to DELIVERED and the loading is stored whether the request was
            // sent or only saved.
            loading.setNextAction(StorageLoading.DELIVERED);
            // Stored like in StopChipping, so a reload reflects the DELIVERED next action.
            storageLoadingLogic.update(loading);
            return null;
        }


    }
}
