// Stand-in for com.ibm.xml.parser.InsertableElement of IBM XML for Java 1.x ("TX" API, not on any
// registry): one entry of the table filled by DTD.getAppendableElements.
package com.ibm.xml.parser;

public class InsertableElement {
	/** An element name, "#PCDATA", or one of the markers DTD.ERROR / DTD.EOC. */
	public String name;
	/** Set when the entry applies (see DTD.getAppendableElements). */
	public boolean status;

	public InsertableElement(String name) {
		this.name = name;
	}

	public String toString() {
		return name + "=" + status;
	}
}
