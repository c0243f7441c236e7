package com.soldetix.muse.install.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Upgrade2502_1 extends UpgradeBase {

	/**
	 * The serializer used to save the hosts.xml file
	 */
	public static javax.xml.transform.Transformer serializer = null;
	
	@Override
	public void upgradeStep() throws Exception{
		try{

			// The hosts file path is built from the inherited muse_home.
			String proxyHostsFileName = muse_home + "/proxy/hosts.xml";
			File proxyHostsXmlFile = new File(proxyHostsFileName);
			if(!proxyHostsXmlFile.exists()){
				return;
			}
			// copy is inherited from UpgradeBase. The backup is taken before any edit, so the
			// previous content survives next to the file.
			copy(proxyHostsFileName, proxyHostsFileName + ".bak.2502" );	//backup
			updateEntriesForProxyHostsXml(proxyHostsFileName);

		}catch(Exception e){
			log(e.toString() + "|" + UpgradeBase.getStackTraceString(e) );
			throw e;
		}
		
	}
	
	
	public static void main(String args[]) throws Exception{
		try{
			UpgradeBase up = new Upgrade2502_1();
			up.execute();
		}catch(Exception e){
			log(e.toString() + "|"+UpgradeBase.getStackTraceString(e) );
			throw e;
		}
	}

	
	/**
	 * updates the hosts.xml file from MUSE_HOME/proxy
	 * 
	 * @param proxyHostsXmlPath String
	 * @throws Exception
	 */
	private void updateEntriesForProxyHostsXml( String proxyHostsXmlPath ) throws Exception{

		javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		factory.setIgnoringElementContentWhitespace(true);
		factory.setValidating(false);
		factory.setNamespaceAware(true);

		javax.xml.parsers.DocumentBuilder builder = null;

		try{
			builder = factory.newDocumentBuilder();
		}catch(javax.xml.parsers.ParserConfigurationException e ){}

		InputStream fi = new FileInputStream(new File(proxyHostsXmlPath));
		Document document   = builder.parse(fi);
		fi.close();

		
		Element root = document.getDocumentElement();
		// USER_RULE elements are collected from anywhere below the root, and each one is handled
		// on its own.
		NodeList userRulesNodeList = root.getElementsByTagName( "USER_RULE" );
		Element allowElement;
		Text allowElementValue;
		for( int i=0; i<userRulesNodeList.getLength(); i++ ){
			Node userRuleEl = userRulesNodeList.item(i);
			
			// getChildNodes gives only direct children, so addresses nested deeper are not
			// examined.
			NodeList userRuleChildren = ((Element)userRuleEl).getChildNodes();
			
			// Set when the old address was found and removed in this rule. It is reset for every
			// rule.
			boolean addNewSecureIP = false;
			// Set when the rule already allows the new address, so adding it again would create a
			// duplicate.
			boolean	newSecureIPAllreadyExist = false;
			
			for(int j=0;j<userRuleChildren.getLength();j++){
				Node userRuleChildNode = userRuleChildren.item(j); 
				// Whitespace text between elements stays in the list because the parser is not
				// validating, so it is skipped here.
				if(userRuleChildNode.getNodeType() != Node.ELEMENT_NODE){
					continue;
				}
				// This assumes every element child of a rule has at least one child node. The
				// value compared is that first child's value.
				String nodeValue = userRuleChildNode.getFirstChild().getNodeValue();
				String nodeName = userRuleChildNode.getNodeName();
				// Only ALLOW entries are considered. A DENY holding either address is left as it
				// is.
				if("ALLOW".equals(nodeName)){
					if("203.0.113.10".equals(nodeValue)){
						//remove node
						addNewSecureIP = true;
						userRuleChildNode.getParentNode().removeChild(userRuleChildNode);
						// the child list is live, so stay on the same index
						j--;
					}else if("203.0.113.20".equals(nodeValue)){
						//do not add this IP
						newSecureIPAllreadyExist = true;
					}
				}	
			}	//end iteration on allowed/denied addresses
			
			// The decision is made only after the whole child list has been scanned, so the order
			// of the two ALLOW entries does not matter.
			if(addNewSecureIP && !newSecureIPAllreadyExist){
				
				// The new element is created through the same document, so it can be appended to
				// this rule.
				allowElement = document.createElement("ALLOW");
				allowElementValue = document.createTextNode("203.0.113.20");
				allowElement.appendChild(allowElementValue);				
				
				// The new ALLOW goes at the end of the rule, not where the removed one was, and no
				// whitespace is added around it.
				userRuleEl.appendChild(allowElement);
			}

			
		}

		// The document is saved even when no rule changed.
		writeXML(document , proxyHostsXmlPath);
		
	}	//end updateEntriesForProxyHostsXml

	
	/**
	 *  Writes the document to the given file, UTF-8 encoded.
	 */
	public static void writeXML(Document xmlDoc ,  String fileName)
	throws  FileNotFoundException
	{
		// Adjacent text nodes are merged before output.
		xmlDoc.normalize();
		try{
			if (serializer == null)	{
				javax.xml.transform.TransformerFactory transformerFactory = javax.xml.transform.TransformerFactory.newInstance();
				serializer = transformerFactory.newTransformer();
				serializer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING,"UTF-8");
			}
			// The FileOutputStream truncates the target as it opens, before the transform writes
			// any XML.
			serializer.transform(new javax.xml.transform.dom.DOMSource(xmlDoc),
					new javax.xml.transform.stream.StreamResult(new java.io.FileOutputStream(fileName)));
		}catch (javax.xml.transform.TransformerConfigurationException e){
			throw new RuntimeException(e);
			
		}catch(javax.xml.transform.TransformerException e){
			throw new RuntimeException(e);
		}

	}	//end writeXML

}
