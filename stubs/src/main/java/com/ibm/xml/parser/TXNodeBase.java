// Part of the stand-in for IBM XML for Java 1.x ("TX" API, com.ibm.xml.parser, not on any
// registry): the common base of TXDocument, TXElement and TXPI. Each wraps one node of a JDK DOM
// tree and hands every call on to it. One wrapper exists per JDK node, so wrappers compare by
// identity. Unlike the JDK DOM, nodes may be inserted into a tree of another document: they are
// adopted first.
package com.ibm.xml.parser;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.UserDataHandler;

public abstract class TXNodeBase implements Node {
	private static final Map<Node, WeakReference<TXNodeBase>> WRAPPERS =
		Collections.synchronizedMap(new WeakHashMap<Node, WeakReference<TXNodeBase>>());

	final Node node;

	TXNodeBase(Node node) {
		this.node = node;
		WRAPPERS.put(node, new WeakReference<TXNodeBase>(this));
	}

	static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch(ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The wrapper of n (elements, processing instructions, documents); other nodes as they are. */
	static Node wrap(Node n) {
		if(n == null || n instanceof TXNodeBase)
			return n;
		WeakReference<TXNodeBase> ref = WRAPPERS.get(n);
		TXNodeBase w = ref == null ? null : ref.get();
		if(w != null)
			return w;
		switch(n.getNodeType()) {
			case ELEMENT_NODE: return new TXElement((Element) n);
			case PROCESSING_INSTRUCTION_NODE: return new TXPI((ProcessingInstruction) n);
			case DOCUMENT_NODE: return new TXDocument((Document) n);
			// Any other node type, text included, comes back as the bare JDK node in this stub, so
			// a cast to a TX text or attribute class that XML for Java would allow fails here.
			default: return n;
		}
	}

	static Node unwrap(Node n) {
		return n instanceof TXNodeBase ? ((TXNodeBase) n).node : n;
	}

	static NodeList wrap(final NodeList list) {
		return new NodeList() {
			public Node item(int index) {
				return wrap(list.item(index));
			}

			public int getLength() {
				return list.getLength();
			}
		};
	}

	/** n unwrapped, adopted into this node's document when it belongs to another one. */
	Node adopt(Node n) {
		Node c = unwrap(n);
		Document own = node.getNodeType() == DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
		if(c != null && own != null && c.getOwnerDocument() != own && c.getNodeType() != DOCUMENT_NODE)
			own.adoptNode(c);
		return c;
	}

	public String getNodeName() { return node.getNodeName(); }
	public String getNodeValue() { return node.getNodeValue(); }
	public void setNodeValue(String v) { node.setNodeValue(v); }
	public short getNodeType() { return node.getNodeType(); }
	public Node getParentNode() { return wrap(node.getParentNode()); }
	public NodeList getChildNodes() { return wrap(node.getChildNodes()); }
	public Node getFirstChild() { return wrap(node.getFirstChild()); }
	public Node getLastChild() { return wrap(node.getLastChild()); }
	public Node getPreviousSibling() { return wrap(node.getPreviousSibling()); }
	public Node getNextSibling() { return wrap(node.getNextSibling()); }
	public NamedNodeMap getAttributes() { return node.getAttributes(); }
	public Document getOwnerDocument() { return (Document) wrap(node.getOwnerDocument()); }
	public Node insertBefore(Node n, Node ref) { return wrap(node.insertBefore(adopt(n), unwrap(ref))); }
	public Node replaceChild(Node n, Node old) { return wrap(node.replaceChild(adopt(n), unwrap(old))); }
	public Node removeChild(Node old) { return wrap(node.removeChild(unwrap(old))); }
	public Node appendChild(Node n) { return wrap(node.appendChild(adopt(n))); }
	public boolean hasChildNodes() { return node.hasChildNodes(); }
	public Node cloneNode(boolean deep) { return wrap(node.cloneNode(deep)); }
	public void normalize() { node.normalize(); }
	public boolean isSupported(String feature, String version) { return node.isSupported(feature, version); }
	public String getNamespaceURI() { return node.getNamespaceURI(); }
	public String getPrefix() { return node.getPrefix(); }
	public void setPrefix(String prefix) { node.setPrefix(prefix); }
	public String getLocalName() { return node.getLocalName(); }
	public boolean hasAttributes() { return node.hasAttributes(); }
	public String getBaseURI() { return node.getBaseURI(); }
	public short compareDocumentPosition(Node other) { return node.compareDocumentPosition(unwrap(other)); }
	public String getTextContent() { return node.getTextContent(); }
	public void setTextContent(String text) { node.setTextContent(text); }
	public boolean isSameNode(Node other) { return node == unwrap(other); }
	public String lookupPrefix(String uri) { return node.lookupPrefix(uri); }
	public boolean isDefaultNamespace(String uri) { return node.isDefaultNamespace(uri); }
	public String lookupNamespaceURI(String prefix) { return node.lookupNamespaceURI(prefix); }
	public boolean isEqualNode(Node other) { return node.isEqualNode(unwrap(other)); }
	public Object getFeature(String feature, String version) { return node.getFeature(feature, version); }
	public Object setUserData(String key, Object data, UserDataHandler h) { return node.setUserData(key, data, h); }
	public Object getUserData(String key) { return node.getUserData(key); }

	public String toString() {
		return node.toString();
	}
}
