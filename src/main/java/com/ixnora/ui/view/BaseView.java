package com.ixnora.ui.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.ixnora.common.Config;
import com.ixnora.file.ExternalStorageAccess;
import com.ixnora.file.FileAccessFactory;
import com.ixnora.ui.R;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

import java.io.File;

/**
 * This activity functions will be in each activity, because GUI will always get user information etc.
 * Every function that will be used both in MainActivity and for example in LandingActivity will be placed here
 *
 */

public abstract class BaseView extends AppCompatActivity {

    private static final String TAG = "BaseView";

    // Activity request constants
    protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    protected static final int REQUEST_VIEW_ATTACHMENTS = 10145;

    private User user; // User object to get user information locally

    /**
     * Variable to hold visible activity title
     */
    private String mTitle = "";

    /**
     * File access instance
     */
    protected ExternalStorageAccess fileAccess = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            this.fileAccess = FileAccessFactory.getInstance();
        } catch (Exception ex) {
            Log.w(TAG, "Could not create file access instance");

        }
    }

    /**
     * Initialize toolbar with back button
     */
    protected void initToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab  = getSupportActionBar();

        // Set up the toolbar
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);

            if(!mTitle.equals("")) {
                ab.setTitle(mTitle);
            }
        }
    }

    /**
     * getting user from UserLogic
     * @return User object
     */
    public User getLoggedUser() {

        if (user == null) {
            user = new UserLogic().get();
        }

        return user;
    }

    /**
     * Start camera when user pressed take picture or camera icon button
     *
     * @param filename sets image file name according to feature id
     */
    protected void startCamera(String filename) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File folder = new File(Config.EXTERNAL_PATH);

        // Check that directory is created if not create
        if (!folder.exists()) {
            if(!folder.mkdirs()) {
                Log.d("MHG_MOBILE", "failed to create directory");
                return;
            }
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
                    new File(folder.getPath(), filename + ".jpg")));

        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * setting the title for all activities
     *
     * @param title taken from base activities
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * setting the title for activities
     *
     * @param title taken from base activities
     */
    @Override
    public void setTitle(int title) {
        mTitle = getString(title);
    }
}
