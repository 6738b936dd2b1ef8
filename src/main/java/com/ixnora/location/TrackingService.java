/*
 * Records a GPS track while the service runs: onCreate binds LocationService, and onStartCommand
 * starts a track, posts a notification and schedules the nested Tracking task on a Timer. Each
 * tick reads the latest fix through locationConnection, updates trackingStatus and, when movement,
 * stopping, turning, distance or elapsed time calls for it, reports an event to saveTrackRecord.
 * saveTrackRecord adds a record only when the same event comes twice in a row, and it sends or
 * stores the buffered records once five or more are held. stopTracking cancels the timer, adds a
 * final record, uploads or stores the rest and clears the per-track state. The timer thread and
 * bound clients share the location fields, track, messages and trackingStatus.
 */
package com.ixnora.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.ixnora.common.AndroidUtils;
import com.ixnora.common.SystemOfMeasurements;
import com.ixnora.connection.ConnectionUtils;
import com.ixnora.ui.R;
import com.ixnora.ui.activity.MainActivity;
import com.ixnora.user.User;
import com.ixnora.user.UserLogic;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class TrackingService extends Service {
    /**
     * String message to pass to service
     */
    public static final String PARAM_TRACKING_MODE = "tracking_mode";
    public static final String PARAM_TRACK_NAME = "track_name";

    public static final String TAG = "TrackingService";

    /**
     * Values of trackingStatus returned by getTrackingStatus: negative values mean there is no
     * usable GPS source, positive ones describe the state of the fix.
     */
    public static final int GPS_OUT_OF_SERVICE = -1;
    public static final int GPS_NOT_STARTED = -2;
    public static final int WAITING_SATELLITES = 1;
    public static final int SATELLITES_LOST = 2;
    public static final int STATIONARY = 3;
    public static final int MOVING = 4;

    /**
     * Event codes passed from the timer task to saveTrackRecord; UNASSIGNED_EVENT matches none of
     * them, so after a save the next event of any type must be reported twice.
     */
    private static final int MOVING_STOP_EVENT = 1;
    private static final int MOVING_START_EVENT = 2;
    private static final int DISTANCE_EXCEEDED_EVENT = 3;
    private static final int TIME_LIMIT_EVENT = 4;
    private static final int TURNING_EVENT = 5;
    private static final int LIGHT_TURNING_EVENT = 6;
    private static final int UNASSIGNED_EVENT = -1;

    /**
     * Bearing trend of the last tick, kept in Tracking.direction so that a turn is only seen when
     * two ticks in a row change the bearing the same way.
     */
    private static final int HEADING_DECREASES = -1;
    private static final int HEADING_INCREASES = 1;
    private static final int HEADING_NOT_CHANGED = 0;

    /**
     * The first tick runs at once, then every 1200 ms. TIMER_TRIGGER_LIMIT counts event-free
     * ticks, so at 1200 ms the limit of 50 is reached after about 60 s.
     */
    private static final long PERIOD = 1200;
    private static final long DELAY = 0;
    private static final int TIMER_TRIGGER_LIMIT = 50;
    private static final String NOTIFICATION_CHANNEL_ID = "MHG_MOBILE_CHANNEL_ID";

    private LocationUtils utils = new LocationUtils();
    public LocationConnection locationConnection = new LocationConnection();
    /**
     * Newest-first list of at most five "timestamp: trigger" lines; it is created on the first
     * save, so it is null until then.
     */
    public ArrayList<String> messages;

    private TrackLogic trackLogic = new TrackLogic();
    private Timer timer = null;
    private Tracking trackingTimerTask = null;
    private boolean offline = false;
    private boolean trackingOn = false;
    private IBinder mBinder = new TrackingBinder();
    /**
     * lastLocation is the fix from the previous tick, currentLocation the fix from this tick, and
     * locationAtLastUpdate the fix behind the last saved record; stopTracking sets all three to
     * null.
     */
    private Location lastLocation = null, currentLocation = null, locationAtLastUpdate = null;
    private Track track = null;
    /**
     * timerCounter counts ticks with no event since the last added record; the other two counters
     * only ever grow.
     */
    private int timerCounter = 0, bufferedTrackRecords = 0, savedTrackRecords = 0;
    /**
     * averageSpeed is in m/s and is a running mean over the ticks taken while not stopped.
     */
    private float averageSpeed = 0, totalDistance = 0;
    private long trackingStartTime = 0;
    /**
     * lastEvent starts as MOVING_START_EVENT, so the first start event of a fresh service is saved
     * on its first report.
     */
    private int lastEvent = MOVING_START_EVENT, eventCounter = 0, errorCounter = 0;
    /**
     * Set by a saved stop event and cleared by a saved start event; it decides which checks a tick
     * runs and whether the speed counts toward averageSpeed.
     */
    private boolean stopped = false;
    private final static int TRACKING_ON_NOTIFICATION_ID = 984238472;
    private int trackingStatus = GPS_NOT_STARTED;

    NotificationManager mNotificationManager = null;
    Notification trackingOnNotification = null;
    PendingIntent trackingViewIntent = null;

    /**
     * Returned from onBind so that clients in the same process can call this service's methods
     * directly.
     */
    public class TrackingBinder extends Binder {
        public TrackingService getService() {
            return TrackingService.this;
        }
    }

    /**
     * The binding completes asynchronously, which is why each timer tick checks
     * locationConnection.isBounded before reading a location.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        Intent intent = new Intent(this, LocationService.class);
        intent.putExtra(LocationService.STARTUP_TYPE, false);
        bindService(intent, locationConnection, Context.BIND_AUTO_CREATE);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // True means offline: batches are inserted locally instead of sent. The default is online,
        // also when the system restarts the service with a null intent.
        offline = intent != null && intent.getBooleanExtra(PARAM_TRACKING_MODE, false);

        // Ignored while tracking is already on, so a repeated start keeps the current track and
        // name. A restart with a null intent starts an unnamed track.
        startTracking(intent != null ? intent.getStringExtra(PARAM_TRACK_NAME) : null);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Overrides the Context method, so this runs only when stopService is called on this service's
     * own context; tracking ends before the stop request goes out.
     */
    @Override
    public boolean stopService(Intent name) {
        Log.i(TAG, "stopService");
        stopTracking();
        return super.stopService(name);
    }

    /**
     * stopTracking returns at once when the timer is null, so it does nothing if stopService has
     * already stopped tracking. Unbinding only while bound avoids the IllegalArgumentException
     * that Android throws for a connection that is not registered.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (mBinder.isBinderAlive()) {
            mBinder = null;
        }
        stopTracking();
        if (locationConnection.isBounded()) {
            unbindService(locationConnection);
        }
        locationConnection = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Replaces any current track with an empty one that has a start time, the current user, a
     * random UUID and the given name, which may be null.
     */
    public void initNewTrack(String name) {
        track = new Track();
        track.setStartTimestamp(Calendar.getInstance().getTimeInMillis());
        track.setUser(new UserLogic().get());
        track.setUuid(UUID.randomUUID().toString());
        track.setRecords(new ArrayList<TrackRecord>());
        track.setName(name);
    }

    /**
     * Every call posts under the same fixed ID, so each call replaces the notification shown
     * before it; tapping it fires trackingViewIntent.
     */
    private void updateStatusBarNotification(CharSequence title, CharSequence text, int icon) {
        trackingOnNotification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(trackingViewIntent)
                .setSmallIcon(icon)
                .setTicker(text)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text)
                .build();

        mNotificationManager.notify(TRACKING_ON_NOTIFICATION_ID, trackingOnNotification);
    }

    /**
     * Only a call made while tracking is off does any work. trackingOn is set only after the timer
     * is scheduled, so an exception raised earlier leaves tracking off and is only logged.
     */
    public void startTracking(String name) {
        try {
            if (trackingOn) {
                return;
            }

            initNewTrack(name);

            trackingOnNotification = new Notification();
            // Ongoing notification that cannot be cleared by the user
            trackingOnNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            // Set up the Notification Intent
            Intent trackingViewIntentAction = new Intent(this, MainActivity.class);
            trackingViewIntentAction.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // SINGLE_TOP reuses MainActivity when it is already on top; this PendingIntent becomes
            // the content intent of every later notification.
            trackingViewIntent = PendingIntent.getActivity(this, 0, trackingViewIntentAction, 0);
            // Define the notification message
            updateStatusBarNotification(getText(R.string.trackingOn), getText(R.string.satellitesScanning), R.drawable.orange_light);

            // Create the timer
            timer = new Timer();
            trackingTimerTask = new Tracking();

            // The task runs on the Timer's own thread rather than the main thread, which is why
            // stopTracking posts its toasts through a main-looper Handler.
            timer.schedule(trackingTimerTask, DELAY, PERIOD);
            trackingOn = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Requires a track from startTracking: the timer check is the only guard. After the timer
     * stops, the remaining records are uploaded when a network is present and stored locally
     * otherwise.
     */
    public void stopTracking() {
        if (this.timer == null)
            return;

        // Cancel the timer
        this.timer.cancel();
        // Removes the cancelled task from the queue so the timer keeps no reference to it.
        this.timer.purge();
        this.timer = null;
        // Waits for a tick that is running. A tick that starts after this finds trackingTimerTask
        // changed and returns, so none works on the track cleared below.
        synchronized (this.trackingTimerTask) {
            this.trackingTimerTask.cancel();
            this.trackingTimerTask = null;
        }
        // Clear notification icon in the status bar
        mNotificationManager.cancel(TRACKING_ON_NOTIFICATION_ID);

        this.track.setEndTimestamp(Calendar.getInstance().getTimeInMillis());
        // A track with no buffered records is neither sent nor stored. After a successful online
        // flush in saveTrackRecord the list was cleared, so only records that were never sent
        // reach this point.
        if (this.track.getNumberOfRecords() > 0) {
            // The final record uses the last fix read by the timer task, whether or not an event
            // was pending.
            this.track.addRecord(this.utils.getTrackRecord(this.currentLocation));
            this.track.setXml(this.trackLogic.createTrackingXml(this.track));

            Handler h = new Handler(Looper.getMainLooper());
            // The network check here replaces the mode chosen in onStartCommand, so the last batch
            // goes online whenever a connection exists.
            if (ConnectionUtils.haveNetworkConnection(getApplicationContext())) {
                offline = false;
                Log.d(TAG, String.valueOf(offline));
            } else {
                offline = true;
                Log.d(TAG, String.valueOf(offline));
            }
            if (!offline) {
                // On success the buffered records are cleared; on failure the whole track,
                // including the XML built above, is stored locally with insert.
                if (this.trackLogic.send(this.track, "saveOfflineTrackRecords", true).isSucceeded())
                {
                    this.track.getRecords().clear();
                    // Posting to the main looper lets the toast show whatever thread calls
                    // stopTracking.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.dataSentSuccess, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    this.trackLogic.insert(this.track);

                    User u = (new UserLogic()).get();
                    if (u != null) {
                        AndroidUtils.changeLanguage(u.getLanguage(), this);
                    }

                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.dataSentFailure, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Log.d(TAG, "9");
            } else {
                Log.d(TAG, "10");
                this.trackLogic.insert(this.track);
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.addSuccess, Toast.LENGTH_SHORT).show();
                    }
                });
                Log.d(TAG, "11");
            }
        }

        // Clears the per-track state so the next startTracking begins with no earlier fixes;
        // messages is emptied but kept.
        if (this.messages != null)
            this.messages.clear();
        this.currentLocation = null;
        this.lastLocation = null;
        this.locationAtLastUpdate = null;
        this.track = null;

        Log.i(TAG, "Timer removed");

        trackingOn = false;
    }

    public boolean isTrackingOn() {
        return this.trackingOn;
    }

    public Location getLocationAtLastUpdate() {
        return locationAtLastUpdate;
    }

    public int getTrackingStatus() {
        return trackingStatus;
    }

    public Track getTrack() {
        return track;
    }

    /**
     * Runs once per tick. The checks are ordered (stale task, binding, GPS, valid fix, repeated
     * fix, first fix, stop or start by speed, distance from the stop, turn, travelled distance,
     * timeout), and the first check that fires returns, so a tick reports at most one event.
     */
    private class Tracking extends TimerTask {
        /**
         * movement is the distance in metres from locationAtLastUpdate; direction and
         * averageSpeedCounter carry over between ticks.
         */
        private float movement = 0;
        private float speed = 0;
        private int averageSpeedCounter = 0;
        int direction = HEADING_NOT_CHANGED;
        StringBuilder actionMessage = new StringBuilder();

        @Override
        public synchronized void run() {
            if (trackingTimerTask != this)
                return;
            // The previous fix is moved into lastLocation before anything else, including on the
            // ticks that return early.
            lastLocation = currentLocation;

            if (!TrackingService.this.locationConnection.isBounded()) {
                TrackingService.this.trackingStatus = GPS_NOT_STARTED;
                return;
            }
            if (!TrackingService.this.locationConnection.isGpsProviderAvailable()) {
                TrackingService.this.trackingStatus = GPS_OUT_OF_SERVICE;
                return;
            }

            TrackingService.this.currentLocation = TrackingService.this.locationConnection.getLocation();

            if (!LocationUtils.isValidLocation(currentLocation)) {
                if (TrackingService.this.trackingStatus != WAITING_SATELLITES)
                    updateStatusBarNotification(getText(R.string.tracking), getText(R.string.satellitesScanning), R.drawable.orange_light);
                TrackingService.this.trackingStatus = WAITING_SATELLITES;
                return;
            }

            actionMessage.delete(0, actionMessage.length());

            // A fix time equal to the previous one means the location source has no new fix yet,
            // and this counts as waiting for satellites.
            if (lastLocation != null && lastLocation.getTime() == currentLocation.getTime()) {
                if (TrackingService.this.trackingStatus != WAITING_SATELLITES)
                    updateStatusBarNotification(getText(R.string.tracking), getText(R.string.satellitesScanning), R.drawable.orange_light);
                TrackingService.this.trackingStatus = WAITING_SATELLITES;
                return;
            }
            // The first new fix of a track, found when nothing has been saved yet: the start event
            // stores lastLocation as the first record, at once if lastEvent still holds
            // MOVING_START_EVENT and otherwise on the next such tick.
            if (lastLocation != null && locationAtLastUpdate == null) {
                updateStatusBarNotification(getText(R.string.tracking), getText(R.string.info), R.drawable.green_light);
                saveTrackRecord(getText(R.string.trackingOn).toString(), MOVING_START_EVENT);
                return;
            }

            if (currentLocation != null) {
                Log.d(TAG, "Time:" + new Date(currentLocation.getTime()) + " Lat:" + currentLocation.getLatitude() + " / Lon:" + currentLocation.getLongitude());
            }
            if (TrackingService.this.trackingStatus != STATIONARY && TrackingService.this.trackingStatus != MOVING)
                updateStatusBarNotification(getText(R.string.tracking), getText(R.string.info), R.drawable.green_light);
            // Location.getSpeed is in m/s, the unit used by every threshold below.
            speed = currentLocation.getSpeed();
            if (!stopped) {
                // Running mean of the speed over all moving ticks
                averageSpeed = (averageSpeed * averageSpeedCounter + speed) / (averageSpeedCounter + 1);
                averageSpeedCounter++;
            }
            // The threshold is 0.5 m/s, and exactly 0.5 triggers neither branch. The message speed
            // is m/s x 3.6 (x 2.237 in mph), so 0.4 gives round(1.44) = 1.
            if (speed < 0.5 && !stopped) {
                actionMessage.append(getText(R.string.stopped));
                actionMessage.append(":");
                actionMessage.append(getText(R.string.speed));
                actionMessage.append(" = ");
                actionMessage.append(Math.round(speed * (SystemOfMeasurements.isMetric() ? 3.6f : 2.237f)));
                actionMessage.append(" ");
                actionMessage.append(SystemOfMeasurements.getSpeedLabel(getApplicationContext()));
                saveTrackRecord(actionMessage.toString(), MOVING_STOP_EVENT);
                return;
            } else if (speed > 0.5 && stopped) {
                actionMessage.append(getText(R.string.started));
                actionMessage.append(": ");
                actionMessage.append(getText(R.string.speed));
                actionMessage.append(" = ");
                actionMessage.append(Math.round(speed * (SystemOfMeasurements.isMetric() ? 3.6f : 2.237f)));
                actionMessage.append(" ");
                actionMessage.append(SystemOfMeasurements.getSpeedLabel(getApplicationContext()));
                saveTrackRecord(actionMessage.toString(), MOVING_START_EVENT);
                return;
            }

            // Расстояние от последней сохранённой точки
            movement = 0f;
            // movement stays 0 until a record has been saved, so the distance checks cannot fire
            // before then.
            if (locationAtLastUpdate != null) {
                movement = locationAtLastUpdate.distanceTo(currentLocation);
            }
            // 10 метров от стоянки
            if (stopped && movement > 10) {
                actionMessage.append(getText(R.string.distance));
                actionMessage.append(": ");
                actionMessage.append(Math.round(movement));
                actionMessage.append(" ");
                actionMessage.append(getText(R.string.distanceM));
                saveTrackRecord(actionMessage.toString(), MOVING_START_EVENT);
                return;
            }

            // While stopped, no check below runs, so no turn, distance or timeout is reported and
            // timerCounter does not advance.
            if (stopped)
                return;

            // Поворот более чем на 20 градусов относительно последней сохранённой точки
            if (locationAtLastUpdate != null && currentLocation.hasBearing()) {
                // Compares the mean of the last two bearings with the saved bearing, folding the
                // result into 0..180. Example: bearings of 90 and 100 give a mean of 95; against a
                // saved 60 the difference is 35, which is above 20. A raw difference of 340 folds
                // to 20, which is not above 20.
                float diff = Math.abs(((currentLocation.getBearing() + lastLocation.getBearing()) / 2) - locationAtLastUpdate.getBearing());
                if (diff > 180)
                    diff = 360 - diff;

                if (diff > 20) {
                        actionMessage.append(getText(R.string.heading));
                        actionMessage.append(": ");
                        actionMessage.append(currentLocation.getBearing());
                        actionMessage.append(" ");
                        actionMessage.append(getText(R.string.decreaseSign));
                        saveTrackRecord(actionMessage.toString(), TURNING_EVENT);
                        return;
                }

                // Previous minus current bearing, moved into -180..180 so that a turn across north
                // keeps its sign. Example: 350 to 10 gives 340, which becomes -20, so the heading
                // increases.
                float dbearing = lastLocation.getBearing() - currentLocation.getBearing();
                if (dbearing > 180) {
                    dbearing -= 360;
                } else if (dbearing < -180) {
                    dbearing += 360;
                }

                boolean turning = false;
                if (dbearing > 0.0) {
                    // Now the car heading is decreased. If it was decreased on the
                    // previous measurement too, turning = true.
                    turning = direction == HEADING_DECREASES;
                    direction = HEADING_DECREASES;
                } else if (dbearing < 0.0) {
                    // Now the car heading is increased. If it was increased on the
                    // previous measurement too, turning = true.
                    turning = direction == HEADING_INCREASES;
                    direction = HEADING_INCREASES;
                } else {
                    // Car heading has not changed
                    turning = false;
                    direction = HEADING_NOT_CHANGED;
                }
                // Only changes of 5 degrees or more count. Example: bearings of 90, 97 and 104
                // give -7 twice, so the first tick sets HEADING_INCREASES and the second reports a
                // turn.
                if (Math.abs(dbearing) < 5) {
                    // Car heading has changed only by very few degrees
                    // Normal measurement jitter
                    // -> let's ignore this
                    turning = false;
                    direction = HEADING_NOT_CHANGED;
                }

                if (turning) {
                    // =========================================================================
                    // === The car is now turning ===
                    // =========================================================================
                    actionMessage.append(getText(R.string.heading));
                    actionMessage.append(": ");
                    actionMessage.append(currentLocation.getBearing());
                    actionMessage.append(" ");
                    actionMessage.append(getText(R.string.decreaseSign));
                    saveTrackRecord(actionMessage.toString(), LIGHT_TURNING_EVENT);
                    return;
                }
            }

            // Сохранение только при движении
            if (locationAtLastUpdate != null) {
                // The distance threshold in metres is ten times the average speed in m/s. Example:
                // an average of 8 m/s needs more than 80 m; with an average of 0, any movement
                // above 0 is enough.
                if (movement > averageSpeed * 10) {
                    actionMessage.append(getText(R.string.travelDistance));
                    actionMessage.append(": ");
                    actionMessage.append(Math.round(movement));
                    actionMessage.append(" ");
                    actionMessage.append(getText(R.string.distanceM));
                    saveTrackRecord(actionMessage.toString(), DISTANCE_EXCEEDED_EVENT);
                    return;
                }
            }

            // This path returns before the increment, so timerCounter stays at the limit and the
            // timeout is reported again on the next tick, where the second report saves it.
            if (timerCounter == TIMER_TRIGGER_LIMIT) {
                saveTrackRecord(getText(R.string.timeout).toString(), TIME_LIMIT_EVENT);
                return;
            }

            timerCounter++;
        }
    }

    /**
     * Called only from the timer task. When the event is confirmed, it updates the status flags,
     * adds a record from the chosen fix, logs a message and flushes the buffer once it holds five
     * or more records.
     */
    private void saveTrackRecord(String message, int event) {
        // A record is saved only when the same event is reported twice in a row
        if (lastEvent != event) {
            lastEvent = event;
            return;
        }

        boolean useLast = false;

        // MOVING_STOP_EVENT falls through to default and keeps useLast false;
        // DISTANCE_EXCEEDED_EVENT and TIME_LIMIT_EVENT change neither the status nor stopped.
        switch (event) {
            case MOVING_STOP_EVENT:
                trackingStatus = STATIONARY;
                stopped = true;
            default:
                break;
            case MOVING_START_EVENT:
                trackingStatus = MOVING;
                stopped = false;
                // Первая точка сохраняется при смене статуса
                useLast = true;
                break;
            case TURNING_EVENT:
                trackingStatus = MOVING;
                // Сохранять исходную позицию поворота, а не ту где он выявлен
                useLast = true;
                break;
            case LIGHT_TURNING_EVENT:
                trackingStatus = MOVING;
                // Сохранять исходную позицию поворота, а не ту где он выявлен
                useLast = true;
                break;
        }

        // useLast picks the fix from the tick before detection, that is, where the start or turn
        // began rather than where it was noticed.
        locationAtLastUpdate = useLast ? lastLocation : currentLocation;

        // When no record is built, nothing is added, but the flush check and the lastEvent reset
        // below still run.
        TrackRecord tr = this.utils.getTrackRecord(locationAtLastUpdate);
        if (tr != null) {
            tr.setTrigger(message);

            this.track.addRecord(tr);
            this.track.setAverageSpeed(this.averageSpeed);

            bufferedTrackRecords++;
            // Resetting timerCounter makes the timeout count from this record.
            timerCounter = 0;

            if (messages == null) messages = new ArrayList<String>(5);
            // Dropping index 4 before inserting at index 0 keeps the newest five lines, newest
            // first.
            if (messages.size() == 5) {
                messages.remove(4);
            }
            String timestamp = DateFormat.getDateTimeInstance().format(tr.getGpsTimestamp());
            messages.add(0, timestamp + ": " + message);
        }

        // Online, the records are cleared only after a successful send; on failure the XML is
        // rebuilt and the records stay for the next flush or for stopTracking.
        if (this.track.getNumberOfRecords() >= 5) {
            if (offline) {
                this.track.setXml(this.trackLogic.createTrackingXml(this.track));
                if (this.trackLogic.insert(this.track).isSucceeded()) {
                    savedTrackRecords += this.track.getNumberOfRecords();
                }
            } else {
                if (this.trackLogic.send(this.track, "saveOfflineTrackRecords").isSucceeded()) {
                    updateStatusBarNotification(getText(R.string.tracking), getText(R.string.info), R.drawable.green_light);
                    savedTrackRecords += this.track.getNumberOfRecords();
                    this.track.getRecords().clear();
                } else {
                    updateStatusBarNotification(getText(R.string.tracking), getText(R.string.dataTransferFailure), R.drawable.green_light);
                    this.track.setXml(this.trackLogic.createTrackingXml(this.track));
                }
            }
        }

        // Also reached when no record was built, so every report that gets past the first check
        // ends the current pair.
        lastEvent = UNASSIGNED_EVENT;
    }
}
