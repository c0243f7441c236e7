package com.soldetix.muse.install.upgrade;

import com.soldetix.muse.install.utils.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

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
 * Upgrade step that removes CONTEXT_ACTIVATION_RULES from five web.xml files. It renames one
 * NavigationManager entry, then moves three NavigationSession.xml values into ON_* entries.
 */
public class Upgrade2700_1 extends UpgradeBase{

	public static Transformer serializer = null;
	
	@Override
	public void upgradeStep() throws Exception {
		try {
			String entry = "CONTEXT_ACTIVATION_RULES";
			
			String adminWebXmlPath = muse_home+"/proxy/webcontexts/Administrator/WEB-INF/web.xml";
			// true makes a ".bak" copy before the first change to each web.xml.
			removeEntryFromWebXml(adminWebXmlPath, entry,true);
			
			String navManagerWebXmlPath = muse_home+"/proxy/webcontexts/NavigationManager/WEB-INF/web.xml";
			removeEntryFromWebXml(navManagerWebXmlPath, entry,true);
			
			String notFoundWebXmlPath = muse_home+"/proxy/webcontexts/NotFound/WEB-INF/web.xml";
			removeEntryFromWebXml(notFoundWebXmlPath, entry,true);
			
			String publicWebXmlPath = muse_home+"/proxy/webcontexts/Public/WEB-INF/web.xml";
			removeEntryFromWebXml(publicWebXmlPath, entry,true);
			
			String serviceWebXmlPath = muse_home+"/proxy/webcontexts/Services/WEB-INF/web.xml";
			removeEntryFromWebXml(serviceWebXmlPath, entry,true);
			
			//change the string "MAXIMUM_NUMBER_OF_CLIENTS_ALLOWED_TO_NAVIGATE_ON_TYPE2_LINKS_GENERATED_BY_ANOTHER_CLIENT"
			//with "MAX_SUBSEQUENT_CLIENTS"
			
			String oldEntry = "MAXIMUM_NUMBER_OF_CLIENTS_ALLOWED_TO_NAVIGATE_ON_TYPE2_LINKS_GENERATED_BY_ANOTHER_CLIENT";
			String newEntry = "MAX_SUBSEQUENT_CLIENTS";
			
			// renameEntry writes a second ".bak" copy of the NavigationManager file. That copy
			// overwrites the one made just above, which held the original file.
			renameEntry(navManagerWebXmlPath, oldEntry, newEntry);
			
			// we change the entries ACTION_DONE_WHEN_NAVIGATION_SESSION_HAS_EXPIRED, ACTION_DONE_WHEN_NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL,
			// ACTION_DONE_WHEN_REWRITING_PATTERN_IN_NAVIGATION_SESSION_DOES_NOT_MATCH_THE_URL with others that have only an ON word in their names.
			// Also we change the values of each new ON_* entry as follows: 
			// REDIRECT_TO_TARGET_URL -> REDIRECT 
			// DISPLAY_AN_ERROR_PAGE -> ERROR
			
			//change in NavigationSession.xml
			
			String navigSessionXmlPath = muse_home+"/proxy/webcontexts/NavigationManager/profiles/NavigationSession.xml";
			File navigSessionXmlFile = new File(navigSessionXmlPath);
			if(navigSessionXmlFile.exists()) {
				// A single backup is taken here because the calls below pass false for save.
				copy(navigSessionXmlPath, navigSessionXmlPath+".bak");
				
				// The values must be copied into the ON_* entries before the old entries are
				// removed below, or the old values would be lost.
				renameEntriesCopyAndChangeValue(navigSessionXmlPath, 
						"ACTION_DONE_WHEN_NAVIGATION_SESSION_HAS_EXPIRED", "ON_EXPIRY"); 
				renameEntriesCopyAndChangeValue(navigSessionXmlPath, 
						"ACTION_DONE_WHEN_NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL", "ON_MISSING_ID");
				renameEntriesCopyAndChangeValue(navigSessionXmlPath, 
						"ACTION_DONE_WHEN_REWRITING_PATTERN_IN_NAVIGATION_SESSION_DOES_NOT_MATCH_THE_URL", "ON_URL_MATCH_FAIL");
				
				removeEntryFromWebXml(navigSessionXmlPath, "ACTION_DONE_WHEN_NAVIGATION_SESSION_HAS_EXPIRED", false);
				removeEntryFromWebXml(navigSessionXmlPath, "ACTION_DONE_WHEN_NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL", false);
				removeEntryFromWebXml(navigSessionXmlPath, "ACTION_DONE_WHEN_REWRITING_PATTERN_IN_NAVIGATION_SESSION_DOES_NOT_MATCH_THE_URL", false);
				
			}
			
		} catch( Exception e ) {
	log(e.toString() + "|" + getStackTraceString(e) );
			throw e;
		}
	}
	
	public static void main( String[] args ) throws Exception {

		try {
			UpgradeBase up = new Upgrade2700_1();
			up.execute();
		} catch( Exception e ) {
			log(e.toString() + "|" + getStackTraceString(e) );
			throw e;
		}

	}
	
