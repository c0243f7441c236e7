/*
 * Merges an installed XML file of records with the newly shipped default during install or
 * replace. install backs the current file up to ".bak", copies ".default" over it and, when a file
 * existed before, merge rewrites it from both versions. Records are matched by their IDENTIFIER
 * text: matched new records take the old DIRECTORY, and old records the new file lacks are
 * appended after the last record. The result is written through a lazily built static Transformer,
 * then ".default" is deleted.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlMergeProxyApplications extends ProductAction {

	/**
	 * Path under the install location, appended with no separator added, so "/conf/a.xml" under
	 * "/opt/m" gives "/opt/m/conf/a.xml" and the backup "/opt/m/conf/a.xml.bak".
	 */
	String xmlPathAtInstall = "";

	public XmlMergeProxyApplications() {
	}

	public void build(ProductBuilderSupport support) {
		try {
			Util.addRequiredClass(this, support, Util.class.getName());
		} catch (Exception e) {
			Util.processException(getServices(), this, e, "err");
		}
	}

	public void install(ProductActionSupport support) throws ProductException {
		try {
			String museHome = resolveString("$P(absoluteInstallLocation)");
			File xmlFile = new File(museHome + xmlPathAtInstall);
			boolean newFile = false;
			if (!xmlFile.exists()) {
				// A missing file is created empty only to receive the default; newFile then skips
				// the merge, as there is no earlier version to keep.
				xmlFile.createNewFile();
				newFile = true;
			}else{			
			// The backup must come before the default is copied over the file, since merge reads
			// the previous contents from ".bak".
			Util.copyFile(museHome + xmlPathAtInstall, museHome + xmlPathAtInstall + ".bak");
			}
			Util.copyFile(museHome + xmlPathAtInstall + ".default", museHome + xmlPathAtInstall);
			if (!newFile){
				merge(museHome + xmlPathAtInstall, museHome + xmlPathAtInstall + ".bak");
			}

			try{
				// The ".default" copy is removed only when the target exists; any failure here is
				// ignored so it cannot fail the install.
				if (new File(museHome + xmlPathAtInstall).exists()) {
					Thread.sleep(10);
					System.gc();
					(new File(museHome + xmlPathAtInstall + ".default")).delete();
				}
			}catch(Exception e){		
				//ignore
			}
		} catch (Exception e) {
			Util.processException(getServices(), this, new Exception("Failed at " + xmlPathAtInstall, e), "err");
		}
	}

	/**
	 * Maps each IDENTIFIER's trimmed first text node to the first DIRECTORY under the same parent
	 * record. Records without a DIRECTORY are left out, and a later record with the same
	 * identifier overwrites an earlier one.
	 */
	public Hashtable<String, Node> getTableNodeParameters(Document document) {
		NodeList keyNodes = document.getElementsByTagName("IDENTIFIER");
		Hashtable<String, Node> parametersHash = new Hashtable<String, Node>();
		for (int i = 0; i < keyNodes.getLength(); i++) {
			Node identifierReqMap = keyNodes.item(i);
			String identifierReqMapName = identifierReqMap.getFirstChild()
					.getNodeValue().trim();

			Element parentReqMap = (Element) identifierReqMap.getParentNode();
			NodeList parametersList = parentReqMap
					.getElementsByTagName("DIRECTORY");
			if (parametersList.item(0) != null)
				parametersHash.put(identifierReqMapName, parametersList.item(0));
		}
		return parametersHash;
	}

	/**
	 * Replaces the first DIRECTORY of every record whose trimmed IDENTIFIER text matches with a
	 * deep copy of newNode imported into this document. The copy goes last among the record's
	 * children, and removeChild needs the DIRECTORY to be a direct child.
	 */
	public void setParameters(Document document, String identifier, Node newNode) {
		NodeList keyNodes = document.getElementsByTagName("IDENTIFIER");
		for (int i = 0; i < keyNodes.getLength(); i++) {
			Node identifierReqMap = keyNodes.item(i);
			String identifierReqMapName = identifierReqMap.getTextContent()
					.trim();
			if (identifierReqMapName.equals(identifier)) {
				Element parentReqMap = (Element) identifierReqMap
						.getParentNode();
				NodeList parametersList = parentReqMap
						.getElementsByTagName("DIRECTORY");

				parentReqMap.removeChild(parametersList.item(0));
				Node newParametersNode = document.importNode(newNode, true);
				parentReqMap.appendChild(newParametersNode);
			}
		}
	}

	/**
	 * xmlFile1 is the new side and the output, xmlFile2 the old side. Example: new records A(dir
	 * x), B(dir y) and old A(dir z), C give A with dir z, B with dir y, then a copy of C.
	 */
	public void merge(String xmlFile1, String xmlFile2) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder xmlDocumentBuilder = factory.newDocumentBuilder();
		Document xmlDocumentNew = xmlDocumentBuilder.parse(new File(xmlFile1));
		Document xmlDocumentOld = xmlDocumentBuilder.parse(new File(xmlFile2));

		Hashtable<String, Node> newParametersHash = new Hashtable<String, Node>();
		Hashtable<String, Node> oldParametersHash = new Hashtable<String, Node>();
		newParametersHash = getTableNodeParameters(xmlDocumentNew);
		oldParametersHash = getTableNodeParameters(xmlDocumentOld);

		// setam directorul folosit in versiunea anterioara in noul xml
		Enumeration keyEn = newParametersHash.keys();
		while (keyEn.hasMoreElements()) {
			String key = (String) keyEn.nextElement();
			if (oldParametersHash.containsKey(key)) {
				Node oldParameters = oldParametersHash.get(key);
				setParameters(xmlDocumentNew, key, oldParameters);
			}
		}

		// adaugam noduri care erau in xmlul anterior dar nu in cel nou
		LinkedHashMap<String, Node> oldNodesHash = new LinkedHashMap<String, Node>();
		// Holds every old record keyed by identifier in document order, so records appended below
		// keep their old relative order.
		oldNodesHash = getOldNodesNotInNewFile(xmlDocumentOld);
		Set keyEnOld = oldNodesHash.keySet();
		Iterator it = keyEnOld.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (!newParametersHash.containsKey(key)) {
				addOldNodesInNewFile(xmlDocumentNew, oldNodesHash.get(key));
			}
		}
		writeXML(xmlDocumentNew, xmlFile1);
	}

	/**
	 * Maps the trimmed first text of every IDENTIFIER to its parent record; merge does the
	 * filtering against the new file.
	 */
	public LinkedHashMap<String, Node> getOldNodesNotInNewFile(Document document) {
		NodeList keyNodes = document.getElementsByTagName("IDENTIFIER");
		LinkedHashMap<String, Node> reqMapHash = new LinkedHashMap<String, Node>();
		for (int i = 0; i < keyNodes.getLength(); i++) {
			Node identifierReqMap = keyNodes.item(i);
			String identifierReqMapName = identifierReqMap.getFirstChild()
					.getNodeValue().trim();
			Element parentReqMap = (Element) identifierReqMap.getParentNode();
			reqMapHash.put(identifierReqMapName, parentReqMap);
		}
		return reqMapHash;
	}

	/**
	 * Appends an imported deep copy of newNode to the parent of the record holding the last
	 * IDENTIFIER, so it becomes the last sibling there; the document needs at least one
	 * IDENTIFIER.
	 */
	public void addOldNodesInNewFile(Document document, Node newNode) {
		NodeList keyNodes = document.getElementsByTagName("IDENTIFIER");
		Node newReqMapNode = document.importNode(newNode, true);
		Node parentReqMap = null;
		for (int i = 0; i < keyNodes.getLength(); i++) {
			Node identifierReqMap = keyNodes.item(i);
			parentReqMap = identifierReqMap.getParentNode();
		}
		parentReqMap.getParentNode().appendChild(newReqMapNode);
	}

	/**
	 * Built on first write and reused by every later call in this class; UTF-8 is set only at
	 * creation.
	 */
	public static Transformer serializer = null;

	public static void writeXML(Document xmlDoc, String fileName)
			throws FileNotFoundException {
		xmlDoc.normalize();
		try {
			if (null == serializer) {
				TransformerFactory transformerFactory = TransformerFactory
						.newInstance();
				serializer = transformerFactory.newTransformer();
				serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			}
			String docToString = XMLUtils.nodeToString(
					xmlDoc.getDocumentElement(), false);
			// The document is turned into text and parsed again so the transformer writes it as
			// UTF-8; the output stream is closed once the transform ends.
			XMLUtils.transformToFile(serializer, new StreamSource(new StringReader(docToString)), fileName);
		} catch (TransformerConfigurationException e) {
			// Transformer errors are printed and swallowed, so merge and install carry on
			// normally.
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A reinstall runs the same backup and merge as a first install; oldAction is not used.
	 */
	public void replace(ProductAction oldAction, ProductActionSupport support)
			throws ProductException {
		install(support);
	}


	public String getXmlPathAtInstall() {
		return xmlPathAtInstall;
	}

	public void setXmlPathAtInstall(String xmlPathAtInstall) {
		this.xmlPathAtInstall = xmlPathAtInstall;
	}
}
