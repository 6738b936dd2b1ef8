/*
 * Lists work sort names in a RecyclerView from the adapter's own copy of the data. Each row is
 * made clickable when its holder is created, and clicks are forwarded with the row's adapter
 * position to a listener set through setOnItemClickListener. updateListData replaces the contents
 * and rebinds every row.
 */
package com.ixnora.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnora.model.MobileTaskWorkSort;
import com.ixnora.ui.R;

import java.util.ArrayList;
import java.util.List;

public class WorkSortRecyclerAdapter extends RecyclerView.Adapter<WorkSortRecyclerAdapter.ViewHolder> {
    /**
     * Filled by copying from the constructor and updateListData arguments, so the caller's list is
     * never held directly.
     */
    ArrayList<MobileTaskWorkSort> mList = new ArrayList<>();
    /**
     * Being static, one listener is shared by every instance of this adapter, and setting it on
     * one replaces it for all. It must be set before any row is clicked.
     */
    private static OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }
    public WorkSortRecyclerAdapter(List<MobileTaskWorkSort> list) {
        mList.addAll(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.work_sort_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mWorkSortName.setText(mList.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public MobileTaskWorkSort getItem(int position) {
        return mList.get(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mWorkSortName;

        public ViewHolder(View itemView) {
            super(itemView);
            mWorkSortName = (TextView) itemView.findViewById(R.id.work_sort_title);
            // The whole row, not just the title, receives the click.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION when the item is being
            // removed and the layout has not yet been updated.
            mItemClickListener.onItemClick(getAdapterPosition(), view);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        WorkSortRecyclerAdapter.mItemClickListener = listener;
    }

    public void updateListData(List<MobileTaskWorkSort> list) {
        mList.clear();
        mList.addAll(list);
        // Rebinds every row, since no finer change range is reported.
        this.notifyDataSetChanged();
    }
}
