/*
 * Keeps each filter's enabled state from the previous install while taking everything else from
 * the newly shipped default file. install backs the current file up to ".bak", copies ".default"
 * over it and, when a file existed before, merge rewrites it from both versions. Filters are
 * matched by the trimmed text of their CLASS element. The result is written through a lazily built
 * static Transformer, then ".default" is deleted.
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlMergeProxyFilters extends ProductAction {

	/**
	 * Path under the install location, appended with no separator added, so it carries its own
	 * leading one.
	 */
	String xmlPathAtInstall = "";

	public XmlMergeProxyFilters() {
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
			// A missing file is created empty only to receive the default; newFile then skips the
			// merge, as nothing earlier exists to keep.
			if (!xmlFile.exists()) {
				xmlFile.createNewFile();
				newFile = true;
			}else{
				// Backed up before the default overwrites the file, because merge reads the
				// previous contents from ".bak".
				Util.copyFile(museHome + xmlPathAtInstall, museHome + xmlPathAtInstall + ".bak");
			}
			Util.copyFile(museHome + xmlPathAtInstall + ".default", museHome + xmlPathAtInstall);
			if (!newFile){
				merge(museHome + xmlPathAtInstall, museHome + xmlPathAtInstall + ".bak");
			}

			try{
				// Removes ".default" only when the target exists; any failure is ignored so it
				// cannot fail the install.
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
	 * Maps each CLASS's trimmed first text node to its parent filter's enabled attribute, or to
	 * "true" when the attribute is absent; a repeated class name keeps the later filter's value.
	 */
	public Hashtable<String, String> getTableNodeAttrib(Document document) {
		NodeList keyNodes = document.getElementsByTagName("CLASS");
		Hashtable<String, String> filterAttribHash = new Hashtable<String, String>();
		for (int i = 0; i < keyNodes.getLength(); i++) {
			Node filterClass = keyNodes.item(i);
			String filterClassName = filterClass.getFirstChild().getNodeValue()
					.trim();

			Element parentFilter = (Element) filterClass.getParentNode();
			NamedNodeMap attributesEnabled = parentFilter.getAttributes();

			if (attributesEnabled.getNamedItem("enabled") != null)
				filterAttribHash.put(filterClassName, attributesEnabled
						.getNamedItem("enabled").getTextContent());
			else
				filterAttribHash.put(filterClassName, "true");
		}
		return filterAttribHash;
	}

	/**
	 * Sets enabled on the parent of every CLASS whose trimmed text equals filterClassID, only
	 * where the attribute already exists; it never adds one.
	 */
	public void setFilterAttr(Document document, String filterEnabled,
			String filterClassID) {
		NodeList keyNodes = document.getElementsByTagName("CLASS");
		for (int i = 0; i < keyNodes.getLength(); i++) {
			Node filterClass = keyNodes.item(i);
			String filterClassName = filterClass.getTextContent().trim();

			if (filterClassName.equals(filterClassID)) {
				Element parentFilter = (Element) filterClass.getParentNode();
				NamedNodeMap attributesEnabled = parentFilter.getAttributes();

				if (attributesEnabled.getNamedItem("enabled") != null)
					attributesEnabled.getNamedItem("enabled").setNodeValue(
							filterEnabled);
			}
		}
	}

	/**
	 * xmlFile1 is the new side and the output, xmlFile2 the old side. Example: old F
	 * enabled="false" and new F enabled="true" give F enabled="false". A new F with no attribute
	 * reads as "true" and stays as it is, and filters only in the old file are not carried over.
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

		Hashtable<String, String> newFilterAttribHash = new Hashtable<String, String>();
		Hashtable<String, String> oldFilterAttribHash = new Hashtable<String, String>();
		newFilterAttribHash = getTableNodeAttrib(xmlDocumentNew);
		oldFilterAttribHash = getTableNodeAttrib(xmlDocumentOld);

		// keep the enabled state each filter had in the previous xml
		Enumeration keyEn = newFilterAttribHash.keys();
		while (keyEn.hasMoreElements()) {
			String key = (String) keyEn.nextElement();
			if (oldFilterAttribHash.containsKey(key)) {
				String oldFilterValue = oldFilterAttribHash.get(key);
				String newFilterValue = newFilterAttribHash.get(key);
				// Only differing values are written, so equal states leave the new document
				// untouched.
				if (!newFilterValue.equals(oldFilterValue))
					setFilterAttr(xmlDocumentNew, oldFilterValue, key);
			}
		}
		writeXML(xmlDocumentNew, xmlFile1);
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
			// Serialised to text and parsed again so the output is UTF-8; the stream is closed once the transform ends.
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

	/**
	 * Runs merge outside the installer on two fixed local files, the first being both the new side
	 * and the output.
	 */
	public static void main(String[] args) throws Exception {
		XmlMergeProxyFilters xpfm = new XmlMergeProxyFilters();
		xpfm.merge("C:/muse/proxy/webcontexts/NavigationManager/profiles/Filters.xml", "C:/home/Filters.xml");		
	}

	public String getXmlPathAtInstall() {
		return xmlPathAtInstall;
	}

	public void setXmlPathAtInstall(String xmlPathAtInstall) {
		this.xmlPathAtInstall = xmlPathAtInstall;
	}
}
