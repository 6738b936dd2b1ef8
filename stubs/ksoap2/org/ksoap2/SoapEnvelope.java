// Stands in for ksoap2-android (org.ksoap2), which no Maven registry serves: only what this app calls.
package org.ksoap2;

/**
 * The SOAP 1.1 envelope: the version constant the app passes and the namespaces the envelope
 * is written and read with.
 */
public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** Only SOAP 1.1 (VER11) is written and read. */
	public SoapEnvelope(int version) {
	}
}
