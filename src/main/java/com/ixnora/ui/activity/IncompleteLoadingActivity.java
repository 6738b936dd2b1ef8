package com.ixnora.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixnora.common.AndroidUtils;
import com.ixnora.ui.R;
import com.ixnora.ui.view.BaseView;

/**
 * Hosts the static IncompleteLoadingFragment, the list of loadings that are not completed, under
 * this screen's toolbar. Callers ignore the result.
 */
public class IncompleteLoadingActivity extends BaseView
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AndroidUtils.setSelectedLanguage(this);
        setContentView(R.layout.incomplete_loading_activity);
        setTitle(R.string.ui_incomplete_loadings);
        initToolbar();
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
