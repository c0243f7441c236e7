/*
 * Upgrade step that adds an UPLOAD_TMP_DIRECTORY element with the value
 * ${MUSE_HOME}/admin/tmp/upload to admin/MuseAdmin.xml under the MUSE home, unless one already
 * exists anywhere in the document. The file is parsed into a DOM, the element is appended to the
 * first ICE-CONFIG element, and writeXML writes the document back over the same file. main runs
 * the step through the inherited execute.
 */
package com.soldetix.muse.install.upgrade;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Add the following element to MuseAdmin.xml, if it is missing:
 * 
 * <code><b>
	&lt;UPLOAD_TMP_DIRECTORY&gt;${MUSE_HOME}/admin/tmp/upload&lt;/UPLOAD_TMP_DIRECTORY&gt;
</b></code>
 *
 */
public class Upgrade2105_1 extends UpgradeBase {
	private String MuseAdminLocation = "/admin/MuseAdmin.xml";
	private String MuseAdminFile = "";

	public void upgradeStep() throws Exception {
		// The full path is rebuilt on every run, so any value set earlier through setMuseAdminFile
		// is replaced here.
		MuseAdminFile = muse_home + MuseAdminLocation;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Keep the parser from loading external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder xmlDocumentBuilder = factory.newDocumentBuilder();
		Document xmlDocument = xmlDocumentBuilder.parse(new File(MuseAdminFile));
		NodeList uploadNodes = xmlDocument.getElementsByTagName("UPLOAD_TMP_DIRECTORY");
		// Because the check covers any depth, rerunning the step leaves an already upgraded file
		// untouched.
		if (uploadNodes.getLength() > 0) {
			// Already there. Don't do anything.
			return;
		}

		NodeList configNodes = xmlDocument.getElementsByTagName("ICE-CONFIG");
		Element configElement = (Element) configNodes.item(0);

		Element newElement = xmlDocument.createElement("UPLOAD_TMP_DIRECTORY");
		Node textNode = xmlDocument.createTextNode("${MUSE_HOME}/admin/tmp/upload");
		Node tabNode = xmlDocument.createTextNode("  ");

		// Children go in this order: two spaces, the new element, then a newline, so the element
		// is indented and its line is ended at the end of ICE-CONFIG.
		configElement.appendChild(tabNode);
		newElement.appendChild(textNode);
		Node enterNode = xmlDocument.createTextNode("\n");
		configElement.appendChild(newElement);
		configElement.appendChild(enterNode);

		writeXML(xmlDocument, MuseAdminFile);
	}

	/**
	 * Transformer created on the first writeXML call and kept in this static field for every later
	 * call.
	 */
	public static Transformer serializer = null;

	public static void writeXML(Document xmlDoc, String fileName) throws FileNotFoundException {

		// Normalizing merges adjacent text nodes, such as existing trailing whitespace and the
		// added two-space node, before the identity transform writes UTF-8; transformer errors
		// surface as RuntimeException.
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

	public static void main(String args[]) throws Exception {

		Upgrade2105_1 up = new Upgrade2105_1();
		up.execute();
	}

	/**
	 * @return the MuseAdminFile
	 */
	public String getMuseAdminFile() {
		return MuseAdminFile;
	}

	/**
	 * @param museAdminFile
	 *            the MuseAdminFile to set
	 */
	public void setMuseAdminFile(String museAdminFile) {
		MuseAdminFile = museAdminFile;
	}

}
