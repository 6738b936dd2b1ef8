package bcmm.geom;

/**
<b> Luokka Angle </b><br>
 <br>
Kulma asteina, minuutteina ja sekunteina sekä radiaaneina.
<br>
Mahdollisuus muuttaa radiaanit asteiksi ja päinvastoin. 
 */
public class Angle {
	private static final double PII = Math.PI; 
	private int iDeg, iMin;
	private double iSec,iRad;;
	
	/** Uusi kulma, annettuna radiaaneina
	 * @param rad kulma radiaaneina */
	public Angle(double rad){
		setRad(rad);
	}	
	
	/** Uusi kulma, annettuna asteina, minuutteina ja sekunteina 
	 * @param deg kulma, asteina,  min kulma minuutteinna, sec kulma sekunneinna*/
	public Angle(int deg, int min, double sec){
		setValues(deg,min, sec);
	}
	
	/** Asettaa arvot, määrittäen myös iRad.
	 * @param deg asteet, min, minuuteet, sec sekunnit */
	public void setValues(int deg, int min, double sec){
		this.iDeg = deg;
		this.iMin = min;
		this.iSec = sec;
		// Radians come from the parts as given, with no normalizing: 60° 30' 0" gives 60.5° and
		// about 1.05592 rad.
		this.iRad = (getDDeg()/180)*PII;
	}
	
	/** Palauttaa asteet doublena (myös minuutit ja sekunnit desimaaleina)
	 * @return asteet + minuutit jaettuna 60 ja sekunnit jaettuna 3600 */
	public double getDDeg(){
		// Each part adds with its own sign, so 60° 30' 36" gives 60 + 0.5 + 0.01 = 60.51.
		return (iDeg + iMin/60d + iSec/3600d);
	}
	
	/** Asettaa asteet, määrittää myös Radiaanit
	 * @param deg Astekulma, joka tallennetaan */
	public void setDDeg(double deg){
		this.setRad((deg/180)*PII);
		
	}
	
	/** Palauttaa minuutit, sekunnit minuuttien desimaaleina
	 * @return minuutit + sekunnit/60 */
	public double getDMin(){
		return (iMin + (iSec/60D));
	}
	
	/** Palauttaa Radiaanin tarkkuudella double
	 * @return iRad kulma radiaaneina */
	public double getRad(){
		return iRad;
	}
	
	/** Asettaa kulman radiaaneina, määrittää myös asteet, minuutit ja sekunnit
	 * @param rad kulma radiaaneina */
	public void setRad(double rad){
		 iRad = rad;
		
		// dMin holds the fraction of a degree in seconds, not minutes: 60.51° leaves 0.51 × 3600 =
		// 1836, which splits into 30' and 36".
		double dDeg= (iRad*180)/PII;
		iDeg = (int) Math.floor(dDeg);
		double dMin = (dDeg-iDeg)*3600;
		iMin = (int) Math.floor((dMin)/60);
		iSec = dMin-(iMin * 60);
		
		// Moves a full 60 seconds left by floating-point rounding over into the minutes.
		if(iSec>=60){
			iSec = iSec-60;
			iMin++;
		}
			
		if(iMin>=60){
			iMin = iMin-60;
			iDeg = iDeg+1;
		}
	}
		
	/** Palauttaa astekulman arvon
	 * @return asteet, kokonaislukuna */
	public int getDeg(){
		return iDeg;
	}
	
	/** Palauttaa minuuttikulman arvon
	 * @return minuutit, kokonaislukuna */
	public int getMin(){
		return iMin;
	}
	
	/** Palauttaa sekuntikulman arvon
	 * @return sekunnit, desimaalilukuna */
	public double getSec(){
		return iSec;
	}
	
	/** Palauttaa astekulman Stringinä
	 * @return pelkän Deg ArvonStringinä */
	public String toDecimalString(){
		String s; 
			s = Double.toString( getDDeg());
			// Truncates to nine characters rather than rounding: 60.51234567 becomes "60.512345".
			if(s.length()>9){
				s = s.substring(0,9);
			}
			return s;
	}
	
	/** Palauttaa Deg ja Min arvot stringinä, Min arvon desimaalilukuna
	 * @return "astearvo" + " " + "min desimaalilukuna" + "'"*/
	public String toMinDecimalString(){
		String s, s1;
		// The degree sign is the HTML entity, so this text is meant for HTML output. Minutes are
		// cut to six characters, not rounded.
		s = Integer.toString(iDeg)+"&deg; ";
		s1 = Double.toString(this.getDMin());
		if(s1.length()>6){
			s1 = s1.substring(0, 6);	
		}
		s += s1;
		s += "'";
		return s;
	}

