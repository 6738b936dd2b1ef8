package com.ixnora.location;

/**
 * An abstract object that carries the location of an object.
 * 
 * Included in the object is also a optional height that can 
 * be set for applications where you also deal with heights 
 * in the system.
 *
 */
public class Location {

	protected double hor = Double.NaN;
	protected double ver = Double.NaN;
	protected double height = Double.NaN;
	
	protected CrsType crs = UNKNOWN;
	
	/**
	 * Use this you don't know what type of crs is used on this location object
	 */
	public static final CrsType UNKNOWN = new CrsType(0);
	/**
	 * Use this if coordinates is in Pixles
	 */
	public static final CrsType PIXEL = new CrsType(1);
	/**
	 * Use this if the coordinates is WGS84 coordinates
	 */
	public static final CrsType WGS84 = new CrsType(2);
	/**
	 * Use this if the coordinates is YKJ coordinates
	 */
	public static final CrsType YKJ = new CrsType(3);
	
	public static final CrsType EUREF = new CrsType(4);
	
	
	public Location() {
		
	}
	
	public Location(double hor, double ver) {
		this.hor = hor;
		this.ver = ver;
	}
	
	public Location(int hor, int ver) {
		this.hor = hor;
		this.ver = ver;
	}
	
	public Location(double hor, double ver, double height) {
		this.hor = hor;
		this.ver = ver;
		this.height = height;
	}
	
	public Location(int hor, int ver, int height) {
		this.hor = hor;
		this.ver = ver;
		this.height = height;
	}
	
	public Location(int hor, int ver, double height) {
		this.hor = hor;
		this.ver = ver;
		this.height = height;
	}
		
	public double getHor() {
		return hor;
	}

	public void setHor(double hor) {
		this.hor = hor;
	}

	public double getVer() {
		return ver;
	}

	public void setVer(double ver) {
		this.ver = ver;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}
	
	public CrsType getCrs() {
		return crs;
	}
	
	public static class CrsType {
		private int code;
		
		private CrsType() {
			
		}
		
		protected CrsType(int code) {
			this.code = code;
		}
		
		@Override
		public String toString() {
			if(code == 0) {
				return "unknown";
			}  else if(code == 1) {
				return "PIXEL";
			} else if(code == 2) {
				return "WGS84";
			} else if(code == 3) {
				return "YKJ";
			} else {
				return "unknown";
			}
		}
	}
}
