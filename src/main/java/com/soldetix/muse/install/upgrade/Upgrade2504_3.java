/*
 * Adds a default errorTemplate attribute to the MuseAdmin Connector in the Tomcat server.xml under
 * muse_home, but only when that connector has no value for the attribute. upgradeStep does nothing
 * if the file is missing. Otherwise updateEntryForServerXml parses the file into a DOM, edits the
 * matching Connector elements in place and hands the document to writeXML. writeXML rewrites the
 * whole file through a Transformer. Errors in the step are logged with their stack trace and
 * rethrown, and main runs the step through the inherited execute.
 */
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
import org.w3c.dom.NodeList;

/**
 * This class handle the operations on detailed upgrade step
 *<pre>
 Target: 
 TOMCAT/conf/server.xml
 - add default errorTemplate to Connector for MuseAdmin path
   path="/mmc/servlet/MuseAdmin" ... errorTemplate="${MUSE_HOME}/admin/stylesheets/errorTemplate.xsl"
 </pre>
 *
 */

public class Upgrade2504_3 extends UpgradeBase {

    /**
     * Created on the first writeXML call and then reused by every later call, because the field is
     * static and shared by all instances.
     */
    public static Transformer serializer = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void upgradeStep() throws Exception {
        try{
            String serverXmlPath       = muse_home+"/tomcat/conf/server.xml";
            File tomcatServerFile         = new File(serverXmlPath);
            // A missing server.xml is not treated as an error, so the step then leaves everything
            // untouched.
            if(tomcatServerFile.exists()){
                updateEntryForServerXml(serverXmlPath);
            }
        }catch (Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            // Rethrowing after logging lets the failure reach whoever called execute or main.
            throw e;
        }
    }
    
    public static void main(String[] args) throws Exception {
    	try{
            UpgradeBase up = new Upgrade2504_3();
            up.execute();
        }catch (Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }
    
    private void updateEntryForServerXml(String serverXmlPath) throws Exception {
        DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
        factory.setIgnoringElementContentWhitespace(true);
        factory.setValidating(false);
        factory.setNamespaceAware(true);
         
        DocumentBuilder builder = null;
         
        try {
            builder                             = factory.newDocumentBuilder();
        } catch (ParserConfigurationException spce){ /* do nothing */ }
         

        InputStream fi                          = new FileInputStream(new File(serverXmlPath));
        Document document                       = builder.parse(fi);
        fi.close();
        
            
        Element root                            = document.getDocumentElement(); 
        // getElementsByTagName searches all descendants in document order, so Connector elements
        // nested inside Service elements are found too.
        NodeList connectorsNodeList             = root.getElementsByTagName("Connector");
            
        for(int i=0; i<connectorsNodeList.getLength(); i++){
            
            Element connectorEl         = (Element) connectorsNodeList.item(i);
            
            // get connector path
            String connectorPath              = connectorEl.getAttribute("path");
            
            // The match is exact, so a path such as "/mmc/servlet/MuseAdmin/" with a trailing
            // slash is not updated.
            if("/mmc/servlet/MuseAdmin".equals(connectorPath)) {
                // get errorTemplate attribute of the <Connector ...> tag
                String errorTemplate              = connectorEl.getAttribute("errorTemplate");
                
                // getAttribute returns "" both when the attribute is absent and when it is set
                // empty, so either case gets the default. An existing non-empty value is kept,
                // which means running the step twice changes nothing more.
                if(errorTemplate.length() == 0) {
                    // The ${MUSE_HOME} placeholder is stored literally and is not expanded here.
                    connectorEl.setAttribute("errorTemplate", "${MUSE_HOME}/admin/stylesheets/errorTemplate.xsl");
                }
            }
        }
        
        // The file is rewritten even when no Connector matched.
        writeXML(document, serverXmlPath);
    }
    
    /**
     * Write a W3C Document to a file in UTF-8 encoding
     * 
     * @param xmlDoc  the document to write
     * @param fileName   the backend location to where the document is written.
     * @throws FileNotFoundException 
     */
    public static void writeXML(Document xmlDoc, String fileName) throws FileNotFoundException{
	// Merges adjacent text nodes before serializing.
	xmlDoc.normalize();
    
	try {
	    // initialize serializer
	    if(serializer == null) {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		serializer = transformerFactory.newTransformer();
		serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	    }

	    // Opening the FileOutputStream truncates the target, so the serialized document fully
	    // replaces the old file content.
	    serializer.transform(new DOMSource(xmlDoc), new StreamResult(new FileOutputStream(fileName)));
	} catch (TransformerConfigurationException tce) {
	    throw new RuntimeException(tce);
	} catch (TransformerException te) {
	    throw new RuntimeException(te);
        }
    }
}
