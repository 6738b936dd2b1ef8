/*
 * Backs a list of archived tasks. The adapter keeps its own copy of the task list, and getView
 * binds each row's name and code into a recycled view. Rows whose position is marked in
 * mSelectedItemsIds are painted with the pressed colour. setList and the remove methods change
 * only the backing list and never notify, so the owner must call notifyDataSetChanged afterwards.
 */
package com.ixnora.ui.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnora.common.AndroidUtils;
import com.ixnora.model.ArchivedMobileTask;
import com.ixnora.ui.R;

import java.util.ArrayList;
import java.util.List;

public class ArchivedMobileTaskAdapter extends BaseAdapter {
    private static final String TAG = "ArchivedMobileTaskAdapter";

    private List<ArchivedMobileTask> mList = new ArrayList<ArchivedMobileTask>();
    private final Activity context;
    private final LayoutInflater inflator;
    /**
     * Keys are row positions, and a true value paints that row with the pressed colour in getView.
     * A key that was never set reads as false.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public ArchivedMobileTaskAdapter(Fragment fragment) {
        super();
        // The fragment must already be attached, because its activity supplies the inflater and
        // the resources for every row.
        this.context = fragment.getActivity();
        this.inflator = context.getLayoutInflater();
        mSelectedItemsIds = new SparseBooleanArray();
    }

    public ArchivedMobileTask remove(int index) {
        return mList.remove(index);
    }

    public void removeTask(ArchivedMobileTask task) {
        mList.remove(task);
    }

    /**
     * Kept in the row view's tag, so findViewById runs only when a row is first inflated.
     * currentBackgroundColor is the colour used for unselected rows.
     */
    static class TaskHolder {
        protected TextView name;
        protected TextView code;
        protected int currentBackgroundColor;
    }

    @Override
    public int getCount() {
        return this.mList.size();
    }

    @Override
    public ArchivedMobileTask getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes when an earlier item is removed.
        return position;
    }

    // This method is called for every single row
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TaskHolder holder;

        // Applied on every bind, so strings loaded for this row follow the chosen app language.
        AndroidUtils.setSelectedLanguage(context);

        if (convertView == null) {
            holder = new TaskHolder();
            convertView = inflator.inflate(R.layout.history_task_list_item, null);
            holder.name = (TextView) convertView.findViewById(R.id.task_name);
            holder.code = (TextView) convertView.findViewById(R.id.task_deadline);
            holder.currentBackgroundColor = context.getResources().getColor(R.color.view_background);
            convertView.setTag(holder);
        } else
            holder = (TaskHolder) convertView.getTag();

        holder.name.setText(mList.get(position).getName());
        holder.code.setText(mList.get(position).getCode());
        // The colour is reset on every bind; otherwise a row reused from a highlighted position
        // would keep its highlight.
        convertView.setBackgroundColor((mSelectedItemsIds.get(position)) ? context.getResources().getColor(R.color.pressed_mhg) : holder.currentBackgroundColor);
        return convertView;
    }

    public void setList(List<ArchivedMobileTask> data) {
        // Copies the given list, so later changes to data do not reach the adapter. getList
        // returns the adapter's own live list.
        this.mList = new ArrayList<ArchivedMobileTask>();
        this.mList.addAll(data);
    }

    public List<ArchivedMobileTask> getList() {
        return mList;
    }
}
