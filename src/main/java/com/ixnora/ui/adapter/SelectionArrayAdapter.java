package com.ixnora.ui.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;

import com.ixnora.ui.interfaces.AdapterActions;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter that keeps the selected rows for the list's selection mode. Selection is kept by
 * position: only selected positions are stored, so getSelectedCount equals the number of selected
 * rows.
 */
public class SelectionArrayAdapter<T> extends ArrayAdapter<T> implements AdapterActions<T> {

    protected SparseBooleanArray mSelectedItems;

    public SelectionArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        mSelectedItems = new SparseBooleanArray();
    }

    @Override
    public void addAll(List<T> data) {
        // super is needed, otherwise this overload would call itself.
        super.addAll(data);
    }

    @Override
    public void removeItem(T object) {
        remove(object);
    }

    @Override
    public void removeItem(int position) {
        remove(getItem(position));
    }

    @Override
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int count() {
        return getCount();
    }

    @Override
    public T getAdapterItem(int position) {
        return getItem(position);
    }

    //Toggle selection methods
    @Override
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItems.get(position));
    }

    //Remove selected selections
    @Override
    public void clearSelection() {
        mSelectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    //Put or delete selected position into SparseBooleanArray
    private void selectView(int position, boolean value) {
        if (value)
            mSelectedItems.put(position, value);
        else
            mSelectedItems.delete(position);
        notifyDataSetChanged();
    }

    //Get number of selected selections
    @Override
    public int getSelectedCount() {
        return mSelectedItems.size();
    }

    /**
     * Returns the live array. Its keys are positions and its values are always true.
     */
    @Override
    public SparseBooleanArray getSelectedList() {
        return mSelectedItems;
    }

    /**
     * Items at the selected positions, in position order. Only reads, so it can run off the UI
     * thread before the items are removed.
     */
    @Override
    public List<T> getSelectedItemList() {
        List<T> items = new ArrayList<>();
        for (int i = 0; i < mSelectedItems.size(); i++) {
            items.add(getItem(mSelectedItems.keyAt(i)));
        }
        return items;
    }

    @Override
    public List<Integer> getSelectedPositionList() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < mSelectedItems.size(); i++) {
            positions.add(mSelectedItems.keyAt(i));
        }
        return positions;
    }
}