	/** Palauttaa koko kulman arvot 
	 * @return "astearvot" + "min arvot" + "sec arvot" + "\"*/
	@Override
	public String toString(){
		String s, s1;
		s =  Integer.toString(iDeg)+"&deg; ";
		s += Integer.toString(iMin)+"'";
		s1 = Double.toString(iSec);
		if(s1.length()>6){
			s1 = s1.substring(0, 6);	
		}
		s += s1;
		s += "\"";
		return s;
	}
	
	/** Muuttaa stringistä radiaaneiksi
	 * @param deg
	 * @throws IllegalArgumentException poikkeus, jos muunnos ei onnistunut */
	public void parseDeg(String deg) throws IllegalArgumentException {
		// Any failure, including a null argument, is rethrown as IllegalArgumentException. Fields
		// change only after all parsing succeeds, so a failed call leaves the angle as it was.
		try {
			// Määritetään onko kyseessä (hh°mm´ss´´), (yy.hhmm) vai (yyy.hhmm) muodossa
				
			String Deg = deg.trim();
			int asti, minti, sekti, pistei;
			double sekDSek, minAdd;
			int hh =0,mm = 0;
			double ss =0;
			// Astekulma
			asti = Deg.indexOf("°");
			if(asti > -1){
				
				hh = Integer.parseInt((Deg.substring(0, asti)).trim() );
				//Minuutit
				minti = Deg.indexOf("\'", asti);
				// Minute mark with more text after it: the rest is seconds, with or without a
				// closing double quote. 60° 12' 30.5" gives 12' 30.5".
				if (minti > -1 && minti < (Deg.trim()).length()-1){
					mm = Integer.parseInt((Deg.substring(asti+1, minti)).trim() );
					sekti = Deg.indexOf("\"", minti);
					// Sekunnit
					if(sekti == -1){
						ss = Double.parseDouble( (Deg.substring(minti+1) ).trim() );
					} else{
						ss = Double.parseDouble((Deg.substring(minti+1, sekti) ).trim() );
					}
				}
				// minuuttien kappaleita
				else if (minti == -1){
					// No minute mark: everything after the degree sign is decimal minutes. 60°
					// 12.5 gives 12' 30".
					minAdd = Double.parseDouble((Deg.substring(asti+1)).trim());
					mm = (int) minAdd;
					ss = 60*(minAdd-((double)mm));
				}
				// minuuttien kappaleita
				else{
					// Minute mark as the last character: the number before it is decimal minutes.
					minAdd = Double.parseDouble((Deg.substring(asti+1, minti)).trim());
					mm = (int) minAdd;
					ss = 60*(minAdd-((double)mm));
				}
			}
			// Asteita ei löytynyt eli desimaalimuotoinen
			else {
				pistei = Deg.indexOf(".");
				// No dot, or a dot before index 3, means plain decimal degrees, as in "60" or
				// "60.5".
				if (pistei < 3){
					this.setDDeg(Double.parseDouble(Deg));
					return;
				}
				// Dot at index 4: two digits of degrees, then decimal minutes. "6012.5" gives 60°
				// 12' 30".
				if (pistei == 4){ // (yy.hhmm)
					hh = Integer.parseInt(Deg.substring(0, 2));
					
					double dblAdd =  Double.parseDouble(Deg.substring(2));
					mm = (int) dblAdd;
					sekDSek = dblAdd - mm;
					ss =  60*sekDSek;

				}
				else { // (yyy.hhmm)
					// Any other dot position: three digits of degrees, then decimal minutes.
					// "02512.5" gives 25° 12' 30".
					hh = Integer.parseInt(Deg.substring(0, 3));
					double dblAdd =  Double.parseDouble(Deg.substring(3));
					mm = (int) dblAdd;     
					sekDSek = dblAdd - mm;
					ss =  60*sekDSek;
				}
			}
			// Asetetaan Radiaanit arvo 
			this.setValues(hh, mm, ss);
		}
		// Jos merkkijonon muuntaminen ei onnistunut, niin heitetään poikkeus
		catch (Exception E){
			throw new IllegalArgumentException("Illegal string for degrees " + deg);
		}
	}
}
