package com.ixnora.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixnora.ui.R;
import com.ixnora.ui.fragment.TaskHistoryFragment;
import com.ixnora.ui.view.BaseView;

/**
 * Hosts TaskHistoryFragment, the work log of one archived work order. The fragment reads the
 * extras "id" (archived task id, int) and "taskName" (title) from this activity's intent. The
 * fragment's layout has the toolbar; its home button closes this screen.
 */
public class TaskHistoryActivity extends BaseView
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_activity);

        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, TaskHistoryFragment.newInstance())
                    .commit();
        }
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
