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
import org.w3c.dom.Text;

/**
 * The {@link Upgrade2502_2} class contains the code for an upgrade step:<br/>
 *
 * in hosts.xml, &lt;ALLOW&gt; entries with the old secure IP are replaced by the new secure IP<br/><br/>
 *
 */
public class Upgrade2502_2 extends UpgradeBase {
    
    /**
     * Shared by every call in this class and built lazily on the first write, so the UTF-8
     * encoding property is set once and reused.
     */
    public static Transformer serializer = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void upgradeStep() throws Exception {
        try{
            String hostsFileName    = muse_home+"/aas/hosts.xml";
            File hostsFile          = new File(hostsFileName);
            
            // When hosts.xml is absent the step does nothing, no backup is made and no exception
            // is raised.
            if(hostsFile.exists()){
                // DO BACKUP
                UpgradeBase.copy(hostsFileName, hostsFileName+".bak.2502");
    
                // UPDATE entries from hosts.xml <USER_RULE>: old IP <ALLOW> entries are replaced by the new IP
                updateEntriesForHostsXml(hostsFileName);
            }
        }catch (Exception e){
            // The failure is logged with its stack trace and then rethrown, so the caller still
            // sees the step fail.
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }
    
    /**
     * @param args
     * @throws Exception 
     */
    public static void main(String[] args) throws Exception {
        try{
            UpgradeBase up = new Upgrade2502_2();
            up.execute();
        }catch (Exception e){
            log(e.toString()+"|"+getStackTraceString(e));
            throw e;
        }
    }
    
    /*
     * UPDATE entries from hosts.xml <USER_RULE>: old IP <ALLOW> entries are replaced by the new IP
     */
    private void updateEntriesForHostsXml(String hostsXmlPath) throws Exception {
        
        DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
        
        factory.setIgnoringElementContentWhitespace(true);
        factory.setValidating(false);
        factory.setNamespaceAware(true);
         
        // Stays null if the factory cannot build a parser, and the parse below then fails with a
        // NullPointerException rather than the configuration error.
        DocumentBuilder builder         = null;
         
        try {
            builder                     = factory.newDocumentBuilder();
        } catch (ParserConfigurationException spce){ /* do nothing */ }
        

        InputStream fi                  = new FileInputStream(new File(hostsXmlPath));
        // The stream is closed only when parsing succeeds; a parse error leaves it open.
        Document document               = builder.parse(fi);
        fi.close();


            
        Element root                    = document.getDocumentElement(); 
        // Matches USER_RULE elements at any depth under the root, not only its direct children.
        NodeList userRulesNodeList      = root.getElementsByTagName("USER_RULE");
            
        for(int i=0; i<userRulesNodeList.getLength(); i++){
            Node userRuleEl             = userRulesNodeList.item(i);
            
            // This child list is live, so removing a node shifts the later nodes down by one
            // index.
            NodeList userRuleChildren   = ((Element)userRuleEl).getChildNodes();
            
            // Both flags are reset for each rule, so the decision to add the new IP is made per
            // rule.
            boolean addNewSecureIP          = false;
            boolean newSecureIPAllreadyExist= false;
                for(int j = 0; j < userRuleChildren.getLength(); j++){
                    
                    Node userRuleChildNode = userRuleChildren.item(j);
                    if(userRuleChildNode.getNodeType() == Node.ELEMENT_NODE){

                        // Assumes every element child has a first child; an empty element such as
                        // <ALLOW/> makes this throw a NullPointerException.
                        String nodeValue    = userRuleChildNode.getFirstChild().getNodeValue(); // the IP inside <ALLOW>
                        String nodeName     = userRuleChildNode.getNodeName(); // "ALLOW"
                        
                        if("ALLOW".equals(nodeName)){
                            // Every old-IP entry in a rule is removed, so duplicates of the old IP
                            // all disappear, but at most one new entry is added.
                            if("203.0.113.10".equals(nodeValue)){
                                addNewSecureIP = true;
                                
                                // remove old record
                                userRuleChildNode.getParentNode().removeChild(userRuleChildNode);
                                // the child list is live, so stay on the same index
                                j--;
                            } else if("203.0.113.20".equals(nodeValue)){
                                // A rule that already lists the new IP keeps it and gets no second
                                // copy.
                                newSecureIPAllreadyExist = true;
                            }
                        }
                    }
                }
                
                // rule had the old IP but not yet the new one
                if(addNewSecureIP && !newSecureIPAllreadyExist){
                    // add the new IP entry to the rule
                    Element allowElement         = document.createElement("ALLOW");
                    
                    Text allowElementValue      = document.createTextNode("203.0.113.20");
                    allowElement.appendChild(allowElementValue);
                    
                    // The new entry is appended at the end of the rule rather than in the place of
                    // the removed entry.
                    userRuleEl.appendChild(allowElement);
                }
        } // for each USER_RULE entry in hosts.xml
        
        // The whole document is rewritten even when no rule changed.
        writeXML(document, hostsXmlPath);
    }
    
    /**
     * Write a W3C Document to a file in UTF-8 encoding
     * 
     * @param xmlDoc  the document to write
     * @param fileName   the backend location to where the document is written.
     * @throws FileNotFoundException 
     */
    public static void writeXML(Document xmlDoc, String fileName) throws FileNotFoundException {
	// Merges adjacent text nodes so the serializer writes each text run once.
	xmlDoc.normalize();
    
	try {
	    // initialize serializer
	    if(serializer == null) {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		serializer = transformerFactory.newTransformer();
		serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	    }

	    // The file is overwritten in place and the output stream is never closed here.
	    serializer.transform(new DOMSource(xmlDoc), new StreamResult(new FileOutputStream(fileName)));
	} catch (TransformerConfigurationException tce) {
	    // Transformer errors are passed to the caller, so a failed write makes the upgrade step fail.
	    throw new RuntimeException(tce); 
	} catch (TransformerException te) {
	    throw new RuntimeException(te);
        }
    }
}
