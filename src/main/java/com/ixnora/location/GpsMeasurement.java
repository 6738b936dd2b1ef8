/*
 * Serializable holder for one measurement: a type string such as TYPE_AREA, a numeric result, a
 * coordinates string and an end timestamp, with plain accessors except getResult.
 */
package com.ixnora.location;

import com.ixnora.common.SystemOfMeasurements;

import java.io.Serializable;

public class GpsMeasurement implements Serializable {

    public static final String TYPE_AREA = "area";

    private String type;
    private double result;
    private String coordinates;
    private long endTimestamp;


    public GpsMeasurement() {
    }

    public GpsMeasurement(String type, double result, String coordinates, long endTimestamp) {
        this.type = type;
        this.result = result;
        this.coordinates = coordinates;
        this.endTimestamp = endTimestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the stored value unchanged in metric mode; otherwise it is multiplied by 2.47, so a
     * stored 10.0 reads as 24.7. setResult stores the raw value without conversion.
     */
    public double getResult() {
        if (SystemOfMeasurements.isMetric()) {
            return result;
        } else {
            return result * 2.47;
        }
    }

    public void setResult(double result) {
        this.result = result;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinatesString) {
        this.coordinates = coordinatesString;
    }

    public long getEndTimestamp() {
        return this.endTimestamp;
    }

    public void setEndTimestamp(long timestamp) {
        this.endTimestamp = timestamp;
    }
}
