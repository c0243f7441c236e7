package com.soldetix.muse.install.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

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
 MuseProxy.xml
 - add missing  "com.soldetix.muse.proxy.filter.MusePostID"
     filter to available proxy filters if the filter doesn't exist and the proxy contains available filters 
 </pre>
 *
 */

public class Upgrade2507_1 extends UpgradeBase {

    /**
     * Lazily built serializer, shared by all writes made from this class.
     */
    public static Transformer serializer = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void upgradeStep() throws Exception {
        try{
            String proxyXmlPath       = muse_home+"/proxy/MuseProxy.xml";
            File museProxyFile         = new File(proxyXmlPath);
            // When MuseProxy.xml is absent the step does nothing.
            if(museProxyFile.exists()){
                updateEntryForMuseProxyXml(proxyXmlPath);
            }
        }catch (Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }
    
    public static void main(String[] args) throws Exception {
    	try{
            UpgradeBase up = new Upgrade2507_1();
            up.execute();
        }catch (Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }
    
    private void updateEntryForMuseProxyXml(String proxyXmlPath) throws Exception {
        DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
        factory.setIgnoringElementContentWhitespace(true);
        factory.setValidating(false);
        factory.setNamespaceAware(true);
         
        // Stays null when parser configuration fails, so the parse below then throws a
        // NullPointerException.
        DocumentBuilder builder         = null;
         
        try {
            builder                     = factory.newDocumentBuilder();
        } catch (ParserConfigurationException spce) { /* do nothing */ }
        

        InputStream fi                  = new FileInputStream(new File(proxyXmlPath));
        Document document               = builder.parse(fi);
        fi.close();


            
        Element root                    = document.getDocumentElement(); 
        NodeList enabledFiltersNodeList      = root.getElementsByTagName("ENABLED_FILTERS");
        
        for(int i=0; i<enabledFiltersNodeList.getLength(); i++){
            Node enabledFiltersNode             = enabledFiltersNodeList.item(i);
            // An empty <ENABLED_FILTERS/> has no first child and is left alone.
            if(enabledFiltersNode.getFirstChild() == null) continue;
            String filterStr  = enabledFiltersNode.getFirstChild().getNodeValue();
            
            // An empty filter string is left alone, so a proxy with no enabled filters does not
            // gain this one.
            if(!filterStr.isEmpty()) {
                List <String> enabledFilters = new ArrayList<String> ();
                
                StringTokenizer strTok = new StringTokenizer(filterStr, ",");
                
                // parse filters from filter string to list
                while(strTok.hasMoreTokens()) {
                    // Tokens are trimmed so that "a, b" and "a,b" are compared in the same way.
                    String filter = strTok.nextToken().trim();
                    enabledFilters.add(filter);
                }
                
                // add new filter
                if(!enabledFilters.contains("com.soldetix.muse.proxy.filter.MusePostID")) {
                    // Appends to the original string without reformatting it, so "A,B" becomes
                    // "A,B, com.soldetix.muse.proxy.filter.MusePostID".
                    String enableFiltersStr = filterStr + ", com.soldetix.muse.proxy.filter.MusePostID";
                    enabledFiltersNode.getFirstChild().setNodeValue(enableFiltersStr);
                    // The file is written once for every changed element and not at all when
                    // nothing changed.
                    writeXML(document, proxyXmlPath);
                }
            }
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

	    // The file is overwritten in place and the output stream is left open.
	    serializer.transform(new DOMSource(xmlDoc), new StreamResult(new FileOutputStream(fileName)));
	} catch (TransformerConfigurationException tce) {
	    throw new RuntimeException(tce);
	} catch (TransformerException te) {
	    throw new RuntimeException(te);
        }
    }
}
