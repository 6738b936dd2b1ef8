// Stands in for ksoap2-android (org.ksoap2), which no Maven registry serves: only what this app calls.
package org.ksoap2.serialization;

/**
 * One child of a SoapObject: the element's local name and its value (a SoapObject, a String
 * for a text element, or null for a nil element).
 */
public class PropertyInfo {

	public String name;
	public Object value;

	public String getName() {
		return name;
	}
}
