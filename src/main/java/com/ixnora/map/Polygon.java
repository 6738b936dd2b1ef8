/*
 * Keeps a shape as integer points placed around a pixel position, turns it to a compass-style
 * heading and paints it on an Android Canvas. Each Point remembers its unrotated coordinates and
 * recomputes its rotated ones from them on every rotate, so headings replace each other instead of
 * adding up; rotateBy folds its sum into [0, 360) and then hands over to rotateTo. draw reads the
 * rounded rotated coordinates, negates y and adds the position, filling a fan of triangles that
 * meet at the position and stroking the edges. A separate static helper estimates the area
 * enclosed by a list of GPS locations in square meters.
 */
package com.ixnora.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.util.Log;

import com.ixnora.map.location.PixelLocation;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    public static final String TAG = "Polygon";
    /**
     * Named values for the fill and outline arguments of draw, as in draw(canvas, FILLED,
     * NO_OUTLINES).
     */
    public static final boolean FILLED = true;
    public static final boolean NO_FILL = false;
    public static final boolean OUTLINED = true;
    public static final boolean NO_OUTLINES = false;

    // Earth radius in meters for GPS calculations
    private static final int EARTH_RADIUS = 6371000;
    /**
     * Number of points in use; rotateTo and draw loop up to it, so it must never exceed
     * points.length. It is 0 whenever points is null.
     */
    private int npoints;
    private Point points[];
    /**
     * Heading in degrees; the constructors and rotateTo refuse values outside [0, 360), and
     * rotateBy wraps its sum into that range.
     */
    private double heading;
    /**
     * Canvas pixel the shape is drawn around; it is also the shared corner of every fill triangle.
     */
    private PixelLocation position = new PixelLocation(0, 0);
    /**
     * -1 is the color int 0xFFFFFFFF, so both colors default to opaque white until set.
     */
    private int fillColor = -1;
    private int lineColor = -1;

    /**
     * Creates an empty shape: points stays null and npoints 0, so draw paints nothing and rotateTo
     * only records the heading.
     */
    public Polygon() {
        npoints = 0;
        this.heading = 0;
    }

    /**
     * An out-of-range heading falls back to 0 rather than being wrapped; no points exist yet, so
     * nothing is rotated.
     */
    public Polygon(PixelLocation position, double heading) {
        this.position = position;
        if (heading < 0 || heading >= 360) {
            this.heading = 0;

        } else {
            this.heading = heading;
        }
    }

    public Polygon(int[] xpoints,
                   int[] ypoints,
                   int npoints) {
        // Both arrays must hold at least npoints entries, and extra entries are ignored. Otherwise
        // the shape is left empty with points null. Points start unrotated, with heading 0.
        if (xpoints.length >= npoints && ypoints.length >= npoints) {
            this.npoints = npoints;
            points = new Point[npoints];
            for (int i = 0; i < npoints; i++) {
                points[i] = new Point(xpoints[i], ypoints[i]);
            }

        } else {
            this.npoints = 0;
        }
    }

    public void setPosition(PixelLocation position) {
        this.position = position;
    }

    public PixelLocation getPosition() {
        return this.position;
    }

    /**
     * Sets an absolute heading: each point is rotated from its original coordinates, so
     * rotateTo(90) called twice leaves the shape at 90, not 180. A heading outside [0, 360) is
     * ignored without error and nothing changes.
     */
    public void rotateTo(double heading) throws Exception {
        // Check correct heading
        if (heading < 0 || heading >= 360) {
            return;
        }

        // Update heading
        this.heading = heading;

        // If there are no points return
        if (points == null) {
            return;
        }

        // Loop through all points and rotate
        for (int i = 0; i < npoints; i++) {
            points[i].rotate(heading);
        }
    }

    /**
     * Wraps the sum back into [0, 360) before rotating. For example, 350 + 20 = 370 becomes 10,
     * 10 - 40 = -30 becomes -30 % 360 + 360 = 330, and 270 + 90 = 360 or 0 - 360 becomes 0.
     */
    public void rotateBy(double deltaHeading) throws Exception {
        // Calculate new heading
        this.heading += deltaHeading;
        if (this.heading >= 360) {
            this.heading = this.heading % 360;

        } else if (this.heading < 0) {
            this.heading = this.heading % 360;
            this.heading = (this.heading + 360) % 360;
        }

        rotateTo(this.heading);
    }

    public double getHeading() {
        return (this.heading);
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    /**
     * For each pair of neighbouring points, plus the closing last-to-first pair, a triangle to the
     * position is filled, so the fill matches the outline only when every edge is visible from the
     * position. A pair is skipped when either point lies exactly on the origin, because that point
     * coincides with the position and the triangle would be flat.
     */
    public void draw(Canvas canvas, boolean fill, boolean outline) throws
            Exception {
        // Create path and objects, that are needed in the function
        Paint paint = new Paint();
        Paint pline = new Paint();

        // Do we fill the polygon
        if (fill) {
            // Set fill color
            paint.setColor(fillColor);

            // Fill the polygon by drawing triangles from the points to the
            // position
            for (int i = 1; i < npoints; i++) {
                // Make sure, that both points are not origo
                if (!points[i].isInOrigo() && !points[i - 1].isInOrigo()) {
                    // Make triangle
                    Path triangle = new Path();

                    // Make path
                    triangle.moveTo(points[i].getX() + position.getX(), points[i].getY() * -1 +
                            position.getY());
                    // Shape y grows upward but canvas y grows downward, hence the negation: point
                    // (10, 20) at position (100, 100) lands on pixel (110, 80).
                    triangle.lineTo(points[i - 1].getX() + position.getX(), points[i - 1].getY() *
                            -1 + position.getY());
                    triangle.lineTo(position.getX(), position.getY());
                    triangle.close();

                    // Fill triangle
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(triangle, paint);
                }
            }

            // Make last triangle, so that the polygon is closed
            if (npoints > 0 && !points[npoints - 1].isInOrigo() && !points[0].isInOrigo()) {
                // Make triangle
                Path triangle = new Path();

                // Make path
                triangle.moveTo(points[npoints - 1].getX() + position.getX(), points[npoints - 1]
                        .getY() * -1 + position.getY());
                // Closing triangle between the last and the first point; without it the wedge
                // between them stays unfilled.
                triangle.lineTo(points[0].getX() + position.getX(), points[0].getY() * -1 +
                        position.getY());
                triangle.lineTo(position.getX(), position.getY());
                triangle.close();

                // Fill polygon
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(triangle, paint);
            }
        }

        // Do we outline the polygon
        if (outline) {
            // Set the color for the lines
            pline.setColor(lineColor);
            pline.setPathEffect(null);

            // Draw lines
            for (int i = 1; i < npoints; i++) {
                // The Paint keeps its default stroke width of 0, which Android draws as a
                // one-pixel hairline.
                canvas.drawLine(points[i].getX() + position.getX(), points[i].getY() * -1 +
                                position.getY(), points[i - 1].getX() + position.getX(),
                        points[i -
                                1].getY() *
                                -1 + position.getY(), pline);
            }

            // Draw line between the last point and the first, so the polygon
            // is closed
            if (npoints > 0) {
                // Closing edge; with a single point it is drawn from that point to itself.
                canvas.drawLine(points[npoints - 1].getX() + position.getX(), points[npoints -
                                1].getY() * -1 + position.getY(), points[0].getX() + position.getX(),
                        points[0].getY() * -1 +
                                position.getY(), pline);
            }
        }
    }

    /**
     * Projects each location onto a flat plane in meters with the first location as origin: y is
     * the latitude difference times meters per degree (circumference / 360, about 111,195 m), and
     * x is the longitude difference scaled by the cosine of that location's own latitude. The list
     * is read in order as the boundary; fewer than three locations give 0.
     */
    public static double calculateAreaOfGPSPolygonInSquareMeters(final List<Location> locations) {
        if (locations.size() < 3) {
            return 0;
        }

        final List<Double> yCoords = new ArrayList<>();
        final List<Double> xCoords = new ArrayList<>();
        final List<Double> areas = new ArrayList<>();
        double prevX;
        double prevY;
        double latY0 = locations.get(0).getLatitude();
        double lonX0 = locations.get(0).getLongitude();
        double latYi;
        double lonXi;

        for (int i = 1; i < locations.size(); i++) {
            latYi = locations.get(i).getLatitude();
            lonXi = locations.get(i).getLongitude();
            yCoords.add(calculateYSegment(latY0, latYi, EARTH_RADIUS * 2 * Math.PI));
            Log.d(TAG, String.format("Y %s: %s", yCoords.size() - 1, yCoords.get(yCoords.size() -
                    1)));
            xCoords.add(calculateXSegment(lonX0, lonXi, latYi, EARTH_RADIUS * 2 * Math.PI));
            Log.d(TAG, String.format("X %s: %s", xCoords.size() - 1, xCoords.get(xCoords.size() -
                    1)));
        }

        // Shoelace sum over consecutive projected points. The first location is the origin (0, 0),
        // so both of its edges contribute nothing and only pairs among the later points are
        // needed. For offsets (10, 0), (10, 10), (0, 10) the terms are -50 and -50, and the
        // absolute value gives 100 m² for the 10 m square.
        for (int i = 1; i < xCoords.size(); i++) {
            prevX = xCoords.get(i - 1);
            prevY = yCoords.get(i - 1);
            areas.add(calculateAreaInSquareMeters(prevX, xCoords.get(i), prevY, yCoords.get(i)));
            Log.d(TAG, String.format("area %s: %s", areas.size() - 1, areas.get(areas.size() - 1)));
        }

        double totalArea = 0;

        for (double area : areas) {
            totalArea += area;
        }

        // The sign depends only on the direction of travel, so the absolute value makes clockwise
        // and anticlockwise input agree.
        return Math.abs(totalArea);
    }

    private static Double calculateAreaInSquareMeters(final double previousX, final double x,
                                                      final double previousY, final double y) {

        // Signed shoelace term for the edge from (previousX, previousY) to (x, y); its sign is
        // opposite to the usual x1*y2 - x2*y1 form, which the caller's Math.abs cancels.
        return (previousY * x - previousX * y) / 2;
    }

    private static double calculateXSegment(final double prevLonX, final double lonX,
                                            final double latY, final double earthCircumference) {

        // Meters east: a degree of longitude shrinks with cos(latitude), so one degree at latitude
        // 60 is about half of one at the equator.
        return earthCircumference * (lonX - prevLonX) * Math.cos(Math.toRadians(latY)) / 360;
    }

    private static double calculateYSegment(final double prevLatY, final double latY,
                                            final double earthCircumference) {

        return earthCircumference * (latY - prevLatY) / 360;
    }

    /**
     * Keeps the unrotated integer input beside the rotated doubles; every rotation starts from the
     * originals, so rounding never builds up.
     */
    private class Point {

        private int originalX;
        private int originalY;
        private double rotatedX;
        private double rotatedY;

        public Point(int x, int y) {
            originalX = x;
            originalY = y;
            rotatedX = originalX;
            rotatedY = originalY;
        }

        /**
         * setX and setY change only the original value; the rotated value, and so what getX and
         * getY return, changes on the next rotate.
         */
        private void setX(int x) {
            originalX = x;
        }

        private int getX() {
            // Rounds to the nearest integer, with exact halves going down: 2.6 gives 3, 2.5 gives
            // 2 and -2.5 gives -3.
            if ((Math.ceil(rotatedX) - rotatedX) < (rotatedX - Math.floor(rotatedX))) {
                return ((int) Math.ceil(rotatedX));

            } else {
                return ((int) Math.floor(rotatedX));
            }
        }

        private void setY(int y) {
            originalY = y;
        }

        private int getY() {
            if ((Math.ceil(rotatedY) - rotatedY) < (rotatedY - Math.floor(rotatedY))) {
                return ((int) Math.ceil(rotatedY));

            } else {
                return ((int) Math.floor(rotatedY));
            }
        }


        /**
         * Clockwise turn in a y-up frame: (0, 10) at 90 degrees becomes about (10, 0), so a point
         * facing north ends up facing east.
         */
        private void rotate(double angle) {
            rotatedX = (originalX * Math.cos(Math.toRadians(angle))) + (originalY * Math.sin(Math
                            .toRadians(angle))
            );
            rotatedY = ((originalX * (-1 * Math.sin(Math.toRadians(angle)))) + (originalY * Math
                    .cos
                            (Math.toRadians(angle))));
        }

        private boolean isInOrigo() {
            // Exact comparison: a point counts only when both rotated values are exactly zero, as
            // for an original (0, 0); a point rotated to nearly zero does not.
            if (rotatedX == 0 && rotatedY == 0) {
                return (true);

            } else {
                return (false);
            }
        }
    }
}
