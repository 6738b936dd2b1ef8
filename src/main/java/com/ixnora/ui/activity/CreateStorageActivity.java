/*
 * Hosts the storage creation screen and routes data to its fragments. Attachment filenames go to
 * the fragment with id create_storage_fragment. Results for camera capture and attachment viewing
 * are passed on to the fragment tagged "quick_menu".
 */
package com.ixnora.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ixnora.common.AndroidUtils;
import com.ixnora.ui.R;
import com.ixnora.ui.fragment.CreateStorageFragment;
import com.ixnora.ui.fragment.TaskQuickMenuFragment;
import com.ixnora.ui.view.BaseView;

public class CreateStorageActivity extends BaseView
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_storage_activity);
        initToolbar();
    }

    /**
     * Has no effect when the fragment is not found in the layout.
     */
    public void setFileAttachments(String data)
    {
        CreateStorageFragment fragment = (CreateStorageFragment)getSupportFragmentManager()
                .findFragmentById(R.id.create_storage_fragment);
        if(fragment != null)
        {
            fragment.setAttachmentFilenameList(data);
        }
    }

    protected static final int REQUEST_VIEW_ATTACHMENTS = 10145;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        TaskQuickMenuFragment fragment = (TaskQuickMenuFragment)getSupportFragmentManager()
                .findFragmentByTag("quick_menu");

        // Only these two request codes are forwarded, and only while the quick menu fragment is
        // attached to the activity. Any other result stops at the superclass call.
        switch (requestCode)
        {
            case(AndroidUtils.REQUEST_CAMERA_IMAGE_CAPTURE):
            {
                if (fragment.isAdded())
                {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
            case(REQUEST_VIEW_ATTACHMENTS):
            {
                if (fragment.isAdded())
                {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
        }
    }
}
