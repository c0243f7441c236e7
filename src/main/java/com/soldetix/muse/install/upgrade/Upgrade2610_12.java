/*
 * Gives the navigationManager and services entries in passwords.xml the same PWD element as the
 * administrator entry. upgradeStep copies the file to a .bak beside it and then calls
 * setNewUserPassword once per user. Each call parses the file from disk, finds the administrator
 * PWD through getNewUserPassword, replaces the user's PWD elements with deep copies of it and
 * writes the file back. Because each call rereads what the previous one wrote, the services change
 * is applied on top of the navigationManager change.
 */
package com.soldetix.muse.install.upgrade;

import com.soldetix.muse.install.utils.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.StringReader;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds the navigationManager and services entries from passwords.xml and replaces their password with the password of the administrator user from the same file;
 */
public class Upgrade2610_12 extends UpgradeBase{

    /**
     * Shared Transformer, created on the first writeXML call and reused afterwards.
     */
    public static Transformer serializer = null;
    
    public void upgradeStep() throws Exception {
        try {            
             String passwordsXmlPath = muse_home + "/proxy/passwords.xml";
             /* create a backup file */
             UpgradeBase.copy(passwordsXmlPath, passwordsXmlPath + ".bak");
             File passwordsXmlFile = new File(passwordsXmlPath);
             if (passwordsXmlFile.exists()) {
                 /* replace the navigationManager password */
                 setNewUserPassword(passwordsXmlPath, "navigationManager");
                 /* replace the services password */
                 setNewUserPassword(passwordsXmlPath, "services");
             }
        } catch (Exception e) {
            log(e.toString() + "|" + getStackTraceString(e));
            throw e;
        }
    }
    
    public static void main(String[] args) throws Exception {
        try {
            UpgradeBase up = new Upgrade2610_12();
            up.execute();
        }
        catch (Exception e) {
            log(e.toString() + "|" + getStackTraceString(e));
            throw e;
        }
    }
    
    /**
     * Checks every ID element in document order, and for each whose trimmed text is administrator
     * it keeps a PWD child of that ID's parent, matched by trimmed node name. When several match,
     * the last one found is returned; when none match, the result stays null.
     */
    public Node getNewUserPassword (Document doc) throws Exception{
        Node referenceNode = null;
        NodeList docChildren = doc.getElementsByTagName("ID");
        for (int i=0; i < docChildren.getLength();i++){
            Node currentNode = docChildren.item(i);
            String currentNodeValue = currentNode.getTextContent().trim();
            if(currentNodeValue.equals("administrator")){
                Node parentNode = currentNode.getParentNode();
                NodeList parentNodeChildren = parentNode.getChildNodes();
                for (int j=0; j < parentNodeChildren.getLength();j++){
                    Node currentParrentNode = parentNodeChildren.item(j);
                    if(currentParrentNode.getNodeName().trim().equals("PWD")){
                        referenceNode = currentParrentNode;
                     }
                }
             }
        }
        return referenceNode;
    }
    
    /**
     * Each ID whose trimmed text equals userID marks a user entry, and every PWD child of that
     * entry's parent is swapped for a deep copy of the administrator PWD; for example an entry
     * with ID services and its own PWD ends up holding the administrator's PWD element with its
     * attributes and children.
     */
    public void setNewUserPassword (String passwordsXmlPath, String userID) throws Exception{
        Document doc = XMLUtils.parseXML(passwordsXmlPath);
        NodeList docChildren = doc.getElementsByTagName("ID");
        for (int i=0; i < docChildren.getLength();i++){
            Node currentNode = docChildren.item(i);
            String currentNodeValue = currentNode.getTextContent().trim();
            if(currentNodeValue.equals(userID)){
                Node parentNode = currentNode.getParentNode();
                NodeList parentNodeChildren = parentNode.getChildNodes();
                for (int j=0; j < parentNodeChildren.getLength();j++){
                    Node currentParrentNode = parentNodeChildren.item(j);
                    if(currentParrentNode.getNodeName().trim().equals("PWD")){
                        //put the administrator PWD node as the user PWD node
                        Node newNode = doc.importNode(getNewUserPassword(doc), true);
                        // replaceChild keeps the new PWD at the old one's position, so the live
                        // child list keeps its length and the index j stays valid.
                        parentNode.replaceChild(newNode, currentParrentNode);
                     }
                }
             }
        }
        // The file is written back even when userID was not found.
        writeXML(doc, passwordsXmlPath);
    }
    
	/**
	 * Adjacent text nodes are merged first. Only the document element is handed to
	 * XMLUtils.nodeToString, and that string is run through the UTF-8 identity transformer into
	 * the file. Transformer errors are rethrown as RuntimeException.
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
