/*
 * Shows work-log entries held as semicolon-separated strings in a list view. Each row has an info
 * panel that opens on tap, and opening one row collapses the others. mList holds the entries and
 * mExpandedItems records which positions are open. mHolders keeps every holder ever inflated so
 * that hideItems can collapse the visible panels. Entries are supplied through setList or addItem,
 * and getView splits each one into date, status and content.
 */
package com.ixnora.ui.adapter;

import android.app.Activity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnora.common.AndroidUtils;
import com.ixnora.model.ArchivedMobileTask;
import com.ixnora.ui.R;

import java.util.ArrayList;

public class MobileWorkLogAdapter extends BaseAdapter {
	private static final String TAG = MobileWorkLogAdapter.class.getSimpleName();

	private final Activity context;
	/**
	 * Grows by one each time getView inflates a new row; recycled rows reuse their existing holder
	 * and are not added again.
	 */
	private ArrayList<WorkLogHolder> mHolders = new ArrayList<WorkLogHolder>();
	private ArrayList<String> mList = new ArrayList<String>();
	/**
	 * Positions that were never appended read as false through get, so such rows count as
	 * collapsed.
	 */
	private SparseBooleanArray mExpandedItems = new SparseBooleanArray();
	private final LayoutInflater inflater;

	public MobileWorkLogAdapter(Activity context) {		
		this.context = context;
		inflater = this.context.getLayoutInflater();
	}

	/**
	 * Throws IndexOutOfBoundsException when position is outside the list.
	 */
	public String remove(int position) {
		return mList.remove(position);
	}

	public void removeTask(ArchivedMobileTask task) {
		// removeAll drops every entry equal to any of the task's work-log items, including
		// repeated copies of the same string.
		mList.removeAll(task.getWorkLogItems());
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	public void addItem(String entry) {
		mList.add(entry);
	}

	@Override
	public String getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an entry's id changes when entries before it are
		// removed.
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final WorkLogHolder holder;
		AndroidUtils.setSelectedLanguage(context);

		// A freshly inflated row always starts collapsed, while a recycled row takes its panel
		// state from mExpandedItems for this position.
		if (view == null) {
			holder = new WorkLogHolder();
			view = inflater.inflate(R.layout.work_log_item_expanded, null);

			holder.expandedInfoLayout = (RelativeLayout)view.findViewById(R.id.work_log_info_layout);
			holder.layout = (RelativeLayout) view.findViewById(R.id.work_log_item_expanded_layout);
			holder.workLogStatus = (TextView) view.findViewById(R.id.work_log_item_status);
			holder.workLogDate = (TextView) view.findViewById(R.id.work_log_item_date);
			holder.workLogContent = (TextView) view.findViewById(R.id.work_log_item_content);

			holder.expandedInfoLayout.setVisibility(View.GONE);

			mHolders.add(holder);

			view.setTag(holder);
		} else {
			holder = (WorkLogHolder) view.getTag();

			if (!mExpandedItems.get(position)) {
				holder.expandedInfoLayout.setVisibility(View.GONE);
			} else {
				holder.expandedInfoLayout.setVisibility(View.VISIBLE);
			}
		}

		// The listener is attached on every bind so that it captures the current position and
		// holder rather than those of an earlier bind.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (holder.expandedInfoLayout.getVisibility() == View.VISIBLE) {
					holder.expandedInfoLayout.setVisibility(View.GONE);
					mExpandedItems.append(position, false);
					Log.d(TAG, "Set to false");
				} else {
					holder.expandedInfoLayout.setVisibility(View.VISIBLE);

					for(int i = 0; i < mList.size(); i++){
						mExpandedItems.append(i, false);
						Log.d(TAG, "This item set to false");
					}

					Log.d(TAG, "Set to true");
					mExpandedItems.append(position, true);
					hideItems(holder);
				}
			}
		});

		String entry = mList.get(position);

		// An entry "a;b;c" yields date "a", status "b" and content "c". fields[0] and fields[1]
		// are read outside the try, so an entry without a non-empty status throws out of getView.
		String[] fields = entry.split(";");

		String date = fields[0];
		String status = fields[1];		
		holder.workLogDate.setText(date);		
		holder.workLogStatus.setText(status);
		// Both failure cases land in the catch. For "a;b" or "a;b;", split drops the trailing
		// empty part, so fields[2] is out of bounds. Empty content would make charAt(-1) throw
		// StringIndexOutOfBoundsException, which is a subclass of IndexOutOfBoundsException.
		try {
			String text = fields[2];
			if(text.charAt(text.length()-1) == '\n')
				text = text.substring(0, text.length()-2);
			holder.workLogContent.setText(text);
		} catch (IndexOutOfBoundsException err) {
			holder.workLogContent.setText(context.getText(R.string.noContent));
		}

		return view;
	}

	// Collapses every holder except the given one; a null holder collapses all of them
	private void hideItems(WorkLogHolder holder) {
		// Holders are compared by identity, and only rows that have already been inflated are
		// affected.
		for (WorkLogHolder tempHolder : mHolders) {
			if (holder != null) {
				if (tempHolder != holder) {
					tempHolder.expandedInfoLayout.setVisibility(View.GONE);
				}
			} else {
				tempHolder.expandedInfoLayout.setVisibility(View.GONE);
			}
		}

	}

	public void setList(ArrayList<String> list) {
		// The entries are copied into a new list, so later changes to the caller's list do not
		// reach the adapter. A false flag is appended for each new index.
		mList = new ArrayList<String>();
		mList.addAll(list);
		for(int i = 0; i < mList.size(); i++)
			mExpandedItems.append(i, false);
	}

	public ArrayList<String> getList() {
		// Returns the adapter's own list rather than a copy, so changes made by the caller alter
		// what the adapter shows.
		return mList;
	}

	/**
	 * Caches the views of one inflated row, looked up once at inflation and reused whenever the
	 * row is recycled.
	 */
	static class WorkLogHolder {
		protected int position;
		protected TextView code;
		protected TextView name;
		protected TextView workLogDate;
		protected TextView workLogStatus;
		protected TextView workLogContent;
		protected RelativeLayout expandedInfoLayout;
		protected RelativeLayout layout;
	}
}
