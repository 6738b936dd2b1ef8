package com.ixnora.sync;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixnora.common.Config;
import com.ixnora.connection.ConnectionUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Syncs the task list with the server and uploads finished work in the background, once every
 * interval chosen in the "task_sync_time" preference, while the device is online. MainActivity
 * starts it while the "sync" preference is on and stops it otherwise and when it is destroyed.
 */
public class TaskListSyncService extends Service {

    private static final String TAG = "TaskListSyncService";

    /**
     * The preference holds an index into Config.AUTOUPDATE_TASKLIST_INTERVALS.
     */
    private static final String PREF_TASK_SYNC_TIME = "task_sync_time";
    private static final String DEFAULT_TASK_SYNC_TIME = "0";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so runs never overlap.
     */
    private ExecutorService mExecutor;
    private Future<?> mSyncRun = null;
    /**
     * Interval of the running schedule in ms, 0 while none is running.
     */
    private int mSyncInterval = 0;

    /**
     * Runs on the main thread at every interval and hands the sync to the executor. A run still
     * going when the next tick comes is not doubled.
     */
    private final Runnable mSyncTick = new Runnable() {
        @Override
        public void run() {
            if (mSyncRun == null || mSyncRun.isDone()) {
                mSyncRun = mExecutor.submit(new TaskListSync());
            }
            mHandler.postDelayed(this, mSyncInterval);
        }
    };

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int interval = getSyncInterval();
        // MainActivity sends a start command on every preference change. The schedule is only
        // replaced when the chosen interval changed, so there is never a second one. The first run
        // comes one interval after the start.
        if (interval != mSyncInterval) {
            Log.i(TAG, "Sync interval " + interval + " ms");
            mHandler.removeCallbacks(mSyncTick);
            mSyncInterval = interval;
            mHandler.postDelayed(mSyncTick, mSyncInterval);
        }
        // Not restarted after the process was killed: the sync needs MainActivity, which starts
        // the service again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        mHandler.removeCallbacks(mSyncTick);
        mSyncInterval = 0;
        // A run in progress is finished, no new one starts.
        mExecutor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private int getSyncInterval() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int index = Integer.parseInt(preferences.getString(PREF_TASK_SYNC_TIME, DEFAULT_TASK_SYNC_TIME));
        return Config.AUTOUPDATE_TASKLIST_INTERVALS[index];
    }

    /**
     * Same steps as SynchronizeTasks: the task list first, then the upload of completed tasks.
     * Skipped while offline.
     */
    private class TaskListSync implements Runnable {
        @Override
        public void run() {
            if (!ConnectionUtils.haveNetworkConnection(getApplicationContext())) {
                Log.d(TAG, "No network connection, sync skipped");
                return;
            }
            try {
                MobileServerSync mobileServerSync = new MobileServerSync(TaskListSyncService.this);
                mobileServerSync.syncTaskList();
                mobileServerSync.uploadCompletedTasks();
            } catch (Exception e) {
                // A failed run is logged and the next interval tries again.
                Log.e(TAG, "Sync failed", e);
            }
        }
    }
}
