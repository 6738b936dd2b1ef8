/*
 * Drives a RecyclerView of unfinished storage loadings, each paired with its storage.
 * onBindViewHolder fills the labels from both objects and shows the one step button that matches
 * the loading's next action. It also wires click listeners that hand the loading, or a Bundle, to
 * IncompleteLoadingCallback. The step buttons advance on the row itself: stop chipping, then start
 * transportation, then delivered. The add and remove methods never call a notify method, so the
 * owner must notify the RecyclerView after each change.
 */
package com.ixnora.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnora.common.SystemOfMeasurements;
import com.ixnora.model.MobileStorage;
import com.ixnora.model.StorageLoading;
import com.ixnora.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows unfinished loadings. mList and mStorageList are parallel: index i of one pairs with index
 * i of the other, so every mutator changes both.
 */
public class IncompleteLoadingRecyclerAdapter extends RecyclerView.Adapter<IncompleteLoadingRecyclerAdapter.ViewHolder> {
    private static final String TAG = "IncompleteLoadingRecyclerAdapter";

    private List<StorageLoading> mList = new ArrayList<>();
    private List<MobileStorage> mStorageList = new ArrayList<>();
    private Context mContext;
    /**
     * Receives every row action; the adapter itself performs none of them.
     */
    private IncompleteLoadingCallback mCallback;

    public IncompleteLoadingRecyclerAdapter(Context context, IncompleteLoadingCallback callback) {
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final StorageLoading loading = mList.get(position);
        final MobileStorage storage = mStorageList.get(position);
        // Each label starts with a localised caption. The volume, weight and distance captions
        // come from SystemOfMeasurements.
        holder.mLoadingDestination.setText(mContext.getText(R.string.destination) + ": " + loading.getDestination());
        holder.mLoadingLooseM3.setText(SystemOfMeasurements.getLooseVolumeLabel(mContext) + ": " + loading.getLooseM3());
        holder.mLoadingKg.setText(SystemOfMeasurements.getWeightLabel(mContext) + ": " + loading.getKg());
        holder.mLoadingKm.setText(SystemOfMeasurements.getDistanceLabel(mContext) + ": " + loading.getKm());
        holder.mLoadingMoisture.setText(mContext.getText(R.string.moisture) + ": " + loading.getMoisture());

        // Both branches set the visibility, because a recycled holder may still show the
        // empty-storage label from another loading.
        if (loading.isStorageEmpty()) {
            holder.mLoadingEmptyStorage.setVisibility(View.VISIBLE);
        } else {
            holder.mLoadingEmptyStorage.setVisibility(View.GONE);
        }

        // If storage is null, the first call throws NullPointerException, which is only logged.
        // The name and material labels then keep their previous text.
        try {
            holder.mLoadingName.setText(storage.getProjectName() + " - " + storage.getStorageIdentifier());
            holder.mLoadingMaterialType.setText(mContext.getText(R.string.materialType) + ": " + storage.getMaterialType());
        } catch (NullPointerException npe) {
            Log.d(TAG, "Storage fields are null");
        }

        // The Bundle carries the loading id and the text now in the name label. It goes to both
        // the edit and the delivered callbacks.
        Bundle args = new Bundle();
        args.putLong("loadingId", loading.getId());
        args.putString("loadingName", holder.mLoadingName.getText().toString());
        showOperationButtons(holder, loading, holder.mLoadingName.getText().toString());
        initViewsListeners(holder, args, loading);
    }

