package bcmm.geom;

/**
 * Holds x/y coordinates.
 */
public class XYCoordinate
{
	/** Easting. */
	private double iEast;
	/** Northing. */
	private double iNorth;

	/**
	 * Constructor keeping x and y.
	 * @param aEast easting
	 * @param aNorth northing
	 */
	public XYCoordinate(double aEast, double aNorth)
	{
		// Instances are mutable. The projection overwrites results in place through setValues, so
		// a shared instance changes for every holder.
		iEast = aEast;
		iNorth = aNorth;
	}

	/**
	 * Set both x and y.
	 * @param aEast position on easting axis
	 * @param aNorth position on northing axis
	 */
	public void setValues(double aEast, double aNorth)
	{
		iEast = aEast;
		iNorth = aNorth;
	}

	/**
	 * Retrieve x position.
	 * @return iEast Easting position
	 */
	public double getEast()
	{
		return iEast;
	}

	/*
	 * Retrieve y position.
	 * @return iNorth Northing position
	 */
	public double getNorth()
	{
		return iNorth;
	}
}
