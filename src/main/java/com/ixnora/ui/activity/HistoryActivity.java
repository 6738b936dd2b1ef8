package com.ixnora.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixnora.ui.R;
import com.ixnora.ui.fragment.HistoryFragment;
import com.ixnora.ui.view.BaseView;

/**
 * Hosts HistoryFragment, the list of archived work orders. The fragment's layout has the toolbar;
 * its home button closes this screen.
 */
public class HistoryActivity extends BaseView
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_activity);

        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, HistoryFragment.newInstance())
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
