/*
 * Runs a timed GPS walk that records the outline of an area and stores its size in hectares.
 * Binding to the service starts the measurement, and onCreate binds to LocationService for fixes.
 * Every 1200 ms the AreaMeasurement task reads a fix, sorts the movement into an event and passes
 * it to saveAreaOutlineRecord. That method acts only when an event repeats on consecutive calls,
 * and it appends outline points. stopAreaMeasurement cancels the timer, turns the collected points
 * into a polygon area and inserts it as a GpsMeasurement.
 */
package com.ixnora.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ixnora.common.Utils;
import com.ixnora.map.Polygon;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class AreaMeasurementService extends Service {
    private static final long DELAY = 0;
    /**
     * Milliseconds between ticks; the first tick runs with no delay.
     */
    private static final long PERIOD = 1200;

    private GpsMeasurement gpsMeasurement;

    private AreaMeasurement areaMeasurementTimerTask = null;
    private Track areaOutline = null;
    private Timer timer = null;

    private int timerCounter = 0;
    /**
     * Ticks without a saved point before a TIME_LIMIT_EVENT, about 60 s at 1200 ms per tick.
     */
    private static final int TIMER_TRIGGER_LIMIT = 50;

    private boolean areaMeasurementOn = false;

    private LocationUtils utils = new LocationUtils();

    private Location lastLocation = null;
    private Location currentLocation = null;
    private Location locationAtLastUpdate = null;

    /**
     * Running mean of speed while moving: with a mean of 2.0 over 3 ticks and a new speed of 6, it
     * becomes (2.0*3+6)/4 = 3.0.
     */
    private float averageSpeed = 0.0f;

    private static final int UNASSIGNED_EVENT = -1;
    private static final int MOVING_STOP_EVENT = 1;
    private static final int MOVING_START_EVENT = 2;
    private static final int DISTANCE_EXCEEDED_EVENT = 3;
    private static final int TIME_LIMIT_EVENT = 4;
    private static final int TURNING_EVENT = 5;
    private static final int LIGHT_TURNING_EVENT = 6;

    /**
     * Starting at MOVING_START_EVENT lets the first MOVING_START report be saved at once, with no
     * second report needed.
     */
    private int lastEvent = MOVING_START_EVENT;

    private static final int HEADING_DECREASES = -1;
    private static final int HEADING_INCREASES = 1;
    private static final int HEADING_NOT_CHANGED = 0;

    /**
     * True after a confirmed stop. While set, turns and the distance and time checks are skipped.
     */
    private boolean stopped = false;
    private GpsMeasurementLogic gpsMeasurementLogic = new GpsMeasurementLogic();

    private IBinder mBinder = new AreaMeasurementBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // startAreaMeasurement returns early if a measurement is already running, so a second bind
        // does not restart it.
        startAreaMeasurement();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {

        if(mBinder.isBinderAlive())
        {
            mBinder = null;
        }

        // The measurement is stopped and stored before the location service is unbound.
        stopAreaMeasurement();

        if(locationConnection.isBounded())
        {
            unbindService(locationConnection);
        }

        locationConnection = null;
    }

    public LocationConnection locationConnection = new LocationConnection();

    public class AreaMeasurementBinder extends Binder {

        /**
         * Returns the service instance itself, so bound clients call its methods directly.
         */
        public AreaMeasurementService getService() {
            return AreaMeasurementService.this;
        }

    }

    public AreaMeasurementService() {
    }

    /**
     * Tag for log output
     */
    public static final String TAG = AreaMeasurementService.class.getSimpleName();

    /**
     * Status for gps service
     */

    /**
     * Constant value of waiting satellites status
     */
    public static final int WAITING_SATELLITES = 1;

    /**
     * Constant value of satellites lost status
     */
    public static final int SATELLITES_LOST = 2;

    /**
     * Constant value of stationary status
     */
    public static final int STATIONARY = 3;

    /**
     * Constant value of moving status
     */
    public static final int MOVING = 4;

    /**
     * Constant value of disabled GPS at the phone
     */
    public static final int GPS_OUT_OF_SERVICE = -1;

    /**
     * Constant value of GPS not started status
     */
    public static final int GPS_NOT_STARTED = -2;

    /**
     * Current tracking status
     */
    protected int trackingStatus = GPS_NOT_STARTED;

    /**
     * Outline vertices, added only by saveAreaOutlineRecord plus a final closing fix in
     * stopAreaMeasurement.
     */
    private List<Location> areaOutlineLocationList = new ArrayList<>();
    /**
     * Area in hectares, rounded to three decimals, set when a measurement stops with at least one
     * outline point.
     */
    public double calculatedArea = 0.0;

    @Override
    public void onCreate() {
        Intent intent = new Intent(this, LocationService.class);
        intent.putExtra(LocationService.STARTUP_TYPE, false);
        // Until this connection is up, each tick sets GPS_NOT_STARTED and does nothing else.
        bindService(intent, locationConnection, BIND_AUTO_CREATE);
    }

    public void initNewAreaMeasurement() {
        areaOutline = new Track();
        areaOutline.setUuid(UUID.randomUUID().toString());
        areaOutline.addRecords(new ArrayList<>());
    }

    public void startAreaMeasurement() {
        try {

            if (areaMeasurementOn) {
                return;
            }

            initNewAreaMeasurement();
            timer = new Timer();
            areaMeasurementTimerTask = new AreaMeasurement();
            // Timer.schedule with a period uses a fixed delay, so each run starts 1200 ms after
            // the previous one was scheduled to start.
            timer.schedule(areaMeasurementTimerTask,
                    DELAY,
                    PERIOD
            );
            // Set only after scheduling succeeds; if an exception is thrown, the flag stays false
            // and a later call can try again.
            areaMeasurementOn = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void stopAreaMeasurement() {
        // A null timer means no measurement is running, so a stop without a start does nothing.
        if (timer == null) {
            return;
        }

        timer.cancel();
        timer.purge();
        timer = null;

        // Waits for a tick that is running. A tick that starts after this finds
        // areaMeasurementTimerTask changed and returns, so none works on the state cleared below.
        synchronized (areaMeasurementTimerTask) {
            areaMeasurementTimerTask.cancel();
            areaMeasurementTimerTask = null;
        }

        // With no saved vertices nothing is stored. Otherwise the current fix closes the outline
        // if it is valid.
        if(areaOutlineLocationList.size() > 0){
            if(LocationUtils.isValidLocation(currentLocation)) {
                areaOutlineLocationList.add(currentLocation);
            }

            calculatedArea = Polygon.calculateAreaOfGPSPolygonInSquareMeters(areaOutlineLocationList);

            // square meters to hectares
            calculatedArea = new BigDecimal(calculatedArea).divide(new BigDecimal(10000)).doubleValue();

            Log.d(TAG, "Calculated area: " + String.valueOf(calculatedArea));
            calculatedArea = Utils.roundToDecimals(calculatedArea, 3);
            Log.d(TAG, "Calculated area after: " + String.valueOf(calculatedArea));

            // The coordinates string is built from the same vertex list used for the area, stamped
            // with the current time in milliseconds.
            gpsMeasurement = new GpsMeasurement(
                    GpsMeasurement.TYPE_AREA,
                    calculatedArea,
                    gpsMeasurementLogic.getCoordinatesString((ArrayList<Location>) areaOutlineLocationList),
                    Calendar.getInstance().getTimeInMillis());

            if(gpsMeasurementLogic.insert(gpsMeasurement).isSucceeded()){
                Log.i(TAG, "Add success");
            } else {
                Log.i(TAG, "Add not success");
            }
        }

        // Clears the per-measurement locations and vertices so the next start begins with an empty
        // outline.
        currentLocation = null;
        lastLocation = null;
        locationAtLastUpdate = null;
        areaOutline = null;
        areaOutlineLocationList.clear();

        areaMeasurementOn = false;
    }

    /**
     * Each tick makes at most one saveAreaOutlineRecord call and returns right after it. The
     * checks run in order: stop, start, drift, turn, distance, time.
     */
    private class AreaMeasurement extends TimerTask {
        private float movement = 0.0f;
        private float speed = 0.0f;
        private int averageSpeedCounter = 0;

        int direction = HEADING_NOT_CHANGED;

        /**
         * Synchronized on the task itself, the same lock stopAreaMeasurement takes before clearing
         * state.
         */
        @Override
        public synchronized void run() {
            if (areaMeasurementTimerTask != this) {
                return;
            }

            // remember last location
            lastLocation = currentLocation;

            // check location connection
            if (!locationConnection.isBounded()) {
                trackingStatus = GPS_NOT_STARTED;
                return;
            }

            // check GPS
            if (!locationConnection.isGpsProviderAvailable()) {
                trackingStatus = GPS_OUT_OF_SERVICE;
                return;
            }

            currentLocation = locationConnection.getLocation();

            if(!LocationUtils.isValidLocation(currentLocation))
            {
                trackingStatus = WAITING_SATELLITES;
                return;
            }

            if (lastLocation != null) {
                Log.i(TAG, "lastLocation != null");
                // An unchanged fix timestamp means no new fix arrived, so the tick is treated as
                // waiting.
                if (lastLocation.getTime() == currentLocation.getTime()) {
                    trackingStatus = WAITING_SATELLITES;
                    return;
                }

                if (locationAtLastUpdate == null) {
                    // With no vertex saved yet, a start is reported; since lastEvent begins as
                    // MOVING_START_EVENT, the first report saves the previous fix as the first
                    // vertex.
                    saveAreaOutlineRecord(MOVING_START_EVENT);
                }
            }

            speed = currentLocation.getSpeed();

            if (!stopped) {
                averageSpeed = (averageSpeed * averageSpeedCounter + speed) / ++averageSpeedCounter;
            }

            // Below 0.5 m/s while moving counts as a stop. A speed of exactly 0.5 triggers neither
            // the stop nor the start check.
            if(speed < 0.5f && !stopped) {
                Log.i(TAG, "*SAVE* ");
                saveAreaOutlineRecord(MOVING_STOP_EVENT);
                return;
            }

            if (speed > 0.5f && stopped) {
                Log.i(TAG, "*SAVE* ");
                saveAreaOutlineRecord(MOVING_START_EVENT);
                return;
            }

            movement = 0.0f;

            if (locationAtLastUpdate != null) {
                movement = locationAtLastUpdate.distanceTo(currentLocation);
            }

            // While stopped, drifting more than 10 m from the last vertex counts as moving again.
            if (stopped && movement > 10 /*meters*/) {
                Log.i(TAG, "*SAVE* MOVING START EVENT");
                saveAreaOutlineRecord(MOVING_START_EVENT);
                return;
            }

            if(stopped)
            {
                return;
            }

            if (locationAtLastUpdate != null && currentLocation.hasBearing()) {
                float averageLogBearing = (currentLocation.getBearing() + lastLocation.getBearing()) / 2.0f;

                // Compares the mean of the last two bearings with the bearing at the last vertex,
                // folded to 0–180. A mean of 100 against 70 gives 30, which is over 20, so a
                // TURNING_EVENT follows.
                float bearingDegrees = Math.abs(averageLogBearing - locationAtLastUpdate.getBearing());

                if (bearingDegrees > 180.0f)
                    bearingDegrees = 360.0f - bearingDegrees;

                if (bearingDegrees > 20.0f) {
                    Log.i(TAG, "*SAVE* TURNING EVENT");
                    saveAreaOutlineRecord(TURNING_EVENT);
                    return;
                }

                // Normalised to -180..180: a last bearing of 350 and a current one of 10 give 340,
                // which becomes -20, meaning the heading increases.
                float diffDegrees = (lastLocation.getBearing() - currentLocation.getBearing());

                if(diffDegrees > 180.0f)
                    diffDegrees -= 360.0f;
                else if(diffDegrees < -180.0f)
                    diffDegrees += 360.0f;

                boolean turning = false;

                // A turn is flagged only when the heading changes the same way as on the
                // previous tick.
                if(diffDegrees > 0.0)
                {
                    if(direction == HEADING_DECREASES)
                        turning = true;

                    direction = HEADING_DECREASES;
                }
                else if(diffDegrees < 0.0)
                {
                    if(direction == HEADING_INCREASES)
                        turning = true;

                    direction = HEADING_INCREASES;
                }
                else
                {
                    direction = HEADING_NOT_CHANGED;
                }

                // Changes under 5 degrees reset direction, so only steady turns of at least 5
                // degrees per tick produce a LIGHT_TURNING_EVENT.
                if (Math.abs(diffDegrees) < 5.0f) {
                    direction = HEADING_NOT_CHANGED;
                    turning = false;
                }

                if(turning) {
                    Log.i(TAG, "*SAVE* TURN");
                    saveAreaOutlineRecord(LIGHT_TURNING_EVENT);
                    return;
                }
            }

            // The limit is ten times the mean speed in metres. At 1.5 m/s, movement over 15 m
            // since the last vertex reports DISTANCE_EXCEEDED_EVENT.
            if(locationAtLastUpdate != null && (movement > averageSpeed * 10)) {
                Log.i(TAG, "*SAVE* movement is over limit");
                saveAreaOutlineRecord(DISTANCE_EXCEEDED_EVENT);
                return;
            }

            if(timerCounter == TIMER_TRIGGER_LIMIT) {
                Log.i(TAG, "*SAVE* TIMERCOUNTER");
                saveAreaOutlineRecord(TIME_LIMIT_EVENT);
                return;
            }

            timerCounter++;
        }
    }

    /**
     * A first report only records the event, and a matching report on the next call acts on it.
     * Afterwards lastEvent is set to UNASSIGNED_EVENT, so every later event needs two reports in a
     * row.
     */
    private void saveAreaOutlineRecord(int event) {
        if (lastEvent != event) {
            lastEvent = event;
            return;
        }

        // Start and turn events store the previous tick's fix, where the change began. Stop,
        // distance and time events store the current fix.
        boolean saveLastPosition = true;

        switch (event) {
            case MOVING_START_EVENT:
                trackingStatus = MOVING;
                stopped = false;
                break;

            case MOVING_STOP_EVENT:
                trackingStatus = STATIONARY;
                stopped = true;
                saveLastPosition = false;
                break;

            case TURNING_EVENT:
                trackingStatus = MOVING;
                break;

            case LIGHT_TURNING_EVENT:
                trackingStatus = MOVING;
                break;

            default:
                saveLastPosition = false;
                break;
        }

        locationAtLastUpdate = saveLastPosition ? lastLocation : currentLocation;

        // A vertex is appended, and timerCounter reset, only when getTrackRecord accepts the
        // location.
        if (utils.getTrackRecord(locationAtLastUpdate) != null) {
            areaOutlineLocationList.add(locationAtLastUpdate);
            timerCounter = 0;
        }

        lastEvent = UNASSIGNED_EVENT;
    }
}
