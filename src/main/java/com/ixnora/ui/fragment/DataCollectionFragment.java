/*
 * Lists data-collection tasks on top of BaseTaskFragment: initFragment installs one adapter,
 * openTaskList fills it through an OpenDataCollectionList task, and both the refresh menu item and
 * a tap on a task not yet downloaded call synchronizeTaskList.
 */
package com.ixnora.ui.fragment;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixnora.model.MobileTask;
import com.ixnora.ui.R;
import com.ixnora.ui.adapter.DataCollectionAdapter;
import com.ixnora.ui.asynctask.OpenDataCollectionList;

public class DataCollectionFragment extends BaseTaskFragment {

	@Override
	void initFragment() {
       setTitle(getString(R.string.dataCollection));

        DataCollectionAdapter adapter = new DataCollectionAdapter(this);
		setListAdapter(adapter);
		// The same adapter goes to the ListView and to the base class, where openTaskList reads it
		// back with getAdapter.
		setAdapter(adapter);
	}

	@Override
    public void openTaskList() {
        new OpenDataCollectionList(getAdapter(), this, this).execute();
    }
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.data_collection_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_refresh:
        {
            synchronizeTaskList();
        	return true;
        }
        }
        return super.onOptionsItemSelected(item);
    }

    
    @Override
	void onListItemClick(MobileTask mobileTask) {

    	// A downloaded task opens for data entry; any other tap starts a sync instead.
    	if (!mobileTask.isTaskDownloaded()) {
	    	synchronizeTaskList();
    	}
    	else {
    		addTaskData(mobileTask);
    	}
    }
}
