// Stand-in for edu.stanford.xmlmarc.Rule of the Stanford XMLMARC converter (not on any registry):
// one rule of a MARC-to-XML map, read from a child of a <target marc="..."> element. The rule
// layout is this stand-in's own:
//   <element name="title" scope="0">expression</element>      makes element "title"
//   <attribute name="lang" of="title">expression</attribute>  sets attribute "lang" of "title"
// scope 0 (default) looks for the parent only among elements made for the current field, other
// values anywhere; the expression (see Expression) is the element text or attribute value.
package edu.stanford.xmlmarc;

import com.ibm.xml.parser.TXElement;

public class Rule {
	public static final int ELEMENT = 0, ATTRIBUTE = 1;

	private final String name, of;
	private final int scope, type;
	private final Expression expr;

	public Rule(TXElement el) throws MCLSyntaxError {
		String kind = el.getTagName();
		if(kind.equals("element"))
			type = ELEMENT;
		else if(kind.equals("attribute"))
			type = ATTRIBUTE;
		else
			throw new MCLSyntaxError("Unknown rule <" + kind + ">");
		name = el.getAttribute("name");
		if(name.length() == 0)
			throw new MCLSyntaxError("Rule <" + kind + "> has no name");
		of = el.hasAttribute("of") ? el.getAttribute("of") : null;
		if(type == ATTRIBUTE && of == null)
			throw new MCLSyntaxError("Attribute rule " + name + " does not say which element it is of");
		String s = el.getAttribute("scope").trim();
		try {
			scope = s.length() == 0 ? 0 : Integer.parseInt(s);
		} catch(NumberFormatException e) {
			throw new MCLSyntaxError("Rule " + name + " has a bad scope: " + s);
		}
		expr = new Expression(el.getTextContent());
	}

	public String getName() {
		return name;
	}

	public String getOf() {
		return of;
	}

	public int getScope() {
		return scope;
	}

	public int getType() {
		return type;
	}

	public Expression getExpr() {
		return expr;
	}
}
