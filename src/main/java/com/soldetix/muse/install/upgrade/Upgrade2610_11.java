/*
 * Strips comment nodes, together with the non-element nodes that follow each one, out of every
 * PARAMETERS element in five web context web.xml files and two request handler files under
 * muse_home. upgradeStep builds each path and passes it to removeCommentFromParameters, which
 * parses the file, edits the DOM in place and writes it back to the same path through writeXML.
 * Files that do not exist are skipped, and a failure is logged with its stack trace and rethrown.
 */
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
 * Removes the comments (and the non-element nodes following them) from the PARAMETERS elements
 * of the web context web.xml files and of the request handler files.
 */
public class Upgrade2610_11 extends UpgradeBase {

    /**
     * Shared Transformer, created on the first writeXML call and reused for every later file
     * written by this class.
     */
    public static Transformer serializer = null;
    
    /**
     * The seven files are handled one after another, so an exception in one stops the rest:
     * earlier files keep their changes and later ones stay untouched.
     */
    public void upgradeStep() throws Exception {
        try {
            String administratorWebXMLPath = muse_home + "/proxy/webcontexts/Administrator/WEB-INF/web.xml";
            removeCommentFromParameters(administratorWebXMLPath);
            String mnmWebXMLPath = muse_home + "/proxy/webcontexts/NavigationManager/WEB-INF/web.xml";
            removeCommentFromParameters(mnmWebXMLPath);
            String notFoundWebXMLPath = muse_home + "/proxy/webcontexts/NotFound/WEB-INF/web.xml";
            removeCommentFromParameters(notFoundWebXMLPath);
            String publicWebXMLPath = muse_home + "/proxy/webcontexts/Public/WEB-INF/web.xml";
            removeCommentFromParameters(publicWebXMLPath);
            String servicesWebXMLPath = muse_home + "/proxy/webcontexts/Services/WEB-INF/web.xml";
            removeCommentFromParameters(servicesWebXMLPath);
            String handlerProxyXMLPath = muse_home + "/proxy/modules/handlers/RequestHandlerProxy.xml";
            removeCommentFromParameters(handlerProxyXMLPath);
            String handlerWebXMLPath = muse_home + "/proxy/modules/handlers/RequestHandlerWeb.xml";
            removeCommentFromParameters(handlerWebXMLPath);
        } catch (Exception e) {
            log(e.toString() + "|" + getStackTraceString(e));
            throw e;
        }
    }
    
    /**
     * Standalone entry point that runs this step through the base class execute method and logs
     * any failure before rethrowing it.
     */
    public static void main(String[] args) throws Exception {
        try {
            UpgradeBase up = new Upgrade2610_11();
            up.execute();
        }
        catch (Exception e) {
            log(e.toString() + "|" + getStackTraceString(e));
            throw e;
        }
    }
    
    private void removeCommentFromParameters(String filePath) throws Exception{
	    File webXMLFile = new File(filePath);
	    // A missing file is skipped without error and is not written.
	    if (webXMLFile.exists()) {
	        Document document = XMLUtils.parseXML(filePath);
	        Element root = document.getDocumentElement();
	        // getElementsByTagName finds PARAMETERS elements at any depth below the root, in
	        // document order.
	        NodeList parametersList = root.getElementsByTagName("PARAMETERS");
	        for (int i=0;i<parametersList.getLength();i++){
	        	Node parametersNode = parametersList.item(i);
	        	NodeList parametersChildren = parametersNode.getChildNodes();
	        	for (int j=0;j<parametersChildren.getLength();j++){
	        		Node parameterChild = parametersChildren.item(j);
	    			if (parameterChild.getNodeType() == Node.COMMENT_NODE){
	    				// The next sibling is read before the comment is removed, because a
	    				// detached node no longer has a sibling to follow.
	    				Node n = parameterChild.getNextSibling();
	    				parametersNode.removeChild(parameterChild);
	    				// Removes the run of text and other non-element nodes after the comment,
	    				// up to the next element or the end; for example comment, newline text,
	    				// then <X> leaves only <X>, so no blank line is left where the comment
	    				// was.
	    				while (n != null && n.getNodeType() != Node.ELEMENT_NODE){
	    					Node x = n.getNextSibling();
		        			parametersNode.removeChild(n);
		        			n = x;
	    				}	
	    				
	        		}
	        	}
	        }
	            // The file is written back even when no comment was found.
	            writeXML(document, filePath);
        }
	}
    
    
	/**
	 * Adjacent text nodes are merged before output. Transformer errors are thrown as
	 * RuntimeException, so they reach the callers like a failure to open the output file.
	 */
	public static void writeXML(Document xmlDoc, String fileName) throws FileNotFoundException {
        xmlDoc.normalize();
        try {
            if (serializer == null) {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                serializer = transformerFactory.newTransformer();
                serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            }
            // The whole DOM goes through an identity transform with UTF-8 declared, overwriting
            // the file it was read from.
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
