// Stand-in for com.ibm.xml.parser.TXElement of IBM XML for Java 1.x ("TX" API, not on any
// registry): a DOM Element (handed on to the JDK DOM, see TXNodeBase) that can be made without a
// document and searched for descendants by name.
package com.ibm.xml.parser;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

public class TXElement extends TXNodeBase implements Element {
	private final Element el;

	/** A new element, not yet in any tree; it may be appended to any document's tree. */
	public TXElement(String tagName) {
		this(newDocument().createElement(tagName));
	}

	TXElement(Element el) {
		super(el);
		this.el = el;
	}

	/** All descendant elements named name ("*": all), in document order. */
	public TXElement[] searchDescendantsAll(String name) {
		NodeList list = el.getElementsByTagName(name);
		TXElement[] r = new TXElement[list.getLength()];
		for(int i = 0; i < r.length; i++)
			r[i] = (TXElement) wrap(list.item(i));
		return r;
	}

	public String getTagName() { return el.getTagName(); }
	public String getAttribute(String name) { return el.getAttribute(name); }
	public void setAttribute(String name, String value) { el.setAttribute(name, value); }
	public void removeAttribute(String name) { el.removeAttribute(name); }
	public Attr getAttributeNode(String name) { return el.getAttributeNode(name); }
	public Attr setAttributeNode(Attr a) { return el.setAttributeNode((Attr) adopt(a)); }
	public Attr removeAttributeNode(Attr a) { return el.removeAttributeNode(a); }
	public NodeList getElementsByTagName(String name) { return wrap(el.getElementsByTagName(name)); }
	public String getAttributeNS(String uri, String local) { return el.getAttributeNS(uri, local); }
	public void setAttributeNS(String uri, String qname, String value) { el.setAttributeNS(uri, qname, value); }
	public void removeAttributeNS(String uri, String local) { el.removeAttributeNS(uri, local); }
	public Attr getAttributeNodeNS(String uri, String local) { return el.getAttributeNodeNS(uri, local); }
	public Attr setAttributeNodeNS(Attr a) { return el.setAttributeNodeNS((Attr) adopt(a)); }
	public NodeList getElementsByTagNameNS(String uri, String local) { return wrap(el.getElementsByTagNameNS(uri, local)); }
	public boolean hasAttribute(String name) { return el.hasAttribute(name); }
	public boolean hasAttributeNS(String uri, String local) { return el.hasAttributeNS(uri, local); }
	public TypeInfo getSchemaTypeInfo() { return el.getSchemaTypeInfo(); }
	public void setIdAttribute(String name, boolean isId) { el.setIdAttribute(name, isId); }
	public void setIdAttributeNS(String uri, String local, boolean isId) { el.setIdAttributeNS(uri, local, isId); }
	public void setIdAttributeNode(Attr a, boolean isId) { el.setIdAttributeNode(a, isId); }
}
