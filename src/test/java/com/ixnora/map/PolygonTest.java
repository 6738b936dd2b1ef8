/*
 * Tests Polygon: drawing a shape with no points must not throw, and turning by 90 and then 270
 * degrees must give a heading of 0, so the heading wraps at 360.
 */
package com.ixnora.map;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A map shape: drawing and turning it. */
@RunWith(RobolectricTestRunner.class)
public class PolygonTest {

	@Test
	public void shapeWithoutPointsDrawsNothing() throws Exception {
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

		// There is no assert: the test passes if draw does not throw on an empty shape.
		new Polygon().draw(canvas, Polygon.FILLED, Polygon.OUTLINED);
	}

	@Test
	public void turningByAFullCircleComesBackToNorth() throws Exception {
		Polygon polygon = new Polygon(new int[] {0, 10}, new int[] {10, 0}, 2);
		polygon.rotateBy(90);

		polygon.rotateBy(270);

		assertEquals(0, polygon.getHeading(), 0);
	}
}
