package com.ixnora.common;

import android.util.Log;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class Utils {
	private static final String TAG = Utils.class.getSimpleName();
	
	/**
	 * Ampersands are replaced first; doing it later would re-escape the "&" that the other
	 * entities introduce, e.g. "<" would end as "&amp;lt;".
	 */
	public static String escapeCharacters(String arg) {
		if (arg == null) return null;
		
		String out = arg;
		out = out.replaceAll("&", "&amp;");
		out = out.replaceAll("<", "&lt;");
		out = out.replaceAll(">", "&gt;");
		out = out.replaceAll("\"", "&quot;");
		out = out.replaceAll("'", "&apos;");
		
		return out;
	}
	
	public static String URLencode(String arg) {
		if (arg == null) return null;
		
		if (arg != null) {
			char ch;
			int i, ii;
			StringBuffer buf = new StringBuffer();
			i = 0;
			// The loop has no length check. It ends when charAt throws past the last character, so
			// an empty string returns "".
			while (true) {
				try {
					ch = arg.charAt(i);
					// Only ASCII digits and letters pass through unchanged. Every other character
					// becomes "%" plus its hex code, e.g. a space (32) becomes "%20".
					if (!(((ch >= 48) && (ch <= 57))
		      	|| ((ch >= 65) && (ch <= 90))
		      	|| ((ch >= 97) && (ch <= 122)))) {
		      	buf.append("%");
		      	// Pads codes below 16 to two hex digits, e.g. a tab (9) becomes "%09" instead of
		      	// "%9".
		      	if (ch <= 15)
		        	buf.append("0");
		      	ii = (int) ch;
		      	buf.append(Integer.toHexString(ii));
					} else {
						buf.append(ch);
					}
				} catch (Exception e) {
					//end of the string reached
					break;
				}
				i++;
			}
			return buf.toString();
		}
		return null;
	}
	
	/**
	 * Returns 32 lowercase hex characters, or "" on any exception, including a null input.
	 */
	public static String getMd5Digest(String source_string) {
		MessageDigest md;
		StringBuffer out;
		int a, l;
		byte[] thedigest;
		try {
			md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(source_string.getBytes("UTF-8"));
			thedigest = md.digest();
			out = new StringBuffer();
			for (a = 0; a < thedigest.length; a++) {
				// Bytes below 0x10 give one hex digit and get a leading zero, so every byte takes
				// exactly two characters.
				l = Integer.toHexString(thedigest[a] & 0xff).length();
				if (l == 1)
					out.append('0');
						out.append(Integer.toHexString(thedigest[a] & 0xff));
			}
			return out.toString();
		} catch (Exception ex) {
			return "";
		}
	}//end md5 digest function
	
	/**
	 * Round a number to a supplied number of Decimals
	 */
	public static double roundToDecimals(double d, int c) {
		//setup the format-string
		StringBuffer format = new StringBuffer();
		// For c = 2 the pattern is "#.##", so 3.14159 formats as "3.14". When c <= 0 it rounds to
		// a whole number.
		format.append("#");
		
		//add as many #'s as we have decimal places
		if (c > 0) {
			format.append(".");
			for (int i=0; i<c; i++) {
				format.append("#");
			}
		}
		
		// Both formats use the default locale, so the decimal separator written by df is the one
		// nf_out expects when parsing it back.
		NumberFormat nf_out = NumberFormat.getInstance();
		DecimalFormat df = new DecimalFormat(format.toString());
		// Stays 0 if parsing fails.
		double retVal = 0;
		try {
			retVal = nf_out.parse(df.format(d)).doubleValue();
		} catch (ParseException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		
		return retVal;
	}
	
	/**
	* Is the input equal to any value in the array?
	*/
	public static boolean isInArray(String input, String[] arr) {
		for (String str: arr) {
			// input must not be null unless arr is empty. Null elements in arr simply don't match.
			if (input.equals(str)) {
					return true;
			}
		}
		return false;
	}//end isInArray
	
	/**
	* Returns TRUE if the given string is either null or empty
	* @param arg
	* @return boolean
	*/
	public static boolean isNullOrEmpty(String arg) {
		// The cast selects the Object overload. Without it this method would call itself forever.
		return isNullOrEmpty((Object) arg);
	}
	
	/**
	 * Returns TRUE if the given object is either null or an empty string
	 * 
	 * @param obj
	 * @return boolean
	 */
	public static boolean isNullOrEmpty(Object obj) {
		if (obj == null) return true;
		// Only a String equal to "" counts as empty. Any other object returns false.
		if ("".equals(obj)) return true;
		return false;
	}
	
	/**
	 * Returns TRUE if the given number is either null or zero
	 */
	public static boolean isNullOrZero(Double value) {
		return value == null || value.doubleValue() == 0.0;
	}
	
	/**
	* Returns TRUE for "1", FALSE for "0", null for anything else
	* @param arg
	* @return Boolean
	*/
	public static Boolean getBoolean(String arg) {
		if (Utils.isNullOrEmpty(arg)) return null;		
		if ("1".equals(arg)) return true;
		if ("0".equals(arg)) return false;
		return null;
	}//end getBoolean
	
	/**
	* Splits on a literal delimiter (no regular expressions); expects a single-character delimiter
	*/
	public static String[] split(String arg, String delimiter) {
		String tmp;
		Boolean keepLooping = true;
		ArrayList<String> out = new ArrayList<String>();
		int index;
		
		tmp = arg;
		
		while (keepLooping) {
			if (tmp.contains(delimiter)) {
				index = tmp.indexOf(delimiter);
				if (index != -1) {
					out.add(tmp.substring(0,index));
					// Skips exactly one character, so split("a,b,", ",") gives ["a", "b", ""].
					// With a longer delimiter, its remaining characters start the next piece.
					tmp = tmp.substring(index+1);
						
					continue;
				}
			}
			
			out.add(tmp);
			keepLooping = false;
		}
		
		String[] outArr = new String[out.size()];
		index = 0;
		for (String o: out) {
			outArr[index] = o;
			index++;
		}
		
		return outArr;
	}
	
	/**
	* Given some text, a delim, and an index, returns the text after the nth occurrence of the delim
	* NOTE: not range checked
	*/
	public static String getNthIndexOf(String text, String delim, int n) {
		String tmp = text;
		for (int i=1; i<=n; i++) {
			// If delim is missing, indexOf gives -1 and substring(0) leaves tmp unchanged.
			// Example: ("a/b/c", "/", 2) returns "c".
			tmp = tmp.substring(tmp.indexOf(delim)+1);
		}
		return tmp;
	}
	
	public static boolean isTimestampAfter(String timestamp, String otherTimestamp) {
		Date date1;
		Date date2;
		
		date1 = TimeFormat.getStringAsDateWithoutTimezone(timestamp);
		date2 = TimeFormat.getStringAsDateWithoutTimezone(otherTimestamp);
		
		// Returns false when either timestamp fails to parse, and also when the two are equal.
		if (date1 != null && date2 != null) {
			return date1.after(date2);
		} else {
			return false;
		}
	}//end isTimestampAfter
	
}//end class Utils
