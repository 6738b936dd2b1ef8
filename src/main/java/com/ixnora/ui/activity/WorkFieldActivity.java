package com.ixnora.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.ixnora.common.AndroidUtils;
import com.ixnora.ui.R;
import com.ixnora.ui.view.BaseView;

/**
 * Screen titled with the "workSortName" extra; the title is empty when that extra is absent.
 */
public class WorkFieldActivity extends BaseView
{
    private static final int REQUEST_SAMPLE_PLOT = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_field);
        setTitle(getWorkSortName());
        initToolbar();
    }

    /**
     * Returns the "name" extra, or "" when there are no extras or the key is missing.
     */
    private String getMobileTaskName() {
        String result = "";

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("name")) {
                result = bundle.getString("name");
            }
        }

        return result;
    }

    private String getWorkSortName() {
        String result = "";

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("workSortName")) {
                result = bundle.getString("workSortName");
            }
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    // This is called back when an invoked activity finished executing
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 passes an OK result on and closes this screen. The camera request is forwarded to the
        // fragment tagged "quick_menu" when one exists.
        switch (requestCode)
        {
            case 0:
                if(resultCode == RESULT_OK)
                {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case AndroidUtils.REQUEST_CAMERA_IMAGE_CAPTURE:
                Fragment f = getSupportFragmentManager().findFragmentByTag("quick_menu");

                if(f != null)
                {
                    f.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

}
