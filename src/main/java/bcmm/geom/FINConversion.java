package bcmm.geom;

/**
 * Luokka hoitaa Suomen koordinaatistoihin ja järjestelmiin liittyvät
 * muuntokaavat
 */
public class FINConversion {
	
	private KKJETRF89 kkjwgs84;
	private Ellipsoid Hayford, GRS80;
		
	{
		kkjwgs84 = new KKJETRF89();
		Hayford = Ellipsoid.createHayford();
		GRS80 = Ellipsoid.createGRS80();
	}

	/** Muuntaa geodeettiset koordinaatit XYZ koordinaateiksi Hayford ellipsoidilla
	 * @param K geodeettiset koordinaatit
	 * @param XYZ muunnetut XYZ koordinaatit 
	 * @throws IllegalArgumentException poikkeus, jos parametri ei ole kelvollinen  */
	public void geodeticKKJToXyz(GeodeticCoordinate K, XYZCoordinate XYZ) throws IllegalArgumentException{
		Hayford.convertGCToXYZ(K, XYZ);
	}

	/** Muuntaa geodeettiset koordinaatit XYZ koordinaateiksi GRS80 ellipsoidilla
	 * @param K geodeettiset koordinaatit 
	 * @param XYZ muunnetut XYZ koordinaatit 
	 * @throws IllegalArgumentException poikkeus, jos parametri ei kelvollinen */
	public void geodeticEUREFToXyz(GeodeticCoordinate K, XYZCoordinate XYZ) throws IllegalArgumentException{
		GRS80.convertGCToXYZ(K, XYZ);
	}	
	
	/** Muuntaa XYZ koordinaatit KKJ järjestelmästä ETRS89 järjestelmään
	 * @param x_KKJ alkuperäiset XYZ koordinaatit
	 * @param x_ETRS89 muunnetut XYZ koordinaatit 
	 * @throws IllegalArgumentException poikkeus, jos parametri ei ole kelvollinen  */
	public void xyzKKJToXyzEUREF(XYZCoordinate x_KKJ, XYZCoordinate x_ETRS89) throws IllegalArgumentException{
		// This is only a shift between Cartesian frames. Geodetic coordinates must first be turned
		// into XYZ on the matching ellipsoid.
		kkjwgs84.xyzKKJToETRF89_3D(x_KKJ, x_ETRS89);
	}
	
	/** Muuntaa XYZ koordinaatit ETRS89 järjestelmästä KKJ järjestelmään
	 * @param x_ETRS89 alkuperäiset XYZ koordinaatit
	 * @param x_KKJ muunnetut XYZ koordinaatit
	 * @throws IllegalArgumentException poikkeus, jos parametri ei ole kelvollinen  */
	public void xyzEUREFToXyzKKJ(XYZCoordinate x_ETRS89, XYZCoordinate x_KKJ) throws IllegalArgumentException{
		kkjwgs84.xyzETRF89ToKKJ_3D(x_ETRS89, x_KKJ);
	}
	
	/** Muuntaa ETRS89 XYZ koordinaatit geodeettisiin koordinaatteihin GRS80 ellipsoidilla
	 * @param x_ETRS89 alkuperäiset XYZ koordinaatit
	 * @param K muunnetut geodeettiset koordinaatit
	 * @throws IllegalArgumentException poikkeus, jos parametri ei ole kelvollinen  */
	public void xyzEUREFToGeodetic(XYZCoordinate x_ETRS89, GeodeticCoordinate K) throws IllegalArgumentException{
		GRS80.convertXYZToGC(x_ETRS89, K);
	}
	
	/** Muuntaa KKJ XYZ koordinaatit geodeettisiin koordinaatteihin Hayford ellipsoidilla
	 * @param x_KKJ alkuperäiset XYZ koordinaatit
	 * @param K muunnetut geodeettiset koordinaatit
	 * @throws IllegalArgumentException poikkeus, jos parametri ei ole kelvollinen  */
	public void xyzKKJToGeodetic(XYZCoordinate x_KKJ, GeodeticCoordinate K) throws IllegalArgumentException{
		// Uses Hayford, so the input must already be in the KKJ frame.
		Hayford.convertXYZToGC(x_KKJ, K); 
	}
			
