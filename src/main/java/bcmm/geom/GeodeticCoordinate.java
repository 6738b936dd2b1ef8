package bcmm.geom;

/** Geodeettiset koordinaatit: Longitude, Latitude ja korkeus.<br>
	Longitude ja Latitude tallennetaan Angle olioina.
 */
public class GeodeticCoordinate {
	private Angle iLongitude, iLatitude;
	private double iHeight;
	
	/** Luo koordinaatit, joiden kaikki arvot ovat nollia
	*/
	public GeodeticCoordinate(){
		// Each instance gets its own Angle objects, so the setters here never alter another
		// coordinate.
		this.iLongitude = new Angle( 0 );
		this.iLatitude = new Angle( 0 );	
		this.iHeight = 0;		
	}

	/** Luo uudet geodettiset koordinaatit 
	 * @param longitude  Angle geodeettiselle longitudelle, 
	 * @param latitude Angle geodeettiselle latitudelle, 
	 * @param height korkeus, double  */
	public GeodeticCoordinate(Angle longitude, Angle latitude, double height){
		// Stores the given Angle objects, not copies. Later setValues or setDegValues calls change
		// those same objects for every holder.
		this.iLongitude = longitude;
		this.iLatitude = latitude;
		this.iHeight = height;
	}
	
	/** Palauttaa longitude koordinaatin
	 *  @return longitude Angle
	 */
	public Angle getLongitude(){
		return iLongitude;
	}
	
	/** Palauttaa latitude koordinaatin
	 *  @return latitude Angle */
	public Angle getLatitude(){
		return iLatitude;
	}	
	
	/** Palauttaa korkeuden
	 *  @return korkeus double
	 */
	public double getHeight(){
		return iHeight;
	}	

	/** Asettaa parametrit radiaaneina
	 * @param longitude longitude radiaaneina
	 * @param latitude latitude radiaaneina
	 * @param h korkeus, double
	 */
	public void setValues( double longitude, double latitude, double h ){
		iLongitude.setRad( longitude );
		iLatitude.setRad( latitude );
		iHeight = h;
	}
	
	/** Asettaa parametrit merkkijonoina annetuista asteista
	 * @throws IllegalArgumentException jos merkkijonoa ei voi tulkita
	 * @param h korkeus, double  
	 * @param lon longitude, Stringinä 
	 * @param lat latitude, Stringinä */
	public void setDegValues( String lon, String lat, double h ) throws IllegalArgumentException{
		// Longitude is written first. If latitude then fails, longitude already holds the new
		// value and the height keeps its old one.
		iLongitude.parseDeg( lon );
		iLatitude.parseDeg( lat );
		iHeight = h;
	}
	
	/** Sama asia kuin setValues, mutta lon ja lat annetaan asteina, eikä radiaaneina.
	 * @param lon longitude ( in degree ) 
	 * @param lat latitude ( in degree )
	 * @param h korkeus*/
	public void setDegValues( double lon, double lat, double h ){
		iLongitude.setDDeg( lon );
		iLatitude.setDDeg( lat );	
		iHeight = h;
	}
	
}
