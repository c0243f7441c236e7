// Stand-in for com.ibm.xml.parser.TXPI of IBM XML for Java 1.x ("TX" API, not on any registry):
// a DOM ProcessingInstruction, handed on to the JDK DOM (see TXNodeBase).
package com.ibm.xml.parser;

import org.w3c.dom.ProcessingInstruction;

public class TXPI extends TXNodeBase implements ProcessingInstruction {
	private final ProcessingInstruction pi;

	TXPI(ProcessingInstruction pi) {
		super(pi);
		this.pi = pi;
	}

	public String getTarget() { return pi.getTarget(); }
	public String getData() { return pi.getData(); }
	public void setData(String data) { pi.setData(data); }
}
