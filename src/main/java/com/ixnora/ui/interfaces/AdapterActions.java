/*
 * Contract for a list adapter holding items of type T: callers add, remove and read items by
 * object or position, and track a set of selected positions.
 */
package com.ixnora.ui.interfaces;

import android.util.SparseBooleanArray;

import java.util.List;

public interface AdapterActions<T> {
    void add(T object);
    void addAll(List<T> data);
    void removeItem(T object);
    void removeItem(int position);
    void notifyDataChanged();
    void clear();
    int count();
    T getAdapterItem(int position);
    void toggleSelection(int position);
    void clearSelection();
    int getSelectedCount();
    SparseBooleanArray getSelectedList();
    List<T> getSelectedItemList();
    List<Integer> getSelectedPositionList();
}
