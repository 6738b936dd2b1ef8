/*
 * List adapter for mobile storages with multiple selection. getView binds each storage's name,
 * material type, state and remaining volume into a cached row and paints rows whose position is
 * selected. Selection lives in a SparseBooleanArray keyed by position. selectView, toggleSelection
 * and removeSelection change it and call notifyDataSetChanged. The list methods remove,
 * removeStorage, setList and addItem do not notify.
 */
package com.ixnora.ui.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.SystemOfMeasurements;
import com.ixnora.model.MobileStorage;
import com.ixnora.ui.R;

import java.util.ArrayList;
import java.util.List;

public class MobileStorageAdapter extends BaseAdapter {
    private static final String TAG = "MobileStorageAdapter";

    private List<MobileStorage> mList = new ArrayList<>();
    private final Activity context;
    private final LayoutInflater inflator;
    /**
     * Holds only true entries, because selectView deletes a key on false, so size() is the number
     * of selected rows. Keys are positions and are not shifted when rows are removed from mList.
     */
    private SparseBooleanArray mSelectedItemsIds;
    private final Fragment fragment;

    private String volumeMark;

    public MobileStorageAdapter(Fragment fragment) {
        this.context = fragment.getActivity();
        this.inflator = context.getLayoutInflater();
        mSelectedItemsIds = new SparseBooleanArray();
        this.fragment = fragment;
        // Read once here; getView appends this same unit label to every row's remaining volume.
        this.volumeMark = SystemOfMeasurements.getVolumeLabel(context);
    }

    public MobileStorage remove(int index) {
        return mList.remove(index);
    }

    public void removeStorage(MobileStorage storage) {
        // Removes the first storage equal to the argument; the outcome is only logged.
        if (mList.remove(storage)) {
            Log.d("StoragesFragment", "Storage deleted from adapter");
        } else {
            Log.d("StoragesFragment", "Storage was not deleted from adapter");
        }
    }

    static class ViewHolder {
        protected TextView storageName;
        protected TextView storageMaterialType;
        protected TextView storageStatus;
        protected TextView storageRemainings;
        protected RelativeLayout storageLayout;
        protected int currentBackgroundColor;
    }

    @Override
    public int getCount() {
        return this.mList.size();
    }

    /**
     * Index must be within the list's size, since it reads the list directly.
     */
    @Override
    public MobileStorage getItem(int index) {
        return mList.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    // This method is called for every single row
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final MobileStorage storage = mList.get(index);

        AndroidUtils.setSelectedLanguage(context);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflator.inflate(R.layout.storage_list_item, null);
            holder.storageName = (TextView) convertView.findViewById(R.id.storage_name_label);
            holder.storageMaterialType = (TextView) convertView.findViewById(R.id.storage_material_type_label);
            holder.storageStatus = (TextView) convertView.findViewById(R.id.storage_status_label);
            holder.storageRemainings = (TextView) convertView.findViewById(R.id.storage_remaining_label);
            holder.storageLayout = (RelativeLayout) convertView.findViewById(R.id.mobile_task_layout);
            holder.currentBackgroundColor = context.getResources().getColor(R.color.view_background);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.storageName.setText(storage.getProjectName() + " " + storage.getStorageIdentifier());
        holder.storageMaterialType.setText(context.getText(R.string.materialType) + ": " + storage.getMaterialType());
        holder.storageStatus.setText(context.getText(R.string.status) + ": " + storage.getState());
        holder.storageRemainings.setText(storage.getRemainingM3() + " " + volumeMark);

        // The colour is set on every bind, so reused rows drop an earlier highlight. For example,
        // after selectView(2, true) row 2 gets the pressed colour, and after removeSelection every
        // row gets currentBackgroundColor again.
        convertView.setBackgroundColor((mSelectedItemsIds.get(index)) ? context.getResources().getColor(R.color.pressed_mhg) : holder.currentBackgroundColor);
        return convertView;
    }

    public void setList(List<MobileStorage> data) {
        // Copies the given list into a new one; getList then returns this live copy, not the
        // caller's list.
        this.mList = new ArrayList<>();
        this.mList.addAll(data);
    }

    public List<MobileStorage> getList() {
        return mList;
    }

    public void addItem(MobileStorage item) {
        mList.add(item);
    }

    /***
     * Methods required for do selections, remove selections, etc.
     */

    //Toggle selection methods
    public boolean toggleSelection(int index) {
        // get returns false for an absent key, so the first toggle selects the row. The return
        // value is the new state: true after selecting, false after deselecting.
        selectView(index, !mSelectedItemsIds.get(index));
        return mSelectedItemsIds.get(index);
    }

    //Remove selected selections
    public void removeSelection() {
        // A new array replaces the old one, so a reference taken earlier from getSelectedIds keeps
        // the old selection.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    //Put or delete selected position into SparseBooleanArray
    public void selectView(int position, boolean value) {
        // Storing only true values keeps getSelectedCount equal to the number of highlighted rows.
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }


    //Get number of selected selections
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

}