	/** Muuntaa KKJ XY koordinaatit geodeettisiin koordinaatteihin Transverse Mercator projektiolla,
	 * kaista valitaan itäkoordinaatin mukaan
	 * @param XY alkuperäiset XY koordinaatit
	 * @param K muunnetut geodeettiset koordinaatit
	 * @throws IllegalArgumentException poikkeus, jos parametri ei ole kelvollinen  */
	public void xyKKJToGeodetic(XYCoordinate XY, GeodeticCoordinate K) throws IllegalArgumentException{
		// The zone comes from the easting: 3 500 000 selects zone 3.
		FINProjections.getKKJSetup(XY.getEast()).convertXYToDeg(XY, K);
	}	

	/** Muuntaa KKJ geodeettiset koordinaatit Transverse Mercator projektion avulla XY koordinaateiksi,
	 * kaista valitaan pituuspiirin mukaan
	 * @param K alkuperäiset geodeettiset koordinaatit
	 * @param XY muunnetut XY koordinaatit
	 * @throws IllegalArgumentException poikkeus, jos parametri ei ole kelvollinen  */
	public void geodeticKKJToXy(GeodeticCoordinate K, XYCoordinate XY) throws IllegalArgumentException{
		// The zone comes from the longitude: 27° falls in (25.5, 28.5] and selects zone 3.
		// Longitudes outside (16.5, 34.5] throw.
		FINProjections.getKKJSetup(K.getLongitude()).convertDegToXY(K, XY);
	}	

	/** Muuntaa geodeettiset koordinaatit Transverse Mercator projektion mukaan XY koordinaateiksi
	 * @param K geodeettiset koordinaatit ennen muunnosta
	 * @param zone KKJ kaista 0-5
	 * @param XY muunnetut XY koordinaatit 
	 * @throws IllegalArgumentException poikkeus, jos parametri ei ole kelvollinen  */
	public void geodeticKKJToXy(GeodeticCoordinate K, int zone, XYCoordinate XY) throws IllegalArgumentException{
		// Zone must be 0 to 5. Other values throw IllegalArgumentException from getKKJSetup.
		FINProjections.getKKJSetup(zone).convertDegToXY(K, XY);
	}	

	/** Muuntaa KKJ geodeettiset koordinaatit YKJ (kaista 3) XY koordinaateiksi
	 * @param K alkuperäiset geodeettiset koordinaatit
	 * @param XY muunnetut YKJ, x ja y koordinaatit 
	 * @throws IllegalArgumentException poikkeus, jos parametri ei ole kelvollinen  */
	public void geodeticKKJToYKJ(GeodeticCoordinate K, XYCoordinate XY) throws IllegalArgumentException{
		// Always uses zone 3, whatever the longitude, so points far from 27° are projected outside
		// their own band.
		geodeticKKJToXy(K, 3,XY);
	}	

	/** Muuntaa YKJ (kaista 3) XY koordinaatit geodeettisiksi koordinaateiksi
	 * @param XY alkuperäiset YKJ, x ja y koordinaatit
	 * @param K muunnetut geodeettiset koordinaatit
	 * @throws IllegalArgumentException poikkeus, jos parametri ei ole kelvollinen  */
	public void xyYKJToGeodetic(XYCoordinate XY, GeodeticCoordinate K) throws IllegalArgumentException{
		// Uses zone 3 regardless of the easting value.
		FINProjections.getKKJSetup(3).convertXYToDeg(XY, K);
	}	

	/** Muuntaa GRS80 geodeettiset koordinaatit TM35FIN projektion avulla XY koordinaateiksi
	 * @param K alkuperäiset geodeettiset koordinaatit
	 * @param XY muunnetut TM35FIN koordinaatit
	 * @throws IllegalArgumentException poikkeus, jos parametri ei ole kelvollinen  */
	public void geodeticEUREFToXy(GeodeticCoordinate K, XYCoordinate XY) throws IllegalArgumentException{
		// One TM35FIN setup covers every longitude, so no zone is chosen.
		FINProjections.getTM35FINSetup().convertDegToXY(K, XY);
	}	

	/** Muuntaa TM35FIN XY koordinaatit geodeettisiksi koordinaateiksi
	 * @param XY alkuperäiset TM35FIN koordinaatit
	 * @param K muunnetut geodeettiset koordinaatit 
	 * @throws IllegalArgumentException poikkeus, jos parametri ei ole kelvollinen  */
	public void xyEUREFToGeodetic(XYCoordinate XY, GeodeticCoordinate K) throws IllegalArgumentException{
		FINProjections.getTM35FINSetup().convertXYToDeg(XY, K);
	}	
	
}
