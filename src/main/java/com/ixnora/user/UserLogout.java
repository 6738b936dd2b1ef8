package com.ixnora.user;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ixnora.common.LogicResponse;
import com.ixnora.db.DbOpenHelper;

/**
 *
 * To run logout on a new thread.
 * No direct call, but initialized via main activity.
 *
 */
public class UserLogout {

    Context mContext;
    User user;

    private static final String TAG = "UserLogout";

    public UserLogout(Context context)
    {
        // Get parent context from main activity
        this.mContext = context;

        // Get the current user
        this.user = new UserLogic().get();

        // Start logout on a separate thread
        new LogoutTask().execute(this.user);
    }

    private class LogoutTask extends AsyncTask<User, Boolean, Boolean>
    {
        @Override
        protected Boolean doInBackground(User... params) {
            LogicResponse response = new UserLogic().logout(params[0]);

            if(response.isSucceeded()) {

                // Delete database
                mContext.deleteDatabase(DbOpenHelper.DATABASE_NAME);
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();

                // Delete master data configuration files
                mContext.deleteFile("material_type_list");
                mContext.deleteFile("harvesting_method_list");
                mContext.deleteFile("tree_types");
                mContext.deleteFile("destination_list");
                mContext.deleteFile("project_name_list");
            }
            return response.isSucceeded();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
        }
    }
}
