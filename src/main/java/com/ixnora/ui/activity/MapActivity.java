package com.ixnora.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixnora.ui.R;
import com.ixnora.ui.view.BaseView;

/**
 * Hosts MapFragment (R.id.map_fragment) outside the main screen. The fragment reads this
 * activity's extras: "mapType" ("singleTask") with "mobileType" "task" ("mobileId" long,
 * "taskName"), "storage" ("storageId" long) or "historyTask" ("historyTaskId" int); without
 * extras it shows all tasks and storages. The fragment's layout has the toolbar; its home button
 * closes this screen.
 */
public class MapActivity extends BaseView
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
