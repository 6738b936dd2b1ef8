package bcmm.geom;

/** Luokka, joka määrittelee Suomen pääasiallisesti käytössä olevat projektiot <br>
	Luokka määrittelee asetukset KKJ0 - KKJ5 ja TM35FIN projektioille
*/
public class FINProjections {
	/**
	 * These are shared instances: every getter returns the same object to all callers. Central
	 * meridians run from 18° to 33° in 3° steps. The last argument is zone × 1 000 000 + 500 000,
	 * so the zone can be read from the easting. TM35FIN uses GRS80 with scale 0.9996 and 500 000
	 * on meridian 27°.
	 */
	private static TransverseMercator
		KKJ0Setup = new TransverseMercator(Ellipsoid.createHayford(), 1, 18, 500000 ),
		KKJ1Setup = new TransverseMercator(Ellipsoid.createHayford(), 1, 21, 1500000 ),
		KKJ2Setup = new TransverseMercator(Ellipsoid.createHayford(), 1, 24, 2500000 ),
		KKJ3Setup = new TransverseMercator(Ellipsoid.createHayford(), 1, 27, 3500000 ), 
		KKJ4Setup = new TransverseMercator(Ellipsoid.createHayford(), 1, 30, 4500000 ),
		KKJ5Setup = new TransverseMercator(Ellipsoid.createHayford(), 1, 33, 5500000 ),
		TM35FINSetup = new TransverseMercator(Ellipsoid.createGRS80(), 0.9996d, 27, 500000 );
		
	/** TM35FIN projektion määrittely
	 *  @return TM35FIN TransverseMercator (GRS80) */
	public static TransverseMercator getTM35FINSetup() {
		return TM35FINSetup;
	}
	
	/** YKJ eli KKJ zone 3 määrittely
	 * @return KKJ3Setup */ 
	public static TransverseMercator getYKJSetup() {
		return getKKJ3Setup();
	}

	/** KKJ zone 0 määrittely
	 *  @return static variable KKJ0Setup 1 / 500000 eli zone 0 */ 
	public static TransverseMercator getKKJ0Setup() {
		return KKJ0Setup;
	}

	/** KKJ zone 1 määrittely
	 *  @return static variable KKJ1Setup  1 / 1500000 eli zone 1 */ 
	public static TransverseMercator getKKJ1Setup() {
		return KKJ1Setup;
	}

	/** KKJ zone 2 määrittely
	 *  @return static variable KKJ2Setup  1 / 2500000 eli zone 2 */ 
	public static TransverseMercator getKKJ2Setup() {
		return KKJ2Setup;
	}

	/** KKJ zone 3 määrittely
	 *  @return static variable KKJ3Setup  1 / 3500000 eli zone 3 */
	public static TransverseMercator getKKJ3Setup() {
		return KKJ3Setup;
	}

	/** KKJ zone 4 määrittely
	 *  @return static variable KKJ4Setup  1 / 4500000 eli zone 4 */
	public static TransverseMercator getKKJ4Setup() {
		return KKJ4Setup;
	}

	/** KKJ zone 5 määrittely
	 *  @return static variable KKJ5Setup  1 / 5500000 eli zone 5 */
	public static TransverseMercator getKKJ5Setup() {
		return KKJ5Setup;
	}

	/** Palauttaa KKJ kaistan 0-5 asetukset
	 * @param zone haluttu zone
	 * @return palautta annetun zonen
	 * @throws IllegalArgumentException poikkeus, jos parametri virheellinen */
	public static TransverseMercator getKKJSetup( int zone ){
		// Stays null for any zone outside 0–5, which triggers the exception below.
		TransverseMercator result = null;

		switch( zone ){
		case 0:
			result = getKKJ0Setup();
			break;
		case 1:
			result = getKKJ1Setup();
			break;
		case 2:
			result = getKKJ2Setup();
			break;
		case 3:
			result = getKKJ3Setup();
			break;
		case 4:
			result = getKKJ4Setup();
			break;
		case 5:
			result = getKKJ5Setup();
			break;		
		}
		
		if( result == null )
			throw new IllegalArgumentException( "KKJ not defined with zone" + Integer.toString( zone ) );

		return result;	
	}

	/** Valitsee KKJ kaistan pituuspiirin perusteella.
	 * @param longitude Geodeettinen Longitude koordinaatti 
	 * @throws IllegalArgumentException koordinaatti ei ole millään kaistalla 
	 * @return kaistan TransverseMercator asetukset */
	public static TransverseMercator getKKJSetup( Angle longitude  ){
		
		TransverseMercator result = null;
		double longLon = longitude.getDDeg();
		
		// Each band is 3° wide and centred on its meridian, open below and closed above. Exactly
		// 19.5° selects zone 0, and exactly 16.5° throws.
		if (longLon > 16.5d && longLon <= 19.5d)
			result = getKKJ0Setup();
		else if (longLon > 19.5d && longLon <= 22.5d)
			result = getKKJ1Setup();
		else if (longLon > 22.5d && longLon <= 25.5d)
			result = getKKJ2Setup();
		else if (longLon > 25.5d && longLon <= 28.5d)
			result = getKKJ3Setup();
		else if (longLon > 28.5d && longLon <= 31.5d)
			result = getKKJ4Setup();
		else if (longLon > 31.5d && longLon <= 34.5d)
			result = getKKJ5Setup();
		
		if( result == null )
			throw new IllegalArgumentException( "KKJ not defined with longitude" + longitude.toString() );

		return result;		
	}
	
	/** Valitsee KKJ kaistan itäkoordinaatin perusteella.
	 * @param east jonka avulla määritellään zone
	 * @throws IllegalArgumentException heittää poikkeuksen, jos Easting virheellinen
	 * @return kaistan TransverseMercator asetukset */
	public static TransverseMercator getKKJSetup( double east  ){
		TransverseMercator result = null;

		// Only the upper bound of each band is tested, so any easting below 1 000 000, even a
		// negative one, selects zone 0. Eastings of 6 000 000 and above throw.
		if (east < 1000000d)
			result = getKKJ0Setup();
		else if (east < 2000000d)
			result = getKKJ1Setup();
		else if (east < 3000000d)
			result = getKKJ2Setup();
		else if (east < 4000000d)
			result = getKKJ3Setup();
		else if (east < 5000000d)
			result = getKKJ4Setup();
		else if (east < 6000000d)
			result = getKKJ5Setup();
		
		if( result == null )
			throw new IllegalArgumentException( "KKJ not defined with zone" + Double.toString( east ) );

		return result;
	}
	
}
