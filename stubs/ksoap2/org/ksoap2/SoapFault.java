// Stands in for ksoap2-android (org.ksoap2), which no Maven registry serves: only what this app calls.
package org.ksoap2;

import java.io.IOException;

/**
 * A SOAP Fault answered by the server. getMessage() is its faultstring.
 */
public class SoapFault extends IOException {

	public final String faultcode;
	public final String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
