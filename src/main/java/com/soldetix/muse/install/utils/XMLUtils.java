package com.soldetix.muse.install.utils;

import com.installshield.archive.ArchiveBuilderSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers shared by the installer beans, configurators and upgrade steps to read, change
 * and write the Muse XML configuration files.
 */
public class XMLUtils {

	/**
	 * A new non-validating builder that reads no external DTD or entity, so configuration files
	 * naming a DTD parse without a network access.
	 */
	public static DocumentBuilder getXMLDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(false);
		factory.setExpandEntityReferences(false);
		// If the parser does not support one of these features, setFeature throws, and every parse
		// made through this class fails.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Parses the XML file at path.
	 */
	public static Document parseXML(String path) throws SAXException, IOException {
		return newBuilder().parse(new File(path));
	}

	/**
	 * Parses the XML read from the input source.
	 */
	public static Document parseXML(InputSource input) throws SAXException, IOException {
		return newBuilder().parse(input);
	}

	/**
	 * Parses the XML file at path; same as parseXML.
	 */
	public static Document createXmlDocument(String path) throws IOException, SAXException {
		return parseXML(path);
	}

	private static DocumentBuilder newBuilder() throws SAXException {
		try {
			return getXMLDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Wrapped so the parse methods declare only SAX and I/O exceptions.
			throw new SAXException(e);
		}
	}

	/**
	 * Writes the document to the file in UTF-8, keeping its DOCTYPE.
	 */
	public static void writeXML(Document xmlDoc, String fileName) throws IOException, TransformerException {
		OutputStream out = new FileOutputStream(fileName);
		try {
			writeXML(xmlDoc, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Writes the source to the file through the given transformer. The file is closed once the
	 * transform ends; an error while closing it is only printed.
	 */
	public static void transformToFile(Transformer serializer, Source source, String fileName) throws FileNotFoundException, TransformerException {
		FileOutputStream out = new FileOutputStream(fileName);
		try {
			serializer.transform(source, new StreamResult(out));
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the document to the stream in UTF-8, keeping its DOCTYPE; the stream stays open.
	 */
	public static void writeXML(Document xmlDoc, OutputStream out) throws TransformerException {
		// Adjacent text nodes are merged before writing.
		xmlDoc.normalize();
		Transformer serializer = TransformerFactory.newInstance().newTransformer();
		serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// An identity transform writes no DOCTYPE on its own, so the public and system IDs are
		// copied into the output properties.
		DocumentType docType = xmlDoc.getDoctype();
		if (docType != null) {
			if (docType.getPublicId() != null)
				serializer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, docType.getPublicId());
			if (docType.getSystemId() != null)
				serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
		}
		serializer.transform(new DOMSource(xmlDoc), new StreamResult(out));
	}

	/**
	 * Writes the document to the stream in UTF-8: the declaration, the comments before the root
	 * element and the root element, indented with tabs. The stream is closed.
	 */
	public static void writeUTF8Document(Document doc, OutputStream out) throws IOException {
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		String lineSeparator = System.getProperty("line.separator");

		// The declaration is followed by one blank line.
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.write(lineSeparator);
		writer.write(lineSeparator);

		NodeList nl = doc.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			// Only comments and the root element are written; other top-level nodes, such as a
			// DOCTYPE or a processing instruction, are left out.
			if (node.getNodeType() == Node.COMMENT_NODE) {
				writer.write("<!--" + node.getNodeValue() + "-->");
				writer.write(lineSeparator);
			}
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				writer.write(nodeToString(doc.getDocumentElement(), true));
				writer.write(lineSeparator);
			}
		}
		writer.flush();
		// Closing the writer also closes out.
		writer.close();
	}

	/**
	 * Serialises a node (element, document or text) indented with tabs, with an XML declaration
	 * first unless omitXmlDeclaration is set.
	 */
	public static String nodeToString(Node node, boolean omitXmlDeclaration) {
		if (node == null)
			return null;
		// Text is returned as it is, not escaped.
		if (node.getNodeType() == Node.TEXT_NODE)
			return node.getNodeValue();

		Writer out = new StringWriter();
		String lineSeparator = System.getProperty("line.separator");
		synchronized (node) {
			boolean isDocument = node.getNodeType() == Node.DOCUMENT_NODE;
			// Children of an element start one tab in; children of a document start at column 0.
			int depth = isDocument ? 0 : 1;
			try {
				if (!omitXmlDeclaration) {
					out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					out.write(lineSeparator);
				}
				if (!isDocument) {
					out.write('<');
					out.write(node.getNodeName());
					writeAttributes(node, out);
					out.write(">");
				}
				writeNode(node, out, depth, lineSeparator);
				Node first = node.getFirstChild();
				// The closing tag goes on its own line unless the first child is text: <a>x</a>,
				// but <a> followed by <b/> on the next line.
				if (first != null && first.getNodeType() != Node.TEXT_NODE && first.getNodeType() != Node.CDATA_SECTION_NODE) {
					out.write(lineSeparator);
				}
				if (!isDocument) {
					out.write("</" + node.getNodeName() + ">");
				}
				out.flush();
				out.close();
			} catch (IOException e) {
			}
		}
		return out.toString();
	}

	private static void writeAttributes(Node node, Writer out) throws IOException {
		NamedNodeMap nnm = node.getAttributes();
		if (nnm == null)
			return;
		for (int i = 0; i < nnm.getLength(); i++) {
			Node current = nnm.item(i);
			out.write(' ');
			out.write(current.getNodeName());
			out.write("=\"");
			out.write(escapeXML(current.getNodeValue(), false));
			out.write('"');
		}
	}

	private static void writeNode(Node root, Writer out, int depth, String lineSeparator) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < depth; j++) {
			sb.append('\t');
		}
		String indentation = sb.toString();

		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				out.write(lineSeparator);
				out.write(indentation);
				out.write("<");
				out.write(node.getNodeName());
				writeAttributes(node, out);
				// An element without children closes itself, as <a/>. Otherwise its closing tag is
				// written after its children below.
				out.write(node.hasChildNodes() ? ">" : "/>");
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				Text text = (Text) node;
				// Text that is the only child is kept as is; mixed content drops whitespace-only text.
				boolean pretty = text.getParentNode().getChildNodes().getLength() != 1;
				out.write(escapeXML(text.getNodeValue(), pretty));
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				out.write(lineSeparator);
				out.write(indentation);
				out.write("<?" + node.getNodeName() + " " + node.getNodeValue() + "?>");
				break;
			case Node.COMMENT_NODE:
				out.write(lineSeparator);
				out.write(indentation);
				out.write("<!--" + node.getNodeValue() + "-->");
				break;
			}

