/*
 * Base class for the app's fragments. On creation it applies the user's language and obtains the
 * external file access helper. It also provides toolbar setup, a cached user lookup, a title and a
 * camera launcher that saves photos under the configured external path.
 */
package com.ixnora.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.Config;
import com.ixnora.file.ExternalStorageAccess;
import com.ixnora.file.FileAccessFactory;
import com.ixnora.ui.R;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

import java.io.File;

public abstract class BaseFragment extends Fragment {

    private User user;
    /**
     * Stays null when FileAccessFactory throws in onCreate, so subclasses must check it before
     * use.
     */
    protected ExternalStorageAccess fileAccess = null;
    /**
     * Read by initToolbar, so the title must be set before that call to appear in the toolbar.
     */
    private String mTitle = "";

    // Camera capture request code
    protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getUser() fills the user field, so user is non-null inside this block.
        if (getUser() != null) {
            // Userlanguage has highest priority
            AndroidUtils.changeLanguage(user.getLanguage(), getActivity());
        }

        try {
            fileAccess = FileAccessFactory.getInstance();
        } catch (Exception e) {
            Log.w("","Could not create file access instance");
        }
    }

    /**
     * Init toolbar, called from child class after view creation
     * @param view main layout view of child fragment
     * @param menuIcon true if use menu icon as homeAsUp indicator, if false default home icon is used
     */
    protected void initToolbar(View view, boolean menuIcon){
        // The casts require the host to be an AppCompatActivity and the view to contain
        // R.id.toolbar.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mTitle);
            if(menuIcon){
                actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            }
        }
    }

    /**
     * Loaded once through UserLogic and then cached. If that lookup returns null, it is repeated
     * on every call.
     */
    public User getUser() {
        if (user == null) {
            user = new UserLogic().get();
        }
        return user;
    }

    /**
     * The photo is written to EXTERNAL_PATH/photoId.jpg, and the result returns to
     * onActivityResult with request code 100. If the folder cannot be created, the camera is not
     * started and the caller is not told.
     */
    protected void startCamera(String photoId) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = new File(Config.EXTERNAL_PATH);

        if (!dir.exists()) {

            if (!dir.mkdirs()) {
                Log.d("MHG_MOBILE", "failed to create directory");
                return;
            }
        }

        Uri imageUri = Uri.fromFile(new File(dir.getPath(), photoId + ".jpg"));

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setTitle(int stringResource) {
        this.mTitle = getString(stringResource);
    }
}
