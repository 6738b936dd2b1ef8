/*
 * Binds to the tracking service when the fragment is created and lets the user start or stop a GPS
 * tracking session with one button. Starting first checks the GPS provider, then whether a stored
 * track from an earlier session is left over, which the user can discard or upload. Otherwise it
 * asks for a track name and runs a background task that starts the service and waits up to a
 * minute for a first location fix. While tracking runs, a one-second timer polls the bound service
 * and refreshes the status light and message text, posting view changes to the UI thread. Binding
 * state, the loaded track and the pending GPS-settings flag are fields shared by the dialogs,
 * tasks and callbacks.
 */
package com.ixnora.ui.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnora.common.AndroidUtils;
import com.ixnora.connection.ConnectionUtils;
import com.ixnora.location.Track;
import com.ixnora.location.TrackLogic;
import com.ixnora.location.TrackingService;
import com.ixnora.ui.MessageHandler;
import com.ixnora.ui.R;
import com.ixnora.ui.dialog.MobileNetworkSettingsDialog;
import com.ixnora.ui.dialog.ProgressDialogFragment;
import com.ixnora.ui.view.CustomAlertBuilder;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class TrackingFragment extends BaseFragment implements ServiceConnection {

    public static final String TAG = "TrackingFragment";

    /**
     * UpdateViewTask reads the service status and messages once per period.
     */
    private static final long UPDATE_VIEW_INTERVAL = 1000;  // co sekundę

    /**
     * StartTrackingTask polls once a second, so this allows about 60 polls for a first fix.
     */
    private static final long START_TRACKING_TIME_LIMIT = 60000; // milisekundy, 1 min

    private static final int REQUEST_REPLACE_PREVIOUS_TRACK = 8473;

    private static TrackingFragment instance;

    private Context mContext = null;

    /**
     * Stays null until onServiceConnected runs. The button handler checks for null, but
     * startTrackingCommand and the tasks dereference it directly, so they require binding to have
     * finished.
     */
    private TrackingService trackingService;
    /**
     * Set true on connect and false on disconnect or in onDestroy. UpdateViewTask skips its tick
     * while it is false.
     */
    private boolean boundedToTrackingService = false;

    private TextView trackingData = null;
    private TextView trackingTime = null;
    private ImageView trackingStatus = null;
    private Button trackingBtn = null;

    /**
     * Loads, sends and deletes the stored leftover track.
     */
    final TrackLogic trackLogic = new TrackLogic();
    /**
     * The leftover track returned by trackLogic.get(). The discard and upload actions of the
     * incomplete-track dialog both work on this same object, so it is set before that dialog is
     * shown.
     */
    private Track track = null;

    /**
     * Non-null only while view updating runs. startUpdatingView and stopUpdatingView use it as the
     * running flag, so repeated calls do nothing.
     */
    private Timer updateViewTimer = null;
    private UpdateViewTask updateViewTask = null;

    //TODO: to jest zmienna pomocnicza do wywołania akcji po zwróceniu kontroli z ustawień GPS.
    private boolean trackingCallWaiting = false;
    /**
     * Set true when the incomplete-track dialog is shown, and false after a discard or a
     * successful upload.
     */
    private boolean incompleteTrack = false;
    /**
     * Holds the name of a track whose start failed. It is cleared when view updating starts.
     */
    private String trackingEventName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so the service can be unbound in onDestroy and started or stopped from the tasks.
        mContext = getActivity();

        Intent intent = new Intent(getActivity(), TrackingService.class);
        // BIND_AUTO_CREATE creates the service if needed. The binder arrives later in
        // onServiceConnected.
        mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tracking_fragment,
                container, false);

        setTitle(getString(R.string.tracking));

        initToolbar(rootView, true);

        trackingData = (TextView)rootView.findViewById(R.id.tracking_data);
        trackingTime = (TextView)rootView.findViewById(R.id.tracking_time);
        trackingStatus = (ImageView)rootView.findViewById(R.id.tracking_status_img);
        trackingBtn = (Button)rootView.findViewById(R.id.tracking_btn);

        trackingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button toggles once the service is bound. A running session is stopped, and
                // anything else goes through the start flow with its GPS and leftover-track checks.
                if (trackingService == null) {
                    return;
                }
                if (trackingService.isTrackingOn()) {
                    new StopTrackingTask().execute();
                } else {
                    startTrackingCommand();
                }

            }
        });

        // Applies the stored user's language to the activity, and leaves it unchanged when no user
        // is stored. The same step recurs before each dialog and on every timer tick.
        final UserLogic userLogic = new UserLogic();
        final User user = userLogic.get();
        if (user != null) {
            AndroidUtils.changeLanguage(user.getLanguage(), getActivity());
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // On return from the GPS settings, a deferred start is retried only if trackingCallWaiting
        // is set and the location connection is bound. If GPS is still unavailable, a warning is
        // shown instead.
        if (trackingService != null && trackingService.locationConnection != null
            && trackingService.locationConnection.isBounded() && trackingCallWaiting) {

            if (trackingService.locationConnection.isGpsProviderAvailable()) {
                startTrackingCommand();
            } else {
                MessageHandler.showMessageDialog(getActivity(),
                        R.string.gpsConnectionFailed, MessageHandler.WARNING);
            }

        }
        // Cleared unconditionally, so one return to the fragment triggers at most one retry.
        trackingCallWaiting = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {

        // Unbinds only after a connection was reported, because unbindService throws
        // IllegalArgumentException for a connection that is not registered.
        if (boundedToTrackingService) {
            mContext.unbindService(this);
            boundedToTrackingService = false;
        }

        // Cancels the refresh timer so its ticks stop reaching this fragment's views.
        stopUpdatingView();
        super.onDestroy();
    }

    /**
     * Asks what to do with the track in the field track. OK discards it and reruns the start flow.
     * Cancel uploads it when a network is available, and otherwise opens the mobile network
     * settings dialog.
     */
    private void showIncompleteTrackingDialog() {

        final UserLogic userLogic = new UserLogic();
        final User user = userLogic.get();
        if (user != null) {
            AndroidUtils.changeLanguage(user.getLanguage(), getActivity());
        }

        CustomAlertBuilder alert = new CustomAlertBuilder(getActivity());

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Deleting first matters because startTrackingCommand reloads the stored track and
                // reopens this dialog whenever it finds one.
                trackLogic.delete(track);
                incompleteTrack = false;
                startTrackingCommand();

                // After the start flow, the location connection is started with true. The waiting
                // flag then follows GPS availability, so onStart retries only when the user was
                // sent to the settings.
                trackingService.locationConnection.start(true);
                // Only a start that went to the GPS settings waits for the return from them.
                trackingCallWaiting = !trackingService.locationConnection.isGpsProviderAvailable();
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The upload needs a network. The track is given the current user before
                // SendTrackTask sends it.
                if (ConnectionUtils.haveNetworkConnection(getActivity())) {
                    track.setUser(getUser());
                    new SendTrackTask().execute();
                } else {
                    new MobileNetworkSettingsDialog(getActivity());
                }
            }
        });

        alert.setMessage(getText(R.string.rewriteTrack));
        alert.setIcon(R.drawable.action_about);
        alert.setTitle(getText(R.string.info));

        alert.setCancelable(false);
        alert.create();

        AndroidUtils.checkDialogStyles(alert.show());
    }

    /**
     * Takes one of three branches. Without a GPS provider, it offers to start the location
     * connection and marks the start as waiting. With a stored track, it shows the
     * incomplete-track dialog. Otherwise it asks for a name and starts StartTrackingTask.
     */
    private void startTrackingCommand() {

        final UserLogic userLogic = new UserLogic();
        final User user = userLogic.get();
        if (user != null) {
            AndroidUtils.changeLanguage(user.getLanguage(), getActivity());
        }

        if (!trackingService.locationConnection.isGpsProviderAvailable()) {
            CustomAlertBuilder alert = new CustomAlertBuilder(getActivity());

            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    trackingService.locationConnection.start(true);
                    // onStart sees this flag when the fragment starts again and reruns this
                    // method.
                    trackingCallWaiting = true;
                }
            });

            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.setMessage(getText(R.string.enableGps));
            alert.setIcon(R.drawable.action_about);
            alert.setTitle(getText(R.string.info));

            alert.setCancelable(false);
            alert.create();

            AndroidUtils.checkDialogStyles(alert.show());

        } else {
            // A stored track must be resolved before a new session can start.
            track = trackLogic.get();

            if (track != null) {
                incompleteTrack = true;
                showIncompleteTrackingDialog();
            } else {

                final View entryView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.dialog_view_start_tracking, null);

                CustomAlertBuilder alert = new CustomAlertBuilder(getActivity());

                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The typed name reaches the service as the "track_name" extra of the
                        // start intent. An empty field gives an empty name.
                        final String trackName = ((EditText) entryView.findViewById(R.id.trackingEventName)).getText().toString();

                        Bundle data = new Bundle();
                        data.putString("track_name", trackName);

                        new StartTrackingTask().execute(data);
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                alert.setMessage(null);
                alert.setIcon(R.drawable.action_about);
                alert.setTitle(null);

                alert.setCancelable(false);
                alert.setView(entryView);

                alert.create();

                AndroidUtils.checkDialogStyles(alert.show());
            }

        }
    }

    /**
     * Shows a cancellable progress dialog and starts the service with the bundle as extras. It
     * then polls off the UI thread for a first location, and in onPostExecute judges from the
     * service status whether the start succeeded.
     */
    private class StartTrackingTask extends AsyncTask<Bundle, Void, Void> {

        private ProgressDialogFragment dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogFragment.newInstance(null, getString(R.string.satellitesScanning));
            dialog.setCancelable(false);
            dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(true) interrupts the polling sleep, so doInBackground returns early.
                    // AsyncTask then calls onCancelled instead of onPostExecute, so the stop and
                    // cleanup are done here.
                    cancel(true);
                    trackingService.stopTracking();
                    mContext.stopService(new Intent(getActivity(), TrackingService.class));
                    stopUpdatingView();
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "startTrackingDialog");
        }

        @Override
        protected Void doInBackground(Bundle... data) {

            // A null bundle returns without starting the service, and onPostExecute still runs its
            // status check.
            if (data[0] == null) {
                return null;
            }

            Intent serviceIntent = new Intent(getActivity(), TrackingService.class);
            serviceIntent.putExtras(data[0]);
            mContext.startService(serviceIntent);

            // Example: with a fix arriving after 4.5 s, the poll at about 5 s sees it and returns.
            // Without a fix, the loop ends after about 60 one-second sleeps.
            Long startTime = Calendar.getInstance().getTimeInMillis();

            // wait up to the limit for the first location fix
            while (Calendar.getInstance().getTimeInMillis() - startTime < START_TRACKING_TIME_LIMIT) {
                Location locationAtLastUpdate = trackingService.getLocationAtLastUpdate();

                if (locationAtLastUpdate != null) {
                    return null;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt, as sent by cancel(true), ends the wait at once.
                    return null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismisses only while the dialog is still shown.
            if (dialog.getShowsDialog()) {
                dialog.dismiss();
            }

            // Only MOVING or STATIONARY counts as a successful start. Any other status after the
            // wait, including no fix within the limit, stops the service again.
            if (trackingService.isTrackingOn() &&
                    (TrackingService.MOVING == trackingService.getTrackingStatus() ||
                            TrackingService.STATIONARY == trackingService.getTrackingStatus())) {

                startUpdatingView();
            } else {
                // The name is read before stopping the service, and it stays in trackingEventName
                // until the next successful start.
                trackingEventName = trackingService.getTrack().getName();
                trackingService.stopTracking();
                mContext.stopService(new Intent(getActivity(), TrackingService.class));
                stopUpdatingView();
                MessageHandler.showMessageDialog(getActivity(),
                        R.string.gpsConnectionFailed, MessageHandler.WARNING, true);
            }
        }

    }

    /**
     * Stops tracking and the service off the UI thread behind a progress dialog. The result is the
     * return value of stopService.
     */
    private class StopTrackingTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialogFragment dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogFragment.newInstance(null, getString(R.string.trackingOff));
            dialog.setCancelable(false);
            dialog.show(getActivity().getSupportFragmentManager(), "stopTrackingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... data) {
            trackingService.stopTracking();
            // stopUpdatingView changes views only through post, so it can run on this background
            // thread.
            stopUpdatingView();
            return mContext.stopService(new Intent(getActivity(), TrackingService.class));
        }

        @Override
        protected void onCancelled() {
            if (dialog.getShowsDialog()) {
                dialog.dismiss();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (dialog.getShowsDialog()) {
                dialog.dismiss();
            }
            // Clears the last shown service messages once tracking has stopped.
            trackingData.setText("");
        }

    }

    /**
     * Uploads the leftover track behind a progress dialog. On success the local copy is deleted
     * and the flag cleared. On failure the track is kept and an error dialog is shown, so the same
     * choice is offered again on a later start.
     */
    private class SendTrackTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialogFragment dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogFragment.newInstance(null,
                    TrackingFragment.this.getString(R.string.sendingData));
            dialog.setCancelable(false);
            dialog.show(TrackingFragment.this.getActivity().getSupportFragmentManager(), "sendingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... data) {
            // The Boolean result is the isSucceeded value of the response from trackLogic.send.
            return trackLogic.send(track, "saveOfflineTrackRecords", true).isSucceeded();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (dialog.getShowsDialog()) {
                dialog.dismiss();
            }
            if (result) {
                incompleteTrack = false;
                trackLogic.delete(track);
                // The success toast is shown only while the fragment is visible.
                if (isVisible()) {
                    Toast.makeText(mContext, R.string.dataSendSuccess,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                MessageHandler.showErrorDialog(getActivity(), R.string.saveFailed);
            }
        }

    }

    /**
     * The timer fires at once and then every second. A second call while it runs returns early, so
     * at most one timer exists. A running session also clears the name kept from a failed start.
     */
    private void startUpdatingView() {
        if (updateViewTimer != null) {
            return;
        }

        // The text is set through post, so it reaches the button on the UI thread from any caller.
        trackingBtn.post(new Runnable() {
            @Override
            public void run() {
                trackingBtn.setText(getText(R.string.trackingOff));
            }
        });

        updateViewTimer = new Timer();
        updateViewTask = new UpdateViewTask();
        updateViewTimer.schedule(updateViewTask, 0, UPDATE_VIEW_INTERVAL);

        trackingEventName = null;
    }

    private void stopUpdatingView() {
        if (updateViewTimer == null) {
            return;
        }

        // The button text is reset only while the fragment is visible, but the timer is cancelled
        // in every case.
        if (isVisible()) {
            trackingBtn.post(new Runnable() {
                @Override
                public void run() {
                    trackingBtn.setText(getText(R.string.trackingOn));
                }
            });
        }

        // cancel stops future runs and purge drops the cancelled tasks. The fields are nulled so
        // that the next startUpdatingView builds a fresh timer.
        updateViewTimer.cancel();
        updateViewTimer.purge();
        updateViewTimer = null;
        updateViewTask.cancel();
        updateViewTask = null;
        // The status light returns to gray whenever updating stops.
        updateTrackingStatusIcon(R.drawable.gray_light);
    }

    private void updateTrackingStatusIcon(final int imgId) {
        trackingStatus.post(new Runnable() {
            @Override
            public void run() {
                trackingStatus.setImageResource(imgId);
            }
        });
    }

    /**
     * Runs on the Timer thread. Each tick returns early unless the service is bound and tracking.
     * It maps the status code to a light and posts the icon only when the light changes. Once a
     * fix with a positive time exists, it joins the service messages into one text and posts it.
     */
    private class UpdateViewTask extends TimerTask {
        final long lastTime = 0;
        String lastMsg = "";
        int resourceId = R.drawable.gray_light;
        /**
         * Holds the last posted light. Example: the statuses orange, orange, green give two posts,
         * one for the change from gray to orange and one for the change to green.
         */
        int currentResourceId = R.drawable.gray_light;

        private UpdateViewTask() {
        }

        @Override
        public void run() {
            final UserLogic userLogic = new UserLogic();
            final User user = userLogic.get();
            if (user != null) {
                AndroidUtils.changeLanguage(user.getLanguage(), getActivity());
            }

            if (!boundedToTrackingService) {
                return;
            }

            if (!trackingService.isTrackingOn()) {
                return;
            }

            // map the service's tracking status code to a status light
            switch (trackingService.getTrackingStatus()) {

                // STATIONARY and MOVING are the same ones StartTrackingTask accepts as success.
                // Codes not listed leave the previous colour.
                case TrackingService.WAITING_SATELLITES:
                    this.resourceId = R.drawable.orange_light;
                    break;
                case TrackingService.STATIONARY:
                    this.resourceId = R.drawable.green_light;
                    break;
                case TrackingService.MOVING:
                    this.resourceId = R.drawable.green_light;
                    break;
                case TrackingService.GPS_NOT_STARTED:
                    this.resourceId = R.drawable.gray_light;
                    break;
                case TrackingService.GPS_OUT_OF_SERVICE:
                    this.resourceId = R.drawable.gray_light;
                    break;
                default:
                    //do nothing
            }

            if (currentResourceId != resourceId) {
                currentResourceId = resourceId;
                updateTrackingStatusIcon(currentResourceId);
            }

            Location locationAtLastUpdate = trackingService.getLocationAtLastUpdate();

            // A location with time zero or less counts as no fix yet, and the message text is left
            // unchanged.
            if (locationAtLastUpdate == null || locationAtLastUpdate.getTime() <= 0) {
                return;
            }

            if (trackingService.messages == null || trackingService.messages.isEmpty()) {
                return;
            }

            // Each message is appended with a newline. lastMsg is cleared only inside the posted
            // runnable, after the text has been shown.
            for (String msg : trackingService.messages) {
                lastMsg += msg + "\n";
            }

            trackingData.post(new Runnable() {
                @Override
                public void run() {
                    trackingData.setText(lastMsg);
                    lastMsg = "";
                }
            });
        }
    }

    /**
     * If tracking is already running, as when the fragment is recreated while the service runs,
     * view updating resumes. Otherwise a leftover track triggers the incomplete-track dialog, but
     * only while the fragment is visible.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        TrackingService.TrackingBinder binder = (TrackingService.TrackingBinder)service;
        trackingService = binder.getService();
        boundedToTrackingService = true;

        if (trackingService.isTrackingOn()) {
            startUpdatingView();
        } else {
            track = trackLogic.get();
            if (track != null && isVisible()) {
                incompleteTrack = true;
                showIncompleteTrackingDialog();
            }
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag changes, and the timer ticks return early while it is false.
        boundedToTrackingService = false;
    }
}
