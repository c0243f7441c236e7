/*
 * Edits the NavigationManager web.xml in several passes, and each pass reads the file from disk,
 * changes the DOM and writes it back. For four JAAS parameters, setFieldValue copies the text from
 * the WEB_MODULE whose IDENTIFIER is rewrittenRequestType1 into the matching elements of the
 * rewrittenRequestType2 module and moves each one to the front of its parent. deleteUnusedEntry
 * then removes NAVIGATION_SESSION_TIMEOUT from rewrittenRequestType2, and
 * deleteCommentFromParameters drops comments inside every PARAMETERS element. Because every pass
 * rereads the file, the calls must keep this order for later passes to see earlier changes, and a
 * missing file skips all of them.
 */
package com.soldetix.muse.install.upgrade;

import com.soldetix.muse.install.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Updates the Navigation Manager web.xml:
 * - DEFAULT_JAAS_USER_PASSWORD, DEFAULT_JAAS_USER_NAME, JAAS_USER_GROUP and JAAS_CONTEXT of the
 *   rewrittenRequestType2 web module get the values of the rewrittenRequestType1 web module
 *   and are moved to the start of their parent
 * - NAVIGATION_SESSION_TIMEOUT is deleted from the rewrittenRequestType2 web module
 * - the comments are removed from the PARAMETERS elements
 */
public class Upgrade2610_2 extends UpgradeBase {
	/**
	 * Shared Transformer, created on the first writeXML call and reused by every later pass.
	 */
	public static Transformer serializer = null;

	public void upgradeStep() throws Exception {
		try {
			String xmlFileName = muse_home + "/proxy/webcontexts/NavigationManager/WEB-INF/web.xml";
			File xmlFile = new File(xmlFileName);
	        if (xmlFile.exists()) {
	        	setFieldValue("DEFAULT_JAAS_USER_PASSWORD", xmlFileName, "rewrittenRequestType2", "rewrittenRequestType1");
	        	setFieldValue("DEFAULT_JAAS_USER_NAME", xmlFileName, "rewrittenRequestType2", "rewrittenRequestType1");
	        	setFieldValue("JAAS_USER_GROUP", xmlFileName, "rewrittenRequestType2", "rewrittenRequestType1");
	        	setFieldValue("JAAS_CONTEXT", xmlFileName, "rewrittenRequestType2", "rewrittenRequestType1");
	        	deleteUnusedEntry("NAVIGATION_SESSION_TIMEOUT", xmlFileName, "rewrittenRequestType2");
	        	deleteCommentFromParameters(xmlFileName);
	        }
		}
		catch (Exception e) {
			log(e.toString() + "|" + getStackTraceString(e));
			throw e;
		}
	}

	public static void main(String[] args) throws Exception {
		try {
			UpgradeBase up = new Upgrade2610_2();
			up.execute();
		}
		catch (Exception e) {
			log(e.toString() + "|" + getStackTraceString(e));
			throw e;
		}
	}

