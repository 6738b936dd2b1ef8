/*
 * Canvas position whose coordinates live as doubles in the inherited hor, ver and height fields
 * and are exposed as ints.
 */
package com.ixnora.map.location;

import com.ixnora.location.Location;

/**
 * Location as it is placed on the canvas
 */
public class PixelLocation extends Location {

    /**
     * Unset coordinates are NaN; the int getters then return 0, since Java casts NaN to 0.
     */
    public PixelLocation() {
        crs = Location.PIXEL;
        hor = Double.NaN;
        ver = Double.NaN;
        height = Double.NaN;
    }

    public PixelLocation(int x, int y) {
        crs = Location.PIXEL;
        hor = (double) x;
        ver = (double) y;
        height = Double.NaN;
    }

    public PixelLocation(int x, int y, int z) {
        crs = Location.PIXEL;
        hor = (double) x;
        ver = (double) y;
        height = (double) z;
    }

    public int getX() {
        return (int) hor;
    }

    public void setX(int x) {
        hor = (double) x;
    }

    public int getY() {
        return (int) ver;
    }

    public void setY(int y) {
        ver = (double) y;
    }

    public int getZ() {
        return (int) height;
    }

    public void setZ(int z) {
        height = (double) z;
    }

}
