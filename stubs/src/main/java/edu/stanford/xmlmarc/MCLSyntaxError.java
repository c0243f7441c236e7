// Stand-in for edu.stanford.xmlmarc.MCLSyntaxError of the Stanford XMLMARC converter (not on any registry).
package edu.stanford.xmlmarc;

public class MCLSyntaxError extends Exception {
	public MCLSyntaxError(String msg) {
		super(msg);
	}
}
