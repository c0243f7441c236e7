/*
 * Upgrade step that removes wildcard access from the administrator rule in
 * MUSE_HOME/proxy/hosts.xml. upgradeStep returns if the file is missing. Otherwise it first copies
 * the file to a backup next to it, then updateEntryForProxyHostsXml parses it. Each direct ALLOW
 * child whose first text is exactly * is deleted from every USER_RULE whose ID is administrator,
 * and writeXML saves the result over the original path. The backup has to come before the rewrite
 * because writeXML overwrites the file in place.
 */
package com.soldetix.muse.install.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Upgrade2404_3 extends UpgradeBase {

	/**
	 * The serializer used to save the hosts.xml file
	 */
	public static javax.xml.transform.Transformer serializer = null;
	
	@Override
	public void upgradeStep() throws Exception{
		try{

			String proxyHostsFileName = muse_home + "/proxy/hosts.xml";
			File proxyHostsXmlFile = new File(proxyHostsFileName);
			if(!proxyHostsXmlFile.exists()){
				return;
			}
			// copy is inherited from UpgradeBase. The backup, named with the suffix .bak.2401, is
			// taken before any change, so the pre-upgrade content is kept next to the file.
			copy(proxyHostsFileName, proxyHostsFileName + ".bak.2401" );	//backup
			// The rewrite only starts after the backup call has returned.
			updateEntryForProxyHostsXml(proxyHostsFileName);

		}catch(Exception e){
			log(e.toString() + "|" + UpgradeBase.getStackTraceString(e) );
			throw e;
		}
	}
	

	public static void main(String args[]) throws Exception{
		try{
			UpgradeBase up = new Upgrade2404_3();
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
	private void updateEntryForProxyHostsXml( String proxyHostsXmlPath ) throws Exception{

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
		// USER_RULE elements are found at any depth below the root.
		NodeList userRulesNodeList = root.getElementsByTagName( "USER_RULE" );
		for( int i=0; i<userRulesNodeList.getLength(); i++ ){
			Node userRuleEl = userRulesNodeList.item(i);
			// Only the first ID under the rule is checked.
			NodeList userRuleIDNodeList = ((Element)userRuleEl).getElementsByTagName( "ID" );
			if(userRuleIDNodeList.getLength() > 0){
				Node userRuleIDNode = userRuleIDNodeList.item(0);
				// An empty ID element is skipped instead of being read.
				if(userRuleIDNode.getFirstChild() != null){
					String userRuleID = userRuleIDNode.getFirstChild().getNodeValue();
					// Only the rule whose ID is exactly administrator is edited. Other rules keep
					// their wildcard ALLOW entries.
					if(userRuleID.equals("administrator")){
						
						// getChildNodes returns only direct children, so ALLOW entries nested
						// deeper in the rule are not touched.
						NodeList userRuleAdministratorChildren = ((Element)userRuleEl).getChildNodes();

						for(int j=0;j<userRuleAdministratorChildren.getLength();j++){
							Node administratorChildNode = userRuleAdministratorChildren.item(j); 
							// Whitespace and comment nodes stay in the list because the parser is
							// not validating, so they are skipped here.
							if(administratorChildNode.getNodeType() != Node.ELEMENT_NODE){
								continue;
							}
							// An empty element yields null, which never equals *, so it is kept.
							String nodeValue = administratorChildNode.getFirstChild() == null ? null : administratorChildNode.getFirstChild().getNodeValue();
							String nodeName = administratorChildNode.getNodeName();
							if("ALLOW".equals(nodeName) && "*".equals(nodeValue)){
								//remove node
								administratorChildNode.getParentNode().removeChild(administratorChildNode);
								// the child list is live, so stay on the same index
								j--;
							}
						}
					}
				}
			}
		}	//end iteration of USER_RULE element

		// The document is saved even when no administrator rule or wildcard was found.
		writeXML(document , proxyHostsXmlPath);
		
	}	//end updateEntryForProxyHostsXml

	
	/**
	 *  Writes the document to the given file, UTF-8 encoded.
	 */
	public static void writeXML(Document xmlDoc ,  String fileName)
	throws  FileNotFoundException
	{
		// Adjacent text nodes are merged before output.
		xmlDoc.normalize();
		try{
			// The serializer is built on the first call and shared afterwards. Only its encoding
			// is set.
			if (serializer == null)	{
				javax.xml.transform.TransformerFactory transformerFactory = javax.xml.transform.TransformerFactory.newInstance();
				serializer = transformerFactory.newTransformer();
				serializer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING,"UTF-8");
			}
			// The target is truncated as soon as the output stream opens, before any XML is
			// produced.
			serializer.transform(new javax.xml.transform.dom.DOMSource(xmlDoc),
					new javax.xml.transform.stream.StreamResult(new java.io.FileOutputStream(fileName)));
		}catch (javax.xml.transform.TransformerConfigurationException e){
			throw new RuntimeException(e);
			
		}catch(javax.xml.transform.TransformerException e){
			throw new RuntimeException(e);
		}

	}


}
