package com.soldetix.muse.install.upgrade;

import com.soldetix.muse.install.utils.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.xml.transform.OutputKeys;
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
 * Moves the values of PROXY_USER_NAME and PROXY_USER_PASSWORD from MuseProxy.xml into
 * PROXY_AUTHORIZATION_USER_NAME and PROXY_AUTHORIZATION_USER_PASSWORD and removes the old entries.
 */
public class Upgrade2610_4 extends UpgradeBase{

    /**
     * Created on the first write and reused for every later write in this step.
     */
    public static Transformer serializer = null;
    
    public void upgradeStep() throws Exception {
        try {
             String museProxyXmlPath = muse_home + "/proxy/MuseProxy.xml";             
             File museProxyFile = new File(museProxyXmlPath);
             // Without MuseProxy.xml nothing is renamed.
             if (museProxyFile.exists()) {
                 /* rename PROXY_USER_NAME to PROXY_AUTHORIZATION_USER_NAME */
                 renameEntriesForMuseProxyXml(museProxyXmlPath, "PROXY_USER_NAME", "PROXY_AUTHORIZATION_USER_NAME");
                 /* rename PROXY_USER_PASSWORD to PROXY_AUTHORIZATION_USER_PASSWORD */
                 renameEntriesForMuseProxyXml(museProxyXmlPath, "PROXY_USER_PASSWORD", "PROXY_AUTHORIZATION_USER_PASSWORD");
             }
        } catch (Exception e) {
            log(e.toString() + "|" + getStackTraceString(e));
            throw e;
        }
    }
    
    public static void main(String[] args) throws Exception {
        try {
            UpgradeBase up = new Upgrade2610_4();
            up.execute();
        }
        catch (Exception e) {
            log(e.toString() + "|" + getStackTraceString(e));
            throw e;
        }
    }
    
    /**
     * The text of the first oldName element is copied into the first newName element, if both
     * exist. Then every oldName element is removed, along with the whitespace and comment nodes
     * before it, and the file is rewritten.
     */
    private void renameEntriesForMuseProxyXml(String xmlFilePath, String oldName, String newName) throws Exception{
        /* get document */
        Document document = XMLUtils.parseXML(xmlFilePath);
        Element root = document.getDocumentElement();
        /* get old elements */
        NodeList oldNodeList = root.getElementsByTagName(oldName);
        if (oldNodeList != null && oldNodeList.getLength() > 0){
            /* get the old node value */
            String oldNodeName = oldNodeList.item(0).getTextContent();
            // If newName is absent the old value is not kept anywhere, but the old entries are
            // still deleted.
            if (root.getElementsByTagName(newName) != null && root.getElementsByTagName(newName).getLength() > 0){
                /* set the value for the new node */
                root.getElementsByTagName(newName).item(0).setTextContent(oldNodeName);
            }
        }
        // Removals go through root, so the old entries are expected to be direct children of the
        // root element. The node list is live, so it is walked from its end.
        for (int i = oldNodeList.getLength() - 1; i >= 0; i--) {
            Node oldNode = oldNodeList.item(i);
            /* delete old elements */
            Node n = oldNode.getPreviousSibling();
            // Walks back over text and comments to the previous element. That element and anything
            // before it stay.
            while (n != null && n.getNodeType() != Node.ELEMENT_NODE){
                Node x = n.getPreviousSibling();
                root.removeChild(n);
                n = x;
            }
            root.removeChild(oldNode);
        }
        /* write the changes into file */
        writeXML(document, xmlFilePath);
	}
    
	/**
	 * Adjacent text nodes are merged first. Transformer errors are thrown as RuntimeException.
	 */
	public static void writeXML(Document xmlDoc, String fileName) throws FileNotFoundException {
        xmlDoc.normalize();
        try {
            if (serializer == null) {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                serializer = transformerFactory.newTransformer();
                serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            }
            serializer.transform(new DOMSource(xmlDoc), new StreamResult(new FileOutputStream(fileName)));
        }
        catch (TransformerConfigurationException e) {
            throw new RuntimeException(e);
        }
        catch (TransformerException e) {
            throw new RuntimeException(e);
        }
        
    }
	    
}
