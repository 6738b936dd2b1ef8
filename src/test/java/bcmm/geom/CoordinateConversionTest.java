/*
 * Runs each reference point through FINConversion's conversion chains and compares the results
 * with the table: ETRS89 to the TM35FIN plane and back, ETRS89 to KKJ through geocentric XYZ with
 * the datum shift, KKJ to the YKJ grid, and YKJ back to ETRS89. The chains reuse the objects that
 * earlier steps filled, so they must run in this order. The tolerances grow along the way: 1 cm on
 * TM35FIN, 1e-7 degrees for the plain inverse, 1e-5 degrees across a datum shift and 1 m on YKJ.
 */
package bcmm.geom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Converts two points between ETRS89, TM35FIN, KKJ and YKJ. The expected values were computed
 * independently with PROJ 9 (cs2cs EPSG:4258 to EPSG:3067, EPSG:2393 and EPSG:4123).
 */
public class CoordinateConversionTest {

	/** lat, lon (ETRS89); TM35FIN east, north; YKJ east, north; KKJ lat, lon */
	private static final double[][] POINTS = {
		{60.1699, 24.9384, 385611.3167, 6672118.3802, 3385734.8044, 6674920.3718, 60.16973010, 24.94156369},
		{65.0121, 25.4651, 427657.5477, 7210681.4674, 3427800.1086, 7213699.8503, 65.01171240, 25.46883841},
	};

	@Test
	public void convertsBetweenEtrs89Tm35finKkjAndYkj() {
		FINConversion conversion = new FINConversion();
		for (double[] p : POINTS) {
			GeodeticCoordinate etrs = new GeodeticCoordinate();
			// The arguments go longitude, latitude, height, which is why p[1] comes before p[0].
			etrs.setDegValues(p[1], p[0], 0);

			XYCoordinate tm35 = new XYCoordinate(0, 0);
			conversion.geodeticEUREFToXy(etrs, tm35);
			assertEquals(p[2], tm35.getEast(), 0.01);
			assertEquals(p[3], tm35.getNorth(), 0.01);

			GeodeticCoordinate back = new GeodeticCoordinate();
			conversion.xyEUREFToGeodetic(tm35, back);
			assertEquals(p[0], back.getLatitude().getDDeg(), 1e-7);
			assertEquals(p[1], back.getLongitude().getDDeg(), 1e-7);

			XYZCoordinate xyzEtrs = new XYZCoordinate(0, 0, 0);
			XYZCoordinate xyzKkj = new XYZCoordinate(0, 0, 0);
			GeodeticCoordinate kkj = new GeodeticCoordinate();
			conversion.geodeticEUREFToXyz(etrs, xyzEtrs);
			conversion.xyzEUREFToXyzKKJ(xyzEtrs, xyzKkj);
			conversion.xyzKKJToGeodetic(xyzKkj, kkj);
			assertEquals(p[6], kkj.getLatitude().getDDeg(), 1e-5);
			assertEquals(p[7], kkj.getLongitude().getDDeg(), 1e-5);

			XYCoordinate ykj = new XYCoordinate(0, 0);
			conversion.geodeticKKJToYKJ(kkj, ykj);
			// YKJ is only checked to within a metre, because it is built from the KKJ result that
			// already carries the 1e-5 degree datum-shift error.
			assertEquals(p[4], ykj.getEast(), 1.0);
			assertEquals(p[5], ykj.getNorth(), 1.0);

			// back is overwritten here, and the result is compared with the original ETRS89 input
			// after two datum shifts, so it uses the looser 1e-5 tolerance.
			conversion.xyYKJToGeodetic(ykj, back);
			conversion.geodeticKKJToXyz(back, xyzKkj);
			conversion.xyzKKJToXyzEUREF(xyzKkj, xyzEtrs);
			conversion.xyzEUREFToGeodetic(xyzEtrs, back);
			assertEquals(p[0], back.getLatitude().getDDeg(), 1e-5);
			assertEquals(p[1], back.getLongitude().getDDeg(), 1e-5);
		}
	}
}
