package bcmm.geom;

/**
 * Transverse Mercator projection. Latitude and longitude are in radians, the central meridian is given in degrees.
 * Distances are in meters.
 */
public class TransverseMercator
{
	/**
	 * The central meridian is kept in degrees and converted with Math.toRadians on every call.
	 */
	private double iCenterMeridian;
	private double E0;
	private double a;
	private double f;
	private double k0;
	private double b;
	private double n;
	private double A1;
	private double e2;
	private double h1, h2, h3, h4;
	private double h1d, h2d, h3d, h4d;

	/**
	 * Constructor.
	 * @param aEllipsoid Ellipsoid
	 * @param aK0 is the scale factor along the central meridian, 1.0 is used if it is close to zero.
	 * @param aCenterMeridian central meridian of the projection in degrees
	 * @param aFalseEast false easting added to the eastings
	 */
	public TransverseMercator(Ellipsoid aEllipsoid, double aK0, double aCenterMeridian, double aFalseEast)
	{
		iCenterMeridian = aCenterMeridian;
		E0 = aFalseEast;
		
		a = aEllipsoid.getEquatorialRadius();
		f = aEllipsoid.getFlattening();
		k0 = aK0;
		
		// A scale factor near zero, such as an unset 0, would make the inverse divide by zero in
		// k0 * A1, so it falls back to 1.0. A value like 0.9996 is kept.
		if (Math.abs(k0) < 1E-4)
		{
			k0 = 1.0;
		}
		
		b = a - a * f;
		// Third flattening, equal to f / (2 - f). For f = 1/298.257223563 this gives n ≈ 0.0016792
		// and e2 ≈ 0.0066944.
		n = (a - b) / (a + b);
		// Meridian arc length per radian of rectifying latitude. For a = 6378137 and the
		// flattening above it is about 6367449 m.
		A1 = (a / (1 + n)) * (1 + ((n * n) / 4.0) + ((n * n * n * n) / 64.0));
		e2 = (2 * f) - (f * f);

		// coefficients for the inverse projection (x/y to lat/lon)
		h1 = 0 + (n / 2.0) - (2.0 * n * n / 3.0) + (37.0 * n * n * n / 96.0) - 
				(n * n * n * n / 360.0);
		h2 = 0 + (n * n / 48.0) + (n * n * n / 15.0) - (437.0 * n * n * n * n / 1440.0);
		h3 = 0 + (17.0 * n * n * n / 480.0) - (37.0 * n * n * n * n / 840.0);
		h4 = 0 + (4397.0 * n * n * n * n / 161280.0);

		// coefficients for the forward projection (lat/lon to x/y)
		h1d = 0 + (n / 2.0) - (2.0 * n * n / 3.0) + (5.0 * n * n * n / 16.0) + 
				(41.0 * n * n * n * n / 180.0);
		h2d = 0 + (13.0 * n * n / 48.0) - (3.0 * n * n * n / 5.0) + 
				(557.0 * n * n * n * n / 1440.0);
		h3d = 0 + (61.0 * n * n * n / 240.0) - (103.0 * n * n * n * n / 140.0);
		h4d = 0 + (49561.0 * n * n * n * n / 161280.0);
	}

	/**
	 * Calculate the hyperbolic sine.
	 * @param aValue value to calculate
	 * @return hyperbolic sine of value
	 */
	private static double sinh(double aValue)
	{
		// Math.pow overflows to Infinity for |aValue| above about 709. tanh then returns NaN.
		return((Math.pow(Math.E, aValue) - Math.pow(Math.E, -aValue)) / 2.0);
	}

	/**
	 * Calculate the hyperbolic cosine.
	 * @param aValue value to calculate
	 * @return hyperbolic cosine of value
	 */
	private static double cosh(double aValue)
	{
		return((Math.pow(Math.E, aValue) + Math.pow(Math.E, -aValue)) / 2.0);
	}

	/**
	 * Calculate the hyperbolic tangent.
	 * @param aValue value to calculate
	 * @return hyperbolic tangent of value
	 */
	private static double tanh(double aValue)
	{
		return(sinh(aValue) / cosh(aValue));
	}

	/**
	 * Calculate the inverse hyperbolic sine.
	 * @param aValue value to calculate
	 * @return inverse hyperbolic sine of value
	 */
	private static double arcsinh(double aValue)
	{
		return(Math.log(aValue + Math.sqrt((aValue * aValue) + 1.0)));
	}

	/**
	 * Calculate the inverse hyperbolic tangent.
	 * @param aValue value to calculate
	 * @return inverse hyperbolic tangent of value
	 */
	private static double arctanh(double aValue)
	{
		// Defined only for |aValue| < 1. At ±1 the result is ±Infinity.
		return(Math.log((1.0 + aValue) / (1.0 - aValue)) / 2.0);
	}

	/**
	 * Calculate the hyperbolic secant.
	 * @param aValue value to calculate
	 * @return hyperbolic secant of value
	 */
	private static double sech(double aValue)
	{
		return(1.0 / cosh(aValue));
	}

	/**
	 * Calculate the inverse hyperbolic secant.
	 * @param aValue value to calculate
	 * @return inverse hyperbolic secant of value
	 */
	private static double arcsech(double aValue)
	{
		return(Math.log((1.0 + Math.sqrt(1 - (aValue * aValue))) / aValue));
	}