	/**
	 * Method removes the element which is written in "entry" 
	 * from the data 
	 * 
	 * @param xmlFilePath - the path to the xml file
	 * @param entry - e.g. "FILTER"
	 * @param save - whether a ".bak" copy of the file is made first
	 */
	private void removeEntryFromWebXml(String xmlFilePath, String entry, boolean save) throws Exception {
		
		File webXMLFile = new File(xmlFilePath);
		if(webXMLFile.exists()){
			if(save)
				copy(xmlFilePath, xmlFilePath+".bak");

			Document document =  XMLUtils.parseXML(xmlFilePath);
			Element root = document.getDocumentElement();
	
				// The NodeList is live, so it is walked from its end while nodes are removed.
				NodeList fielToRemoveNodeList = root.getElementsByTagName(entry);
				
				for (int i = fielToRemoveNodeList.getLength() - 1; i >= 0; i--) {
					Node fieldToRemoveEl = fielToRemoveNodeList.item(i);
					// Whitespace and other non-element siblings before the entry are removed as
					// well. This fails if the entry is not a direct child of root.
					Node node = fieldToRemoveEl.getPreviousSibling();
					// remove redundant spaces 
					while (node != null && node.getNodeType() != Node.ELEMENT_NODE){
						Node previous = node.getPreviousSibling();
						root.removeChild(node);
						node = previous;
					}
					root.removeChild(fieldToRemoveEl);
				}
			writeXML(document, xmlFilePath);
		}		
	}

	
	private void renameEntriesCopyAndChangeValue(String xmlFilePath,String oldName, String newName ) throws Exception {
		
		File newXMLFile = new File(xmlFilePath);
		if(newXMLFile.exists()){
			
			Document document =  XMLUtils.parseXML(xmlFilePath);
			Element root = document.getDocumentElement();
			
			NodeList oldNodes = root.getElementsByTagName(oldName);
			if(oldNodes != null && oldNodes.getLength()>0) {
				// Only the first old entry is read. If the ON_* element does not exist yet, it is
				// created just before the old entry.
				Node oldNode = oldNodes.item(0);
				String oldNodeName = oldNode.getTextContent();
				
				NodeList existingNodes = root.getElementsByTagName(newName);
				Node targetNode;
				if (existingNodes.getLength() > 0) {
					targetNode = existingNodes.item(0);
				} else {
					targetNode = document.createElement(newName);
					oldNode.getParentNode().insertBefore(targetNode, oldNode);
				}
				targetNode.setTextContent(oldNodeName);
			} 
			
			NodeList newNodes = root.getElementsByTagName(newName);
			
			if(newNodes != null && newNodes.getLength()>0) {
				// Maps the old action values to the new ones, for example REDIRECT_TO_TARGET_URL
				// to REDIRECT. Any other value is kept as it is.
				if(newNodes.item(0).getTextContent().equals("REDIRECT_TO_TARGET_URL")) {
					newNodes.item(0).setTextContent("REDIRECT");
				} 
				if(newNodes.item(0).getTextContent().equals("DISPLAY_AN_ERROR_PAGE")) {
					newNodes.item(0).setTextContent("ERROR");
				}
			} 
			
			writeXML(document, xmlFilePath);
		}
	}
	/**
	 * Replaces the first oldEntry element with a new element named newEntryName that holds the
	 * same text. A sibling that already has the new name is removed first, so the result holds no
	 * duplicate.
	 */
	public void renameEntry(String xmlFilePath,String oldEntry, String newEntryName) throws Exception {
		
		File webXMLFile = new File(xmlFilePath);
		if(webXMLFile.exists()){
			
			copy(xmlFilePath, xmlFilePath+".bak");
			
			Document document =  XMLUtils.parseXML(xmlFilePath);
			Element root = document.getDocumentElement();
		
			NodeList oldNodeList = root.getElementsByTagName(oldEntry);
			if(oldNodeList != null && oldNodeList.getLength()>0) {
				
				Node oldNode = oldNodeList.item(0);
				String oldEntryValue = oldNode.getTextContent();
				
				//remove the node with the new name if it already exists
				NodeList childrenNodes = oldNode.getParentNode().getChildNodes();
				for(int i=0; i<childrenNodes.getLength(); i++) {
					Node childNode = childrenNodes.item(i);
					String childNodeName = childNode.getNodeName().trim();
					if(childNodeName.equals(newEntryName)) {
						
						oldNode.getParentNode().removeChild(childNode);
						// Only the first sibling with the new name is removed.
						break;
					}
				}
				
				Node newNode = document.createElement(newEntryName); 
				// Only the text is carried over. Attributes and child elements of the old node are
				// dropped.
				newNode.setTextContent(oldEntryValue);
				
				oldNode.getParentNode().replaceChild(newNode, oldNode);
			} 
			writeXML(document, xmlFilePath);
		}
	}
	
	//write the xml document to a file
	public static void writeXML(Document xmlDoc,String fileName) throws FileNotFoundException{
		// Shared serializer. The stream is left open and transform errors are thrown.
		xmlDoc.normalize();
		
		try {
			if (serializer == null) {
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				
				serializer =  transformerFactory.newTransformer();
				serializer.setOutputProperty("encoding", "UTF-8");//OutputKeys.ENCODING
			}
			serializer.transform(new DOMSource(xmlDoc), new StreamResult(new FileOutputStream(fileName)));
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}
}
