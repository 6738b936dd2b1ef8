package bcmm.geom;

/**
 * Holds geocentric X/Y/Z coordinates in metres.
 */
public class XYZCoordinate
{
	/** Geocentric X. */
	private double iX;
	/** Geocentric Y. */
	private double iY;
	/** Geocentric Z. */
	private double iZ;

	/**
	 * Constructor keeping x, y and z.
	 * @param aX geocentric X
	 * @param aY geocentric Y
	 * @param aZ geocentric Z
	 */
	public XYZCoordinate(double aX, double aY, double aZ)
	{
		setValues(aX, aY, aZ);
	}

	/**
	 * Set x, y and z in place.
	 * @param aX geocentric X
	 * @param aY geocentric Y
	 * @param aZ geocentric Z
	 */
	public void setValues(double aX, double aY, double aZ)
	{
		iX = aX;
		iY = aY;
		iZ = aZ;
	}

	/** @return geocentric X */
	public double X()
	{
		return iX;
	}

	/** @return geocentric Y */
	public double Y()
	{
		return iY;
	}

	/** @return geocentric Z */
	public double Z()
	{
		return iZ;
	}
}
