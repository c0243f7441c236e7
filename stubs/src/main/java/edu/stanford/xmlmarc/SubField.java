// Stand-in for edu.stanford.xmlmarc.SubField of the Stanford XMLMARC converter (not on any
// registry): one subfield of a MARC field; a control field's value is one subfield of code 0.
package edu.stanford.xmlmarc;

public class SubField {
	private final char type;
	private final String value;

	public SubField(char type, String value) {
		this.type = type;
		this.value = value;
	}

	public char getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return (type == 0 ? "" : "$" + type) + value;
	}
}
