package bcmm.geom;

/** Luokka Ellipsoid <br><br>
 
 Muunnokset geodeettisten koordinaattien ja X,Y,Z koordinaattien välillä. */
public class Ellipsoid{
	private double A, F;
	private final static double PII = Math.PI;
	
	/** uusi Ellipsoidi, määritellään säde ja litistymä etukäteen	
	 * @param equatorialRadius A
	 * @param flattening F */		
	public Ellipsoid(double equatorialRadius, double flattening){
		this.A = equatorialRadius;
		this.F = flattening;
	}
	
	/** Palauttaa ellipsoidin säteen 
	 * @return ellipsoidin ekvaattorisäde A */
	public double getEquatorialRadius(){
		return A;
	}	
	
	/** Palauttaa ellipsoidin litistymän 
	 * @return F litistymä*/
	public double getFlattening(){
		return F;
	}
	
	/** Luodaan ja palautetaan Hayford ellipsoidi
	 * @return Hayford ellipsoidi A=6378388, F=1/297  */
	public static Ellipsoid createHayford(){
		return new Ellipsoid(6378388,1/297d);
	}	

	/** Luodaan ja palautetaan GRS80 ellipsoidi
	 * @return GRS80 ellipsoidi A = 6378137, F=1/298.257222101 */
	public static Ellipsoid createGRS80(){
		return new Ellipsoid(6378137,1/298.257222101);
	}	
	
	/** Muuntaa geodeettisistä koordinaateista XYZ koordinaatteihin palauttaen uuden koordinaatin
	 * @param source lähdekoordinaatit, joka muunnetaan
	 * @return uusi koordinaattiarvo, muunnos tapahtuu convertGCToXYZ:ssa */
	XYZCoordinate convertGCToXYZ(GeodeticCoordinate source){
		// Returns a new object. The two-argument overload writes into one the caller supplies.
		XYZCoordinate result = new XYZCoordinate(0,0,0);
		convertGCToXYZ(source, result);
		return result;
	}
	
	/** Muuntaa geodeettiset koordinaatit XYZ koordinaateiksi
	 * @param source geodeettiset koordinaatit
	 * @param result muunnetut XYZ koordinaatit */
	public void convertGCToXYZ(GeodeticCoordinate source, XYZCoordinate result){
		double h = source.getHeight(); // korkeus
		double longi = source.getLongitude().getRad(); // kulma LONGITUDE
		double lati = source.getLatitude().getRad(); // kulma LATITUDE
		// e holds the first eccentricity, not e², and every formula squares
		// it. For Hayford, e² = 2/297 − 1/297² ≈ 0.0067227.
		double e = Math.sqrt(2*F -Math.pow(F, 2));
		
		// N is the prime-vertical radius of curvature at this latitude. The height is added to it
		// along the normal.
		double N = A /  Math.sqrt(1 - Math.pow( e, 2)* Math.sin( lati)* Math.sin( lati));
		result.setValues( (N + h)* Math.cos(lati) * Math.cos(longi), (N + h)* Math.cos(lati) * Math.sin(longi), (N * (1 - Math.pow( e, 2) ) + h)* Math.sin(lati) );
	}
	

	
	/** Hoitaa XYZ koordinaateista geodeettisiin koordinaatteihin palauttaen uuden koordinaatin
	 * @param source lähdekoordinaatit, joka muunnetaan
	 * @return uusi koordinaattiarvo, muunnos tapahtuu convertXYZToGC:ssa */
	public GeodeticCoordinate convertXYZToGC(XYZCoordinate source){
		GeodeticCoordinate result = new GeodeticCoordinate();
		convertXYZToGC(source, result);
		return result;
	}	

	/** Muuntaa XYZ koordinaatit geodeettisiksi koordinaateiksi
	 * @param source XYZ koordinaatit ennen muunnosta
	 * @param result geodeettiset koordinaatit (longitude, latitude) muunnoksen jälkeen 
	 * @throws IllegalArgumentException poikkeus, jos parametri on virheellinen */
	public void convertXYZToGC(XYZCoordinate source, GeodeticCoordinate result){
		// iteraatiokierrosten määrä
		final int MAX = 10;
		double longi;
		double R;
		double[] lat = new double[MAX];
		double[] H= new double[MAX];
		double[] N= new double[MAX];
		double e; // eksentrisyys sqrt(2 * F - F*F)

		double x, y, z;	
				
		x = source.X();
		y = source.Y();
		z = source.Z();
		e = Math.sqrt(2*F -Math.pow(F, 2));
		
		// Rejects only a source on the Z axis, where X and Y are both 0 and no longitude exists.
		if(x==0 && y==0){ 
			throw new IllegalArgumentException("Ellipsoid: arctan(Y/X) in ConvertXYZtoGC() is undefined.");
		}
			
		longi = Math.atan2( y, x);
	
		if(x > 0D){
			while(Math.abs(longi) > PII/2d){
				if(longi >= 0){
					longi = longi -PII;
				}
				else{
					longi = -(Math.abs(longi)-PII);
				}
			}
		}
		
		else if(x < 0D){
			while(Math.abs(longi) < PII/2d){
				if(longi >= 0){
					longi = longi +PII;
				}
				else{
					longi = -(Math.abs(longi)+PII);
				}
			}
		}

		// The starting latitude assumes zero height: atan2(z, (1 − e²)·p), where p is the distance
		// from the Z axis.
		lat[0] = Math.atan2( z, ( 1 - Math.pow( e, 2) )*(Math.sqrt( Math.pow( x, 2) + Math.pow( y, 2) ) ) );
		int i ;
		// Always runs nine refinement steps with no convergence test.
		for (  i = 1; i < MAX; i++ ){
			// N = a / sqrt ( 1 – pow(e, 2)* sin( lati_i-1 ) * sin( lati_i-1 ) ) 
			N[i] = A / Math.sqrt( 1 - Math.pow( e, 2)* Math.sin( lat[i-1] )* Math.sin( lat[i-1] )  );
			
			// The starting latitude fixes the branch. Below 45° the height comes from the
			// horizontal distance divided by cos, and from 45° up it comes from z divided by sin,
			// so neither divides by a value near zero.
			if(Math.abs(lat[0]) < PII/4d){
				R = Math.sqrt( Math.pow( x, 2) + Math.pow( y, 2) );
				H[i] = (R/ Math.cos(lat[i-1]) ) - N[i];	
			}
			else if (Math.abs(lat[0]) >= PII/4d){				
				H[i] = ( z / Math.sin(lat[i-1]) ) - ( 1 - Math.pow( e, 2) )*N[i];
			}
			// lati_i = atan2(z, (Math.sqrt( Math.pow(x, 2) + Math.pow(y, 2) ))*(1-Math.pow(e, 2)*(N_i/(N_i+H_i))));
			lat[i] = Math.atan2(z, ((Math.sqrt( Math.pow(x, 2) + Math.pow(y, 2) ))* ( 1 - Math.pow( e, 2)* ( N[i] / ( N[i] + H[i] )) ) ));
		}
		// After the loop i equals MAX, so lat[i-1] is the last refined latitude.
		result.setValues( longi, lat[i-1], 0 );
	}	
}
