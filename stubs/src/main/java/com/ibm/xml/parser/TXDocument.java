// Stand-in for com.ibm.xml.parser.TXDocument of IBM XML for Java 1.x ("TX" API, not on any
// registry): a DOM Document (handed on to the JDK DOM, see TXNodeBase) that prints itself as XML
// through the JDK's JAXP transformer.
package com.ibm.xml.parser;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class TXDocument extends TXNodeBase implements Document {
	private final Document doc;
	/** Encoding named in the XML declaration when printed; null: the one given to print. */
	private String encoding;

	public TXDocument() {
		this(newDocument());
	}

	TXDocument(Document doc) {
		super(doc);
		this.doc = doc;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	/** Writes the document as XML; javaEncoding decides which characters are escaped when no encoding was set. */
	public void print(Writer out, String javaEncoding) throws IOException {
		print(out, javaEncoding, false);
	}

	/** As print, with elements indented. */
	public void printWithFormat(Writer out, String javaEncoding) throws IOException {
		print(out, javaEncoding, true);
	}

	private void print(Writer out, String javaEncoding, boolean indent) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			String enc = encoding != null ? encoding : javaEncoding;
			if(enc != null)
				t.setOutputProperty(OutputKeys.ENCODING, enc);
			if(indent) {
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			t.transform(new DOMSource(doc), new StreamResult(out));
			out.flush();
		} catch(TransformerException e) {
			throw new IOException("Cannot print the document: " + e.getMessage(), e);
		}
	}

	public DocumentType getDoctype() { return doc.getDoctype(); }
	public DOMImplementation getImplementation() { return doc.getImplementation(); }
	public Element getDocumentElement() { return (Element) wrap(doc.getDocumentElement()); }
	public Element createElement(String tagName) { return (Element) wrap(doc.createElement(tagName)); }
	public DocumentFragment createDocumentFragment() { return doc.createDocumentFragment(); }
	/**
	 * In this stub, text, comment, CDATA and attribute nodes made by the document are plain JDK
	 * DOM nodes with no wrapper, whereas XML for Java returns its own TXText, TXComment,
	 * TXCDATASection and TXAttribute objects for them.
	 */
	public Text createTextNode(String data) { return doc.createTextNode(data); }
	public Comment createComment(String data) { return doc.createComment(data); }
	public CDATASection createCDATASection(String data) { return doc.createCDATASection(data); }
	public ProcessingInstruction createProcessingInstruction(String target, String data) {
		return (ProcessingInstruction) wrap(doc.createProcessingInstruction(target, data));
	}
	public Attr createAttribute(String name) { return doc.createAttribute(name); }
	public EntityReference createEntityReference(String name) { return doc.createEntityReference(name); }
	public NodeList getElementsByTagName(String name) { return wrap(doc.getElementsByTagName(name)); }
	public Node importNode(Node n, boolean deep) { return wrap(doc.importNode(unwrap(n), deep)); }
	public Element createElementNS(String uri, String qname) { return (Element) wrap(doc.createElementNS(uri, qname)); }
	public Attr createAttributeNS(String uri, String qname) { return doc.createAttributeNS(uri, qname); }
	public NodeList getElementsByTagNameNS(String uri, String local) { return wrap(doc.getElementsByTagNameNS(uri, local)); }
	public Element getElementById(String id) { return (Element) wrap(doc.getElementById(id)); }
	public String getInputEncoding() { return doc.getInputEncoding(); }
	public String getXmlEncoding() { return encoding != null ? encoding : doc.getXmlEncoding(); }
	public boolean getXmlStandalone() { return doc.getXmlStandalone(); }
	public void setXmlStandalone(boolean standalone) { doc.setXmlStandalone(standalone); }
	public String getXmlVersion() { return doc.getXmlVersion(); }
	public void setXmlVersion(String version) { doc.setXmlVersion(version); }
	public boolean getStrictErrorChecking() { return doc.getStrictErrorChecking(); }
	public void setStrictErrorChecking(boolean strict) { doc.setStrictErrorChecking(strict); }
	public String getDocumentURI() { return doc.getDocumentURI(); }
	public void setDocumentURI(String uri) { doc.setDocumentURI(uri); }
	public Node adoptNode(Node n) { return wrap(doc.adoptNode(unwrap(n))); }
	public DOMConfiguration getDomConfig() { return doc.getDomConfig(); }
	public void normalizeDocument() { doc.normalizeDocument(); }
	public Node renameNode(Node n, String uri, String qname) { return wrap(doc.renameNode(unwrap(n), uri, qname)); }
}