			// Recursion adds one tab of indentation per level.
			if (node.hasChildNodes()) {
				writeNode(node, out, depth + 1, lineSeparator);
			}

			if (node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes()) {
				Node child = node.getFirstChild();
				// A single text child keeps the closing tag on the same line, as <a>x</a>.
				if (child.getNextSibling() == null && child.getNodeType() == Node.TEXT_NODE) {
					out.write("</");
				} else {
					out.write(lineSeparator);
					out.write(indentation + "</");
				}
				out.write(node.getNodeName());
				out.write('>');
			}
		}
		out.flush();
	}

	private static String escapeXML(String in, boolean pretty) {
		if (in == null)
			return "";
		if (pretty && in.trim().equals(""))
			return "";

		StringBuffer out = new StringBuffer();
		char[] data = in.toCharArray();
		for (int i = 0; i < data.length; i++) {
			// Characters from 127 up become numeric references so the output is plain ASCII: é is
			// written as &#233;.
			if (data[i] >= 127) {
				out.append("&#").append((int) data[i]).append(';');
				continue;
			}
			// Apostrophes are left as they are; attribute values are always written in double
			// quotes.
			switch (data[i]) {
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			default:
				out.append(data[i]);
			}
		}
		return out.toString();
	}

	/**
	 * True for a text or CDATA node.
	 */
	public static boolean isTextNode(Node n) {
		if (n == null)
			return false;
		short type = n.getNodeType();
		return type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE;
	}

	/**
	 * The value of an attribute or text node, or the text of an element's first text child; null
	 * when there is none.
	 */
	public static String getXMLElementValue(Node n) {
		if (n == null)
			return null;
		// For other node types, such as attributes, the node's own value is returned.
		if (n.getNodeType() != Node.ELEMENT_NODE && n.getNodeType() != Node.DOCUMENT_NODE)
			return n.getNodeValue();
		// Only the first text child counts: for a<b/>c the result is a.
		for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (isTextNode(child))
				return child.getNodeValue();
		}
		return null;
	}

	/**
	 * The text of the first element named tagName in the document; null when there is none.
	 */
	public static String getXMLElementValue(Document doc, String tagName) {
		NodeList nl = doc.getElementsByTagName(tagName);
		if (nl.getLength() == 0)
			return null;
		return getXMLElementValue(nl.item(0));
	}

	/**
	 * Sets the text of a node: the value of an attribute or text node, or the single text child of
	 * an element (replacing its text children).
	 */
	public static void setXMLElementValue(Node n, String value) {
		// Attribute and text nodes take the value directly.
		if (n.getNodeType() != Node.ELEMENT_NODE) {
			n.setNodeValue(value);
			return;
		}
		Node child = n.getFirstChild();
		while (child != null) {
			// The next sibling is taken before the removal, because a removed node no longer has
			// one.
			Node next = child.getNextSibling();
			if (isTextNode(child))
				n.removeChild(child);
			child = next;
		}
		// The new text becomes the first child and any element children follow it: <a>x<b/>y</a>
		// becomes <a>v<b/></a>.
		n.insertBefore(n.getOwnerDocument().createTextNode(value), n.getFirstChild());
	}

	/**
	 * Sets the value of every node (element or attribute) the XPath selects in the document.
	 */
	public static void changeXMLElemValue(Document doc, String value, String xpath) throws TransformerException {
		NodeList nl = XPathAPI.selectNodeList(doc, xpath);
		for (int i = 0; i < nl.getLength(); i++) {
			setXMLElementValue(nl.item(i), value);
		}
	}

	/**
	 * Sets the text of every element named tagName in the document.
	 */
	public static void replaceXMLElement(Document doc, String tagName, String value) {
		NodeList nl = doc.getElementsByTagName(tagName);
		for (int i = 0; i < nl.getLength(); i++) {
			setXMLElementValue(nl.item(i), value);
		}
	}

	/**
	 * The first node the XPath selects from the context node, or null.
	 */
	public static Node getXMLXPathElement(Node context, String xpath) throws TransformerException {
		return XPathAPI.selectSingleNode(context, xpath);
	}

	/**
	 * The value of the first node the XPath selects from the context node, or null.
	 */
	public static String getXMLXPathElementValue(Node context, String xpath) throws TransformerException {
		return getXMLElementValue(getXMLXPathElement(context, xpath));
	}

	/**
	 * The text of the first child element named childName, or null.
	 */
	public static String getChildValue(Element parent, String childName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(childName))
				return getXMLElementValue(child);
		}
		return null;
	}

	/**
	 * Removes every node the XPath selects.
	 */
	public static void removeNodes(Document doc, String xpath) throws TransformerException {
		NodeList nl = XPathAPI.selectNodeList(doc, xpath);
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			// Attribute and document nodes have no parent and are left in place.
			if (n.getParentNode() != null)
				n.getParentNode().removeChild(n);
		}
	}

	/**
	 * Replaces every element the XPath selects with a comment holding its XML text.
	 */
	public static void commentXMLElem(Document doc, String xpath) throws TransformerException {
		NodeList nl = XPathAPI.selectNodeList(doc, xpath);
		for (int i = 0; i < nl.getLength(); i++) {
			commentNode(doc, nl.item(i));
		}
	}

	/**
	 * Replaces the first element the XPath selects with a comment holding its XML text.
	 */
	public static void commentFirstXMLElem(Document doc, String xpath) throws TransformerException {
		Node n = XPathAPI.selectSingleNode(doc, xpath);
		if (n != null)
			commentNode(doc, n);
	}

	private static void commentNode(Document doc, Node n) {
		// "--" may not appear inside an XML comment, so it is stored as "-&#45;"; uncommentXMLElem
		// turns it back. <a b="x--y"/> becomes <a b="x-&#45;y"/>.
		String text = nodeToString(n, true).replaceAll("--", "-&#45;");
		n.getParentNode().replaceChild(doc.createComment(text), n);
	}

	/**
	 * Replaces every comment the XPath selects with the element its text holds, the reverse of
	 * commentXMLElem.
	 */
	public static void uncommentXMLElem(Document doc, String xpath) throws TransformerException, SAXException, IOException {
		NodeList nl = XPathAPI.selectNodeList(doc, xpath);
		for (int i = 0; i < nl.getLength(); i++) {
			Node comment = nl.item(i);
			// The comment text must hold exactly one root element, or the parse throws.
			Document fragment = parseXML(new InputSource(new StringReader(comment.getNodeValue().replaceAll("-&#45;", "--").trim())));
			// Imported because the parsed element belongs to another document.
			Node elem = doc.importNode(fragment.getDocumentElement(), true);
			comment.getParentNode().replaceChild(elem, comment);
		}
	}

	/**
	 * True when the text, after leading white space, starts like XML.
	 */
	public static boolean isXMLValidStart(String str) {
		return str != null && str.trim().startsWith("<");
	}

	/**
	 * Packs this class and the classes it needs into the setup being built for bean.
	 */
	public static void addImportsToArchive(Object bean, ArchiveBuilderSupport support) {
		ArrayList classes = new ArrayList();
		classes.add(XMLUtils.class);
		ArrayList imports = new Imports(classes, "com.soldetix").getImports();
		// XPathAPI is used here, so classes under org.apache.xpath are packed along with the
		// com.soldetix ones.
		imports.addAll(new Imports(classes, "org.apache.xpath").getImports());
		for (int i = imports.size() - 1; i >= 0; i--) {
			try {
				support.putClass((String) imports.get(i));
			} catch (Exception e) {
				// A class that cannot be added is logged and the rest are still added.
				support.logEvent(bean, "err", "The class " + imports.get(i) + " cannot be found.");
			}
		}
	}
}
