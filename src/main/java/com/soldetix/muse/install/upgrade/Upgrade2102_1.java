/*
 * Standalone tool, run through main, that repoints user home directories in aas/passwords.xml
 * under the directory named by the MUSE_HOME system property. It first collects the user names
 * that have a name.class= line in admin/Users.properties. For each ID element in passwords.xml
 * whose text is one of those names, it replaces the first HOME sibling with a new HOME element
 * holding ${MUSE_HOME}/admin/home/ plus the name. The result overwrites the same file through a
 * hand-written UTF-8 serializer built from writeUTF8Document, nodeToString, writeNode and
 * escapeXML.
 */
package com.soldetix.muse.install.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.regexp.RE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Upgrade2102_1 {
	static Properties prop = System.getProperties();
	/**
	 * Read once when the class loads; if the property is unset this is null, and every path built
	 * from it starts with the text null.
	 */
	static String muse_home = (String) prop.get("MUSE_HOME");

	public void tests() throws Exception {

		String hostsFile = muse_home + "/aas/passwords.xml";

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringElementContentWhitespace(true);
		factory.setValidating(false);
		factory.setNamespaceAware(true);
		// Keep the parser from loading external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		InputStream inputStream;
		Document xmlDocument;
		inputStream = new FileInputStream(new File(hostsFile));
		xmlDocument = builder.parse(inputStream);
		String userProperties = muse_home + "/admin/Users.properties";
		ArrayList<String> users = new ArrayList<String>();
		// Get all the users that have a session class in Users.properties
		getUsersFromUserProperties(userProperties, users);

		// IDs are matched at any depth in document order; the parent of each ID is the record
		// whose HOME child gets replaced.
		NodeList nl = xmlDocument.getElementsByTagName("ID");
		for (int i = 0; i < nl.getLength(); i++) {

			Element el = (Element) nl.item(i);
			Node oldHomeNode = null;
			// Scans the siblings of the ID element, itself included, and stops at the first child
			// named HOME.
			for (int j = 0; j < el.getParentNode().getChildNodes().getLength(); j++) {
				if (el.getParentNode().getChildNodes().item(j).getNodeName().equals("HOME")) {
					// The old node we should replace
					oldHomeNode = el.getParentNode().getChildNodes().item(j);
					break;
				}
			}

			// The user name is the value of the ID element's first child, so the ID text must come
			// first inside it.
			String user = el.getFirstChild().getNodeValue();
			if (users.contains(user)) {
				Element newChild = null;
				newChild = createHomeNode(xmlDocument, user);
				el.getParentNode().replaceChild(newChild, oldHomeNode);
				System.out.println(el.getFirstChild().getNodeValue());

			}
		}
		// The input is closed before the same file is reopened for writing, which truncates it, so
		// the parse must already be complete.
		inputStream.close();
		FileOutputStream outputStream = new FileOutputStream(hostsFile);
		// Write the passwords.xml with UTF-8 encoding
		writeUTF8Document(xmlDocument, outputStream);

		outputStream.close();
	}

	/**
	 * Writes the XML declaration and a blank line, then the document's top-level comments and root
	 * element in document order; top-level nodes of other kinds, such as processing instructions,
	 * are not written. Closing the writer also closes the given stream.
	 */
	public static void writeUTF8Document(Document doc, OutputStream out) throws IOException {
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		String lineSeparator = System.getProperty("line.separator");

		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.write(lineSeparator);
		writer.write(lineSeparator);

		// Writes the root node comments.
		NodeList nl = doc.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);

			if (node.getNodeType() == Node.COMMENT_NODE) {
				String comment = node.getNodeValue();
				writer.write("<!--" + comment + "-->");
				writer.write(lineSeparator);
			}

			if (node.getNodeType() == Node.ELEMENT_NODE) {

				writer.write(nodeToString(doc.getDocumentElement(), true));
				writer.write(lineSeparator);
			}

		}
		writer.flush();
		writer.close();

	}

	/**
	 * Builds a detached HOME element whose only child is the text ${MUSE_HOME}/admin/home/ plus
	 * the ID, for example ${MUSE_HOME}/admin/home/designer; the caller inserts it with
	 * replaceChild.
	 */
	private Element createHomeNode(Document xmlDocument, String userID) {
		Element newElement = xmlDocument.createElement("HOME");
		Node textNode = xmlDocument.createTextNode("${MUSE_HOME}/admin/home/" + userID);
		Node tabNode = xmlDocument.createTextNode("\t");
		newElement.appendChild(textNode);
		Node enterNode = xmlDocument.createTextNode("\n");
		return newElement;
	}

	public static Transformer serializer = null;

	/**
	 * Normalizes the document, which merges adjacent text nodes, then writes it to fileName
	 * through an identity Transformer set to UTF-8; transformer errors are rethrown as
	 * RuntimeException.
	 */
	public static void writeXML(Document xmlDoc, String fileName) throws FileNotFoundException {

		xmlDoc.normalize();

		try {
			if (serializer == null) {
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				serializer = transformerFactory.newTransformer();
				serializer.setOutputProperty("encoding", "UTF-8");
			}
			serializer.transform(new DOMSource(xmlDoc), new StreamResult(new FileOutputStream(fileName)));

		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * @param file
	 *            this is the path to Users.properties file
	 * @param users
	 *            ArrayList for the users that have a <code>.class</code> entry
	 */
	public void getUsersFromUserProperties(String file, ArrayList<String> users) {

		// Names are appended to the caller's list; if the file is missing or unreadable, only a
		// stack trace is printed and the list keeps whatever was read so far.
		try {
			String line = "";
			RandomAccessFile usersReader = new RandomAccessFile(file, "r");

			while ((line = usersReader.readLine()) != null) {
				// Captures the leading word characters of a line followed by any one character and
				// class=, so designer.class=com.x.Session adds designer.
				RE userRE = new RE("^(\\w+).class=");
				if (userRE.match(line)) {
					users.add(userRE.getParen(1));
				}
			}

			usersReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null for null and the raw, unescaped value for a text node. An element gets a start
	 * tag with escaped attributes, its children through writeNode at depth 1, a line break unless
	 * the first child is text or CDATA, and its end tag. A Document node gets no tags, and its
	 * children start at depth 0.
	 */
	public static String nodeToString(Node node, boolean omitXmlDeclaration) {

		if (node == null)
			return null;

		if (node.getNodeType() == Node.TEXT_NODE)
			return node.getNodeValue();

		Writer out = new StringWriter();
		String lineSeparator = System.getProperty("line.separator");

		synchronized (node) {

			boolean isDocument = node.getNodeType() == Node.DOCUMENT_NODE;
			int depth = isDocument ? 0 : 1;

			try {

				if (!omitXmlDeclaration) {
					out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					out.write(lineSeparator);
				}

				if (!isDocument) {
					out.write('<');
					out.write(node.getNodeName());

					NamedNodeMap nnm = node.getAttributes();
					if (nnm != null) {

						int length = nnm.getLength();
						for (int i = 0; i < length; i++) {
							Node current = nnm.item(i);
							out.write(' ');
							out.write(current.getNodeName());
							out.write('=');
							out.write('"');
							out.write(escapeXML(current.getNodeValue(), false));
							out.write('"');
						}
					}

					out.write(">");
				}

				writeNode(node, out, depth, lineSeparator);

				if (node.getFirstChild() != null && (node.getFirstChild().getNodeType() != Node.TEXT_NODE) && (node.getFirstChild().getNodeType() != Node.CDATA_SECTION_NODE)) {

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

	/**
	 * Writes every child of root recursively. Each element starts on a new line indented by depth
	 * tabs, a childless element is self-closed, and CDATA is escaped like plain text. For
	 * <A><B>x</B><C/></A> at depth 1, A's children become newline, tab, <B>x</B>, newline, tab,
	 * <C/>.
	 */
	private static void writeNode(Node root, Writer out, int depth, String lineSeparator) throws IOException {
		String indentation = null;
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < depth; j++) {
			sb.append('\t');
		}
		indentation = sb.toString();

		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {

			StringBuffer nodeText = new StringBuffer();

			switch (node.getNodeType()) {

			case Node.ELEMENT_NODE:
				nodeText.append(lineSeparator);
				nodeText.append(indentation);
				nodeText.append("<");
				nodeText.append(node.getNodeName());
				NamedNodeMap nnm = node.getAttributes();
				int attributeCount = nnm.getLength();
				for (int k = 0; k < attributeCount; k++) {
					Node nn = nnm.item(k);
					nodeText.append(' ');
					nodeText.append(nn.getNodeName());
					nodeText.append('=');
					nodeText.append('"');
					nodeText.append(escapeXML(nn.getNodeValue(), false));
					nodeText.append('"');
				}

				if (!node.hasChildNodes()) {
					nodeText.append('/');
				}
				nodeText.append('>');

				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				Text text = (Text) node;
				Node parent = text.getParentNode();
				// Whitespace-only text is dropped only when it has siblings; a sole text child is
				// kept, so <X> </X> keeps its space.
				boolean pretty = true;
				if (parent.getChildNodes().getLength() == 1) {
					pretty = false;
				}

				nodeText.append(escapeXML(text.getNodeValue(), pretty));
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:

				nodeText.append(lineSeparator);
				nodeText.append(indentation);
				nodeText.append("<?");
				nodeText.append(node.getNodeName());
				nodeText.append(' ');
				nodeText.append(node.getNodeValue()).append("?>");
				break;
			case Node.COMMENT_NODE:

				nodeText.append(lineSeparator);
				nodeText.append(indentation);
				nodeText.append("<!--");
				nodeText.append(node.getNodeValue());
				nodeText.append("-->");
				break;

			} // end switch

			// write this node, then recurse into its children with a greater depth
			out.write(nodeText.toString());

			if (node.hasChildNodes()) {
				writeNode(node, out, depth + 1, lineSeparator);
			}

			nodeText = new StringBuffer();
			// An element whose only child is text closes on the same line, as in <B>x</B>;
			// otherwise the end tag goes on a new line at the element's own indentation.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes()) {
				Node child = node.getFirstChild();
				int length = 1;
				if (child.getNextSibling() != null) {
					length = 2;
				}
				if (length == 1 && child.getNodeType() == Node.TEXT_NODE) {
					nodeText.append("</");
				} else {
					nodeText.append(lineSeparator);
					nodeText.append(indentation).append("</");
				}

				nodeText.append(node.getNodeName());
				nodeText.append('>');
			}

			out.write(nodeText.toString());

		}

		out.flush();
	} // writeNode()

	/**
	 * Escapes <, >, & and double quote; other ASCII characters, apostrophes included, pass
	 * through, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null gives an empty string, and so
	 * does whitespace-only input when pretty is set.
	 */
	public static String escapeXML(String in, boolean pretty) {
		if (in == null) {
			return "";
		}
		if (pretty) {
			if (in.trim().equals("")) {
				return "";
			}
		}

		StringBuffer out = new StringBuffer();
		char[] data = in.toCharArray();

		for (int i = 0; i < data.length; i++) {
			// Characters at or above 127 become numeric references, for example 'é' becomes
			// "&#233;".
			if (data[i] >= 127) {
				out.append("&#");
				out.append((int) data[i]);
				out.append(';');
				continue;
			}
			switch (data[i]) {
			case '<':
				out.append("&lt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			default:
				out.append(data[i]);
			}
		}
		return out.toString();
	}

	public static void main(String args[]) throws Exception {

		Upgrade2102_1 converter = new Upgrade2102_1();
		converter.tests();

	}

}
