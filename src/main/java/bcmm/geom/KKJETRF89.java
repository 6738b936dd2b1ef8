package bcmm.geom;

/**
 * Luokka, jolla hoidetaan KKJ- ja ETRF89-järjestelmien XYZ koordinaattien muuntaminen <br>
	Siirtymävektorit ovat Delta1 ja Delta2, kiertomatriisit Angles1 ja Angles2 ja mittakaavakertoimet m1 ja m2
 */
public class KKJETRF89 {
	private final static double PII = Math.PI; 
	/**
	 * The scale offset is 1.4964 ppm: at 6 400 000 m it moves a coordinate by about 9.6 m. The
	 * reverse direction negates it.
	 */
	private final static double m1 = 0.0000014964, m2 = -0.0000014964;
	private final static double[] Delta1 = {-96.0617, -82.4278, -121.7535},
							      Delta2 = {96.0617, 82.4278, 121.7535};
	/**
	 * Linearized rotation matrices: ones on the diagonal and small angles in radians elsewhere.
	 * Angles2 is the transpose of Angles1.
	 */
	private double Angles1[][] = new double[3][3], Angles2[][] = new double[3][3];
			
	public KKJETRF89(){
		// Kiertomatriisi KKJ -> ETRF89
		Angles1[0][0] = 1;
		Angles1[0][1] = arcSecsToRads(1.37646);
		Angles1[0][2] = arcSecsToRads(0.34543);
		Angles1[1][0] = arcSecsToRads(-1.37646);
		Angles1[1][1] = 1;
		Angles1[1][2] = arcSecsToRads(-4.80107);
		Angles1[2][0] = arcSecsToRads(-0.34543);
		Angles1[2][1] = arcSecsToRads(4.80107);
		Angles1[2][2] = 1;
	
		// Kiertomatriisi ETRF89 -> KKJ
		Angles2[0][0] = 1;
		Angles2[0][1] = arcSecsToRads(-1.37646);
		Angles2[0][2] = arcSecsToRads(-0.34543);
		Angles2[1][0] = arcSecsToRads(1.37646);
		Angles2[1][1] = 1;
		Angles2[1][2] = arcSecsToRads(4.80107);
		Angles2[2][0] = arcSecsToRads(0.34543);
		Angles2[2][1] = arcSecsToRads(-4.80107);
		Angles2[2][2] = 1;	
	}

	/** Muuntaa KKJ järjestelmän XYZ koordinaatit ETRF89 järjestelmään
	 *  (siirto Delta1, kierto Angles1 ja mittakaava 1+m1)
	 * @param KKJx KKJ järjestelmässä olevat 3d koordinaatit, alkuperäiset
	 * @param ETRF89x ETRS89 järjestelmään muunnetut XYZ koordinaatit*/
	public void xyzKKJToETRF89_3D( XYZCoordinate KKJx, XYZCoordinate ETRF89x ) {
		double x = KKJx.X(),y = KKJx.Y(), z = KKJx.Z();
		
		// Rotation and scale act on the input first, then the shift is added.
		ETRF89x.setValues( Delta1[0] + (1+m1)*( Angles1[0][0]*x + Angles1[0][1]*y + Angles1[0][2]*z ),
				Delta1[1] + (1+m1)*( Angles1[1][0]*x + Angles1[1][1]*y + Angles1[1][2]*z ),
				Delta1[2] + (1+m1)*( Angles1[2][0]*x + Angles1[2][1]*y + Angles1[2][2]*z )				
		);
	}
	
	/** Muuntaa ETRF89 järjestelmän XYZ koordinaatit KKJ järjestelmään. <br>
	 * Muunnos käyttää seuraavia arvoja : <br><br>
	 * Delta2 siirtymän parametrit <br>
	 * Angles2 rotaatio matriisi <br>
	 * m2 muuntokerroin
	 * @param ETRF89x parametrina annettavat ETRF89 koordinaatit
	 * @param KKJx KKJ järjestelmään muunnetut XYZ koordinaatit */
	public void xyzETRF89ToKKJ_3D( XYZCoordinate ETRF89x, XYZCoordinate KKJx ) {
		double x = ETRF89x.X(), y = ETRF89x.Y(), z = ETRF89x.Z();
		
		// Uses the negated shift and scale and the transposed rotation, applied in the same order
		// as the forward direction.
		KKJx.setValues( Delta2[0] + (1+m2)*( Angles2[0][0]*x + Angles2[0][1]*y + Angles2[0][2]*z ),
				Delta2[1] + (1+m2)*( Angles2[1][0]*x + Angles2[1][1]*y + Angles2[1][2]*z ),
				Delta2[2] + (1+m2)*( Angles2[2][0]*x + Angles2[2][1]*y + Angles2[2][2]*z )				
			);
	}
	
	/** Muuntaa kaarisekunnit radiaaneiksi
	 * @param arcSec kulma kaarisekunteina 
	 * @return arcSec * 4.84813681109536e-6 */
	private double arcSecsToRads( double arcSec ){
		// The factor is π / (180 × 3600), so 4.80107 arc seconds become about 2.3276e-5 rad.
		return arcSec * 4.84813681109536e-06d;
	}	
	 
}
