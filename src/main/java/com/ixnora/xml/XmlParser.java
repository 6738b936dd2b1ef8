/*
 * Declares parsing XML from a stream or string into objects or lists, plus a validity check on
 * string input.
 */
package com.ixnora.xml;

import java.io.InputStream;
import java.util.List;

public interface XmlParser {
	
	<T> T parse(InputStream input, T rootObject);
	
	Object parse(String input, Class<?> cls); 
	
	List<? extends Object> parseList(String input, Class<?> cls);
	
	boolean isValid(String input);

}
