/*
 * Shows the activity_work_sort layout and sets up the toolbar through BaseView's initToolbar, with
 * no logic of its own.
 */
package com.ixnora.ui.activity;

import android.os.Bundle;

import com.ixnora.ui.R;
import com.ixnora.ui.view.BaseView;

public class WorkSortActivity extends BaseView
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_sort);

        initToolbar();
    }
}