	/**
	 * Parses with its own DocumentBuilder instead of XMLUtils.parseXML, configured without
	 * validation and with namespace awareness; the two feature calls turn off external general and
	 * parameter entities.
	 */
	private  void setFieldValue(String fieldName, String xmlFileName, String identifier, String baseIdentifier) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringElementContentWhitespace(true);
		factory.setValidating(false);
		factory.setNamespaceAware(true);
		// do not resolve external entities
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e1) {}
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {}
		// The stream is closed right after parsing; the DOM is then held in memory until writeXML
		// overwrites the same path.
		InputStream fi = new FileInputStream(new File(xmlFileName));
		Document xmlDoc = builder.parse(fi);
		fi.close();
        Element root = xmlDoc.getDocumentElement();
        NodeList identifierList = root.getElementsByTagName("IDENTIFIER");
        for (int i=0; i<identifierList.getLength(); i++) {
        	// A module matches only when the IDENTIFIER is a direct child of a WEB_MODULE element
        	// and its full text equals identifier exactly, with no trimming.
        	if (identifierList.item(i).getParentNode().getNodeName().equals("WEB_MODULE") &&
        		identifierList.item(i).getTextContent().equals(identifier)) {
            	Element parentWebModule = (Element)identifierList.item(i).getParentNode();
        		// Matches fieldName at any depth under the module, not only among its direct
        		// children.
        		NodeList fieldNameList = parentWebModule.getElementsByTagName(fieldName);
        		for (int j=0; j<fieldNameList.getLength(); j++) {
        			// The base value is looked up again for each match and trimmed. When the base
        			// module lacks the field the result is empty, so a target value of admin, for
        			// example, becomes empty text.
        			String fieldValue = getFieldValue(xmlDoc,fieldName, baseIdentifier).trim();
        			Node firstParameterChild = fieldNameList.item(j).getParentNode().getFirstChild();
        			// Text is rewritten only when the trimmed values differ, so a target of '
        			// secret ' with a base of 'secret' keeps its own surrounding whitespace.
        			if (!fieldValue.equals(fieldNameList.item(j).getTextContent().trim())){
        				fieldNameList.item(j).setTextContent(fieldValue);
        			}
        			// insertBefore moves the existing element itself, not a copy, to just before
        			// what was its parent's first child, placing it at the start of the parent.
        			fieldNameList.item(j).getParentNode().insertBefore(fieldNameList.item(j),firstParameterChild);
        		}
        	}
        }
        writeXML(xmlDoc, xmlFileName);

	}

    /**
     * Returns the untrimmed text of the last fieldName element found under any WEB_MODULE whose
     * IDENTIFIER equals identifier, or an empty string when there is none.
     */
    private String getFieldValue(Document xmlDoc, String fieldName, String identifier) throws Exception {
        String fieldNameValue = "";
        Element root = xmlDoc.getDocumentElement();
        NodeList identifierList = root.getElementsByTagName("IDENTIFIER");
        for (int i=0; i<identifierList.getLength(); i++) {
        	if (identifierList.item(i).getParentNode().getNodeName().equals("WEB_MODULE") &&
        		identifierList.item(i).getTextContent().equals(identifier)) {
            	Element parentWebModule = (Element)identifierList.item(i).getParentNode();
        		NodeList fieldNameList = parentWebModule.getElementsByTagName(fieldName);
        		for (int j=0; j<fieldNameList.getLength(); j++) {
        			fieldNameValue = fieldNameList.item(j).getTextContent();
        		}
        	}
        }
        return fieldNameValue;
    }

    /**
     * Removes every fieldName element under the matching WEB_MODULE, along with the run of
     * non-element nodes just before each one, such as its indentation and any comment above it.
     */
    private void deleteUnusedEntry(String fieldName, String xmlFileName, String identifier)throws Exception {
		Document xmlDoc = XMLUtils.parseXML(xmlFileName);
        Element root = xmlDoc.getDocumentElement();
        NodeList identifierList = root.getElementsByTagName("IDENTIFIER");
        for (int i=0; i<identifierList.getLength(); i++) {
        	if (identifierList.item(i).getParentNode().getNodeName().equals("WEB_MODULE") &&
        		identifierList.item(i).getTextContent().equals(identifier)) {
            	Element parentWebModule = (Element)identifierList.item(i).getParentNode();
        		NodeList fieldNameList = parentWebModule.getElementsByTagName(fieldName);
        		// the node list is live, so walk it from its end while removing
        		for (int j=fieldNameList.getLength()-1; j>=0; j--) {
        			// Walking back over previous siblings stops at the prior element; for example
        			// element A, newline, comment, newline, then the field leaves A directly
        			// before whatever followed the field.
        			Node n = fieldNameList.item(j).getPreviousSibling();
        			while (n!=null && n.getNodeType() != Node.ELEMENT_NODE){
        				Node x = n.getPreviousSibling();
	        			fieldNameList.item(j).getParentNode().removeChild(n);
	        			n = x;
        			}
        			fieldNameList.item(j).getParentNode().removeChild(fieldNameList.item(j));
        		}
        	}
        }
        writeXML(xmlDoc, xmlFileName);
    }

	/**
	 * Removes only comment nodes that are direct children of each PARAMETERS element. The
	 * whitespace around them stays, and the text nodes left next to each other are merged by
	 * normalize when the file is written.
	 */
	public void deleteCommentFromParameters(String xmlFileName) throws Exception {
		Document xmlDoc = XMLUtils.parseXML(xmlFileName);
         Element root = xmlDoc.getDocumentElement();
         NodeList paramsList = root.getElementsByTagName("PARAMETERS");
         for (int i = 0; i < paramsList.getLength(); i++) {
         	NodeList nl = paramsList.item(i).getChildNodes();
	     	for (int j = 0; j < nl.getLength(); j++) {
	     		Node n = nl.item(j);
	     		if (n != null && n.getNodeType() == Node.COMMENT_NODE) {
	     			paramsList.item(i).removeChild(n);
	     		}
	     	}
         }
         writeXML(xmlDoc, xmlFileName);
	}

	/**
	 * Same output path as the other passes: adjacent text nodes are merged, the document element
	 * is turned into a string by XMLUtils.nodeToString, and that string is written through the
	 * UTF-8 identity transformer. Transformer errors are rethrown as RuntimeException.
	 */
	public static void writeXML(Document xmlDoc, String fileName) throws FileNotFoundException {
        xmlDoc.normalize();
        try {
            if (serializer == null) {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                serializer = transformerFactory.newTransformer();
                serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            }
            /* serialize the document element and write it into the file */
            String docToString = XMLUtils.nodeToString(xmlDoc.getDocumentElement(), false);
            serializer.transform( new StreamSource(new StringReader(docToString)), new StreamResult(new FileOutputStream(fileName)));
        }
        catch (TransformerConfigurationException e) {
            throw new RuntimeException(e);
        }
        catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

}