    private void showOperationButtons(final ViewHolder holder, final StorageLoading loading, String loadingName) {
        Log.d(TAG, "Loading name is " + loadingName);
        // nextAction picks which step button becomes visible: 1 stop chipping, 2 start
        // transportation, 3 delivered. Any other value shows none. A recycled row hides the
        // button of its earlier loading first.
        holder.mStopChipping.setVisibility(View.GONE);
        holder.mStartTransportation.setVisibility(View.GONE);
        holder.mDelivered.setVisibility(View.GONE);
        switch (loading.getNextAction()) {
            case StorageLoading.STOP_CHIPPING:
                holder.mStopChipping.setVisibility(View.VISIBLE);
                break;
            case StorageLoading.START_TRANSPORTATION:
                holder.mStartTransportation.setVisibility(View.VISIBLE);
                break;
            case StorageLoading.DELIVERED:
                holder.mDelivered.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Listeners are set on every bind because holders are reused. Each new listener captures this
     * bind's loading and args and replaces the one from the previous row.
     */
    private void initViewsListeners(final ViewHolder holder, final Bundle args, final StorageLoading loading) {
        initEditLoadingListener(holder, args);
        initStopChippingListener(holder, loading);
        initStartDeliveringListener(holder, loading);
        initDeliveredListener(holder, args);
    }

    private void initEditLoadingListener(ViewHolder holder, final Bundle args) {
        holder.mEditLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.editLoading(args);
            }
        });
    }

    private void initStopChippingListener(final ViewHolder holder, final StorageLoading loading) {
        holder.mStopChipping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is told first, then the buttons move to the next step at once, so
                // the row shows start transportation before any rebind.
                mCallback.stopChipping(loading);
                holder.mStopChipping.setVisibility(View.GONE);
                holder.mStartTransportation.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initStartDeliveringListener(final ViewHolder holder, final StorageLoading loading) {
        holder.mStartTransportation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as stop chipping: notify the callback, then swap to the delivered
                // button.
                mCallback.startTransportation(loading);
                holder.mStartTransportation.setVisibility(View.GONE);
                holder.mDelivered.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initDeliveredListener(ViewHolder holder, final Bundle args) {
        holder.mDelivered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other step buttons, this one passes the Bundle and changes nothing on
                // the row after the call.
                mCallback.delivered(args);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts only mList. The storage list must be the same size, or the second get in
        // onBindViewHolder fails.
        return mList.size();
    }

    /**
     * Removes from both lists at the same index to keep them paired. It returns the removed
     * loading and drops the storage.
     */
    public StorageLoading remove(int index) {
        mStorageList.remove(index);
        return mList.remove(index);
    }

    /**
     * Finds the first entry equal to the loading; a loading that is absent changes nothing.
     */
    public void removeLoading(StorageLoading loading) {
        int index = mList.indexOf(loading);
        if (index >= 0) {
            remove(index);
        }
    }

    public void removeAll() {
        mList.clear();
        mStorageList.clear();
    }

    /**
     * The loading and its storage are appended together, and this is the only method that adds
     * entries.
     */
    public void addItem(StorageLoading loading, MobileStorage storage) {
        mList.add(loading);
        mStorageList.add(storage);
    }

    /**
     * Looks up each child view once when the holder is created; binding only updates them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mLoadingName, mLoadingDestination, mLoadingMaterialType, mLoadingLooseM3, mLoadingKg,
                mLoadingKm, mLoadingMoisture, mLoadingEmptyStorage;
        private Button mStopChipping, mStartTransportation, mDelivered;
        private ImageView mEditLoading;

        public ViewHolder(View itemView) {
            super(itemView);
            mLoadingName = (TextView) itemView.findViewById(R.id.loading_name_label);
            mLoadingDestination = (TextView) itemView.findViewById(R.id.loading_destination_label);
            mLoadingLooseM3 = (TextView) itemView.findViewById(R.id.loading_loose_label);
            mLoadingKg = (TextView) itemView.findViewById(R.id.loading_kg_label);
            mLoadingKm = (TextView) itemView.findViewById(R.id.loading_km_label);
            mLoadingMoisture = (TextView) itemView.findViewById(R.id.loading_moisture_label);
            mLoadingMaterialType = (TextView) itemView.findViewById(R.id.loading_material_type_label);
            mLoadingEmptyStorage = (TextView) itemView.findViewById(R.id.loading_empty_storage_label);

            mEditLoading = (ImageView) itemView.findViewById(R.id.action_edit_loading);

            mStopChipping = (Button) itemView.findViewById(R.id.stop_chipping);
            mStartTransportation = (Button) itemView.findViewById(R.id.start_delivering);
            mDelivered = (Button) itemView.findViewById(R.id.delivered);
        }
    }

    /**
     * editLoading and delivered receive the Bundle with loadingId and loadingName. stopChipping
     * and startTransportation receive the StorageLoading itself.
     */
    public interface IncompleteLoadingCallback {
        void editLoading(Bundle bundle);

        void stopChipping(StorageLoading loading);

        void startTransportation(StorageLoading loading);

        void delivered(Bundle bundle);
    }
}
