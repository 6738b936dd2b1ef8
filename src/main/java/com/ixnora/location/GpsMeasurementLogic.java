/*
 * Stores, loads and deletes the single GpsMeasurement kept by the inherited dataStore, reporting
 * outcomes as LogicResponse objects instead of throwing, and formats a list of platform locations
 * into the coordinates string a measurement carries.
 */
package com.ixnora.location;

import android.util.Log;

import com.ixnora.common.LogicResponse;
import com.ixnora.logic.BaseLogic;

import java.util.ArrayList;

public class GpsMeasurementLogic extends BaseLogic {
    private static final String TAG = GpsMeasurementLogic.class.getSimpleName();

    /**
     * A false return from save is turned into an exception so both failure paths give the same
     * logged response carrying the message.
     */
    public LogicResponse insert(GpsMeasurement gpsMeasurement) {
        try {
            if (!dataStore.save(gpsMeasurement)) {
                throw new Exception("Insert not success");
            }
            return new LogicResponse(true, "", GpsMeasurement.class);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), GpsMeasurement.class);
        }
    }

    /**
     * A stored object whose coordinates are null counts as no measurement; any exception while
     * loading also yields null.
     */
    public GpsMeasurement get() {
        try {
            GpsMeasurement m = (GpsMeasurement) dataStore.get(GpsMeasurement.class);
            if (m.getCoordinates() != null) {
                return m;
            } else {
                return null;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    public LogicResponse delete() {
        try {
            if (!dataStore.delete(GpsMeasurement.class)) {
                return new LogicResponse(false, "Delete not success", GpsMeasurement.class);
            } else {
                return new LogicResponse(true, "Delete success", GpsMeasurement.class);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return new LogicResponse(false, ex.getMessage(), GpsMeasurement.class);
        }
    }

    /**
     * Writes longitude before latitude, each pair joined by a comma and pairs separated by single
     * spaces; e.g. (lon 24.9, lat 60.1) then (25.0, 60.2) gives "24.9,60.1 25.0,60.2". An empty
     * list gives an empty string.
     */
    public String getCoordinatesString(ArrayList<android.location.Location> locations) {
        StringBuilder coordinates = new StringBuilder();
        for (android.location.Location location : locations) {
            if (locations.indexOf(location) == 0) {
                coordinates.append(location.getLongitude())
                        .append(",")
                        .append(location.getLatitude());
            } else {
                coordinates.append(" ")
                        .append(location.getLongitude())
                        .append(",")
                        .append(location.getLatitude());
            }
        }
        return coordinates.toString();
    }
}
