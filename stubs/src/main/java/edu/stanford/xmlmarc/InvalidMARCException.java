// Stand-in for edu.stanford.xmlmarc.InvalidMARCException of the Stanford XMLMARC converter (not on any registry).
package edu.stanford.xmlmarc;

public class InvalidMARCException extends Exception {
	public InvalidMARCException(String msg) {
		super(msg);
	}
}
