/*
 * Shows the project creation layout under the shared toolbar; any behaviour comes from that layout
 * and BaseView.
 */
package com.ixnora.ui.activity;

import android.os.Bundle;

import com.ixnora.ui.R;
import com.ixnora.ui.view.BaseView;

public class CreateProjectActivity extends BaseView
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_project);
        initToolbar();
    }


}
