// Stand-in for com.ibm.xml.parser.MIME2Java of IBM XML for Java 1.x ("TX" API, not on any
// registry): maps an IANA (MIME) charset name to the name Java knows it by.
package com.ibm.xml.parser;

import java.nio.charset.Charset;

public class MIME2Java {
	/** The Java charset name for mimeName, or null when Java has no such charset. */
	public static String convert(String mimeName) {
		try {
			// Gives the canonical name, such as "UTF-8", where the IBM class gives the older Java
			// name "UTF8".
			return Charset.forName(mimeName.trim()).name();
		} catch(RuntimeException e) {
			return null;
		}
	}
}
