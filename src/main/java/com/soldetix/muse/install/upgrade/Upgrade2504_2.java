package com.soldetix.muse.install.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
 sqtg/ICESQTG.xml
 - remove <RESOLVER> entry from <SQTG> ... </SQTG>
 </pre>
 *
 */

public class Upgrade2504_2 extends UpgradeBase {

    /**
     * Shared lazily built serializer, created on the first write and reused by every later call in
     * this class.
     */
    public static Transformer serializer = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void upgradeStep() throws Exception {
        try{
            String sqtgXmlPath       = muse_home+"/sqtg/ICESQTG.xml";
            File sqtgFile         = new File(sqtgXmlPath);
            // When ICESQTG.xml is absent the step leaves everything as it is.
            if(sqtgFile.exists()){
                removeEntryForSQTGXml(sqtgXmlPath);
            }
        }catch (Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }
    
    public static void main(String[] args) throws Exception {
    	try{
            UpgradeBase up = new Upgrade2504_2();
            up.execute();
        }catch (Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }
    
    private void removeEntryForSQTGXml(String sqtgPath) throws Exception {
        DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
        factory.setIgnoringElementContentWhitespace(true);
        factory.setValidating(false);
        factory.setNamespaceAware(true);
         
        // Stays null if the parser cannot be configured, which makes the parse below throw a
        // NullPointerException.
        DocumentBuilder builder          = null;
         
        try {
            builder                      = factory.newDocumentBuilder();
        } catch (ParserConfigurationException spce) { /* do nothing */ }
        
        InputStream fi                  = new FileInputStream(new File(sqtgPath));
        Document document               = builder.parse(fi);
        fi.close();
        
        Element root                    = document.getDocumentElement();
        // The list covers RESOLVER elements at any depth, but removeChild below only accepts
        // direct children of the root.
        NodeList resolverNodeList       = root.getElementsByTagName("RESOLVER");
        
        // the node list is live, so walk it backwards while removing
        for(int i=resolverNodeList.getLength() - 1; i>=0; i--){
            // Walking backwards keeps the indexes that are still to be visited valid while the
            // live list shrinks.
            Node resolverEl             = resolverNodeList.item(i);
            
            // A RESOLVER element nested deeper than the root's children makes this throw a
            // DOMException, which aborts the step before anything is written.
            root.removeChild(resolverEl);
        }
        
        // The file is rewritten even when there were no RESOLVER elements to remove.
        writeXML(document, sqtgPath);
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

	    // The file is overwritten in place and the output stream is left open.
	    serializer.transform(new DOMSource(xmlDoc), new StreamResult(new FileOutputStream(fileName)));
	} catch (TransformerConfigurationException tce) {
	    // Transformer errors are printed and passed to the caller.
	    tce.printStackTrace(); 
	    throw new RuntimeException(tce);
	} catch (TransformerException te) {
	    te.printStackTrace();
	    throw new RuntimeException(te);
        }
    }
    
}
