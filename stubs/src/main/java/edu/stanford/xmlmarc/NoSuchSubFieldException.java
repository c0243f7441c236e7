// Stand-in for edu.stanford.xmlmarc.NoSuchSubFieldException of the Stanford XMLMARC converter (not on any registry).
package edu.stanford.xmlmarc;

public class NoSuchSubFieldException extends Exception {
	public NoSuchSubFieldException(String msg) {
		super(msg);
	}
}
