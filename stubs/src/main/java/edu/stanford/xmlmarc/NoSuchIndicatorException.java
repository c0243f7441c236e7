// Stand-in for edu.stanford.xmlmarc.NoSuchIndicatorException of the Stanford XMLMARC converter (not on any registry).
package edu.stanford.xmlmarc;

public class NoSuchIndicatorException extends Exception {
	public NoSuchIndicatorException(String msg) {
		super(msg);
	}
}
