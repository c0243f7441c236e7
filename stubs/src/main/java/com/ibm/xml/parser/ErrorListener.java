// Stand-in for com.ibm.xml.parser.ErrorListener of IBM XML for Java 1.x ("TX" API, not on any
// registry): receives the errors a Parser finds.
package com.ibm.xml.parser;

public interface ErrorListener {
	/**
	 * key is a String naming the kind of error ("warning", "error", "fatalError"), or an
	 * Exception for a failure outside the XML itself. The return value is not used.
	 */
	int error(String fileName, int lineNo, int charOffset, Object key, String msg);
}
