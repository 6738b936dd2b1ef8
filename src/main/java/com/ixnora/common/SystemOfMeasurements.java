/*
 * Returns the localized unit label for volume, loose volume, weight, distance, speed or area from
 * the app's string resources. The current user's setting decides between the metric resource and
 * the other one.
 */
package com.ixnora.common;

import android.content.Context;

import com.ixnora.ui.R;
import com.ixnora.user.UserLogic;

/**
 * Provides unit labels matching the user's system of measurements.
 */
public class SystemOfMeasurements {


    /**
     * Each getter calls isMetric afresh, so a changed user setting shows on the next call.
     */
    public static String getVolumeLabel(Context context) {

        if (isMetric()) {
            return context.getString(R.string.m3);
        } else {
            return context.getString(R.string.cubicYard);
        }

    }

    /**
     * Loads the user through a new UserLogic on every call and compares the setting to "metric"
     * exactly, case included; any other value selects the non-metric labels.
     */
    public static boolean isMetric() {
        return new UserLogic().get().getSystemsOfMeasurements().equals("metric");
    }

    public static String getLooseVolumeLabel(Context context) {

        if (isMetric()) {
            return context.getString(R.string.looseM3);
        } else {
            return context.getString(R.string.looseCubicYard);
        }

    }


    public static String getWeightLabel(Context context) {

        if (isMetric()) {
            return context.getString(R.string.kg);
        } else {
            return context.getString(R.string.poundAbbreviation);
        }

    }

    public static String getDistanceLabel(Context context) {

        if (isMetric()) {
            return context.getString(R.string.km);
        } else {
            return context.getString(R.string.mileAbbreviation);
        }

    }

    public static String getSpeedLabel(Context context) {

        if (isMetric()) {
            return context.getString(R.string.speedKmPerHour);
        } else {
            return context.getString(R.string.speedMilePerHour);
        }

    }

    public static String getAreaLabel(Context context) {

        if (isMetric()) {
            return context.getString(R.string.hectare);
        } else {
            return context.getString(R.string.acreAbbreviation);
        }

    }
}
