/*
 * Latitude, longitude and altitude in the WGS84 system, held in the inherited fields: latitude in
 * hor, longitude in ver and altitude in height.
 */
package com.ixnora.map.location;

import com.ixnora.location.Location;

/**
 * Model of WGS84 coordinates as latitude and longitude
 */
public class Wgs84Location extends Location {

    /**
     * Coordinates left unset are NaN, so arithmetic on them gives NaN instead of silently placing
     * the point at latitude 0, longitude 0.
     */
    public Wgs84Location() {
        crs = Location.WGS84;
        hor = Double.NaN;
        ver = Double.NaN;
        height = Double.NaN;
    }

    public Wgs84Location(double lat, double lon) {
        crs = Location.WGS84;
        hor = lat;
        ver = lon;
        height = Double.NaN;
    }

    public Wgs84Location(double lat, double lon, double alt) {
        crs = Location.WGS84;
        hor = lat;
        ver = lon;
        height = alt;
    }

    public double getLat() {
        return hor;
    }

    public void setLat(double lat) {
        hor = lat;
    }

    public double getLon() {
        return ver;
    }

    public void setLon(double lon) {
        ver = lon;
    }

    public double getAlt() {
        return height;
    }

    public void setAlt(double alt) {
        height = alt;
    }
}
