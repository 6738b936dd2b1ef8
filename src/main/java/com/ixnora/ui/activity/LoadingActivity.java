/*
 * Hosts the LoadingFragment and turns its outcome into an activity result. returnResult sets OK or
 * CANCELED and closes the screen, and pressing back counts as a failure.
 */
package com.ixnora.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixnora.ui.R;
import com.ixnora.ui.fragment.LoadingFragment;
import com.ixnora.ui.view.BaseView;

public class LoadingActivity extends BaseView
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_activity);
        initToolbar();

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, so adding it again would stack a second copy.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, LoadingFragment.newInstance())
                    .commit();
        }
    }

    public void returnResult(boolean success)
    {
        Intent returnIntent = new Intent();
        if(success)
        {
            setResult(Activity.RESULT_OK, returnIntent);
        }
        else
        {
            setResult(Activity.RESULT_CANCELED, returnIntent);
        }
        finish();
    }

    @Override
    public void onBackPressed()
    {
        returnResult(false);
    }
}
