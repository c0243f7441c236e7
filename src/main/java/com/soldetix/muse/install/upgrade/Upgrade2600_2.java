package com.soldetix.muse.install.upgrade;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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
 * This class handle the operations on detailed upgrade step
 *<pre>
 Target: 
 /use/ice/ICECore.xml
 - add support to remove older structure for databases and merge older entries *.
 </pre>
 *
 */

public class Upgrade2600_2 extends UpgradeBase {

    /**
     * Lazily built serializer, shared by every write from this class.
     */
    public static Transformer serializer = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void upgradeStep() throws Exception {
        try{
            String iceConfigFilePath    = muse_home+"/use/ice/ICECore.xml";
            File iceConfigFile          = new File(iceConfigFilePath);
            if(iceConfigFile.exists()){
                
                removeEntriesFromICECoreXml(iceConfigFilePath);
                
            }
        }catch (Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }
    
    public static void main(String[] args) throws Exception {
    	try{
            UpgradeBase up = new Upgrade2600_2();
            up.execute();
        }catch (Exception e){
            // Unlike the other steps, a failure here is rethrown without being logged.
            throw e;
        }
    }
    
    private void removeEntriesFromICECoreXml(String iceCorePath) throws Exception {
        DocumentBuilderFactory factory      = DocumentBuilderFactory.newInstance();
        factory.setIgnoringElementContentWhitespace(true);
        factory.setValidating(false);
        factory.setNamespaceAware(true);
         
        // Stays null when parser configuration fails, so the parse below throws a
        // NullPointerException.
        DocumentBuilder builder             = null;
         
        try {
            builder                         = factory.newDocumentBuilder();
        } catch (ParserConfigurationException spce) { /* do nothing */ }
        
        InputStream fi                      = new FileInputStream(new File(iceCorePath));
        Document document                   = builder.parse(fi);
        fi.close();        
        
        // RDBMS is merged first and JDBC_DRIVER second; each call searches the whole document
        // independently.
        replaceNodeValues(document, "RDBMS", "RTS_CONFIG");
        replaceNodeValues(document, "JDBC_DRIVER", "RTS_CONFIG");
        
        // The file is rewritten even when neither node needed merging.
        writeXML(document, iceCorePath);
    }
    
    
    /**
     * moves the value of the old-format node (one whose parent is not the given parent node) into the node
     * under the given parent and removes the old node from the document root
     * @param document the given XML document
     * @param nodeName the name of the node for which the values must be replaced
     * @param parentName the name of the parent node
     */
    private void replaceNodeValues (Document document, String nodeName, String parentName) {
        Element root                        = document.getDocumentElement();
        
        try {
            NodeList nodeList = root.getElementsByTagName(nodeName);

            if (nodeList.getLength() > 0) {
                // Holds the last non-empty value found outside the parent, so an empty old node
                // never overwrites the new one.
                String oldNodeValue = null;
                boolean existOldNode = false;
                int k1 = 0;
                int k2 = -1;
                
                for(int i = 0; i < nodeList.getLength(); i++){
                    Node oldNode = nodeList.item(i);
                    
                    // a node outside the given parent belongs to the old structure
                    if (!oldNode.getParentNode().getNodeName().equals(parentName)) {
                        if (!"".equals(oldNode.getTextContent())) {
                            oldNodeValue = oldNode.getTextContent();
                        }
                        // Only the last old-format and the last in-parent occurrence are
                        // remembered, so with duplicates just those two take part.
                        k1 = i;
                        existOldNode = true;
                    } else {
                        k2 = i;
                    }
                }
                
                if (existOldNode && k2 >= 0) {
                    // The value is written into the last node found under parentName.
                    Node newNode = nodeList.item(k2);
                    
                    if (oldNodeValue != null) {
                        newNode.setTextContent(oldNodeValue);
                    }
                    
                    Node n = nodeList.item(k1).getPreviousSibling();
                    /*
                     * The following while cicle removes any remanents of the old node from the XML document
                     * (remove any empty space and empty lines on top of the node that must be removed)
                     */
                    while(n != null && n.getNodeType() != Node.ELEMENT_NODE) {
                        Node x = n.getPreviousSibling();
                        // Removing from root assumes the old node is a direct child of the root;
                        // otherwise a DOMException is thrown and caught below.
                        root.removeChild(n);

                        n = x;
                    }
                    
                    // nodeList is live, but k1 is still valid because only text siblings were
                    // removed before this.
                    root.removeChild(nodeList.item(k1));
                }
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so the document is still written in whatever state
            // it reached.
            e.printStackTrace();
        }
    }
    
    /**
     * Write a W3C Document to a file in UTF-8 encoding
     * 
     * @param xmlDoc  the document to write
     * @param fileName   the backend location to where the document is written.
     * @throws FileNotFoundException 
     */
    public static void writeXML(Document xmlDoc, String fileName) throws FileNotFoundException{
	xmlDoc.normalize();
    
	try {
	    // initialize serializer
	    if(serializer == null) {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		serializer = transformerFactory.newTransformer();
		serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	    }

	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    serializer.transform(new DOMSource(xmlDoc), new StreamResult(buffer));
	    FileOutputStream out = new FileOutputStream(fileName);
	    try {
		buffer.writeTo(out);
	    } finally {
		out.close();
	    }
	} catch (TransformerConfigurationException tce) {
	    throw new RuntimeException(tce);
	} catch (TransformerException te) {
	    throw new RuntimeException(te);
	} catch (FileNotFoundException fnfe) {
	    throw fnfe;
	} catch (IOException ioe) {
	    throw new RuntimeException(ioe);
        }
    }
    
}
