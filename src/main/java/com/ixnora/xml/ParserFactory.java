/*
 * Creates an XmlParser reflectively from a fully qualified class name.
 */
package com.ixnora.xml;

public abstract class ParserFactory {
	
	public static XmlParser getParserInstance(String implementation) throws Exception {
		Class<?> c = Class.forName(implementation);
		// The class needs an accessible no-argument constructor, and one that does not implement
		// XmlParser fails at this cast.
		return (XmlParser)c.newInstance();
	}
}