	/**
	 * Convert latitude and longitude coordinate to local eastings and northings.
	 * @param geo Already initialized geodetic - this is the input!
	 * @return xy projected coordinate
	 */
	public XYCoordinate convertDegToXY(GeodeticCoordinate geo)
	{
		XYCoordinate xy = new XYCoordinate(0.0, 0.0);
		this.convertDegToXY(geo, xy);
		
		return xy;
	}

	/**
	 * Convert given lat/lon into x/y.
	 * @param geo Already initialized geodetic - this is the input!
	 * @param xy Coordinate to be filled
	 */
	public void convertDegToXY(GeodeticCoordinate geo, XYCoordinate xy)
	{
		double phi = geo.getLatitude().getRad();
		// sphi is the isometric latitude of a sphere and phip is the isometric latitude on the
		// ellipsoid. tan(phi) grows without bound towards the poles.
		double sphi = arcsinh(Math.tan(phi));
		double psi = arctanh(Math.sqrt(e2) * Math.sin(phi));
		double phip = sphi - (Math.sqrt(e2) * psi);

		double dellam = geo.getLongitude().getRad() - Math.toRadians(iCenterMeridian);

		// Conformal latitude.
		double phit = Math.atan(sinh(phip));

		// At the equator with dellam = ±90°, the argument reaches 1 and etap becomes infinite.
		double etap = arctanh(Math.cos(phit) * Math.sin(dellam));
		// Dividing by sech is the same as multiplying by cosh. asin keeps xip within ±π/2.
		double xip = Math.asin(Math.sin(phit) / sech(etap));

		double smallxi = xip +
				(h1d * Math.sin(2 * xip) * cosh(2 * etap)) + 
				(h2d * Math.sin(4 * xip) * cosh(4 * etap)) + 
				(h3d * Math.sin(6 * xip) * cosh(6 * etap)) +
				(h4d * Math.sin(8 * xip) * cosh(8 * etap));

		double smalleta = etap +
				(h1d * Math.cos(2 * xip) * sinh(2 * etap)) +
				(h2d * Math.cos(4 * xip) * sinh(4 * etap)) +
				(h3d * Math.cos(6 * xip) * sinh(6 * etap)) +
				(h4d * Math.cos(8 * xip) * sinh(8 * etap));

		
		// No false northing is added, so southern latitudes give negative northings.
		double north = A1 * smallxi * k0;
		double east = (A1 * smalleta * k0) + E0;

		xy.setValues(east, north);
	}

	/**
	 * Convert x/y into lat/lon.
	 * @param xy Already initialized XY coordinate - this is the input!
	 * @return geo Coordinate to be filled
	 */
	public GeodeticCoordinate convertXYToDeg(XYCoordinate xy)
	{
		GeodeticCoordinate geo = new GeodeticCoordinate();
		this.convertXYToDeg(xy, geo);
		
		return geo;
	}

	/**
	 * Convert x/y into lat/lon.
	 * @param xy Already initialized XY coordinate - this is the input!
	 * @param geo Coordinate to be filled
	 */
	public void convertXYToDeg(XYCoordinate xy, GeodeticCoordinate geo)
	{
		double northy = xy.getNorth();
		double easty = xy.getEast();

	    // Relies on the constructor's k0 guard to keep the divisor nonzero.
	    double minxi = northy / (k0 * A1);
	    double mineta = (easty - E0) / (k0 * A1);

	    double xi = minxi - (h1 * Math.sin(2 * minxi) * cosh(2 * mineta)) - 
	    		(h2 * Math.sin(4 * minxi) * cosh(4 * mineta)) - 
	    		(h3 * Math.sin(6 * minxi) * cosh(6 * mineta)) - 
	    		(h4 * Math.sin(8 * minxi) * cosh(8 * mineta));

	    double eta = mineta - (h1 * Math.cos(2 * minxi) * sinh(2 * mineta)) -
	    		(h2 * Math.cos(4 * minxi) * sinh(4 * mineta)) - 
	    		(h3 * Math.cos(6 * minxi) * sinh(6 * mineta)) -
	    		(h4 * Math.cos(8 * minxi) * sinh(8 * mineta));

	    // This is the conformal latitude, not yet the geodetic one.
	    double phi = Math.asin(sech(eta) * Math.sin(xi));
	    // asin limits the longitude offset to ±π/2 from the central meridian.
	    double lam = Math.asin(tanh(eta) / Math.cos(phi));

	    double rlam = lam;

	    double sqrte = Math.sqrt(e2);
	    double psip = arcsinh(Math.tan(phi));
	    // First guess for the fixed point Q = psip + e * arctanh(e * tanh(Q)), where tanh(Q) is
	    // the sine of the geodetic latitude.
	    double phip = psip + sqrte * arctanh(sqrte * tanh(psip));

	    // iterate the isometric latitude until it converges
	    for (int i = 0; i < 10; ++i)
	    {
	    	// This runs at most 10 passes with a tolerance of 1E-8 rad. Without convergence the
	    	// last value is used.
	    	double phip2 = psip + sqrte * arctanh(sqrte * tanh(phip));
	    	if (Math.abs(phip2 - phip) < 1E-8)
	    	{
	    		phip = phip2;
	    		break;
	    	}
	    	phip = phip2;
	    }

	    rlam = rlam + Math.toRadians(iCenterMeridian);

	    // Geodetic latitude in radians.
	    double rphi = Math.atan(sinh(phip));
	    
		// Longitude is passed before latitude, and the third value is always 0.0.
		geo.setValues(rlam, rphi, 0.0);
	}
}
