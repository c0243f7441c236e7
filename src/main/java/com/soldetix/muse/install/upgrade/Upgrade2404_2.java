/*
 * Upgrade step that edits MUSE_HOME/proxy/passwords.xml so that any USER_RECORD whose ID is
 * control.jmx gets the GROUP text control and a fixed NAME description. upgradeStep returns when
 * the file is missing. Otherwise updateEntryForProxyPasswordsXml parses the file, edits the
 * matching records in the DOM, and hands the document to writeXML. writeXML writes it back over
 * the same path with a lazily created, shared serializer. Records with any other ID are left
 * untouched, and errors are logged with their stack trace and rethrown.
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

public class Upgrade2404_2 extends UpgradeBase {
	
	/**
	 * The serializer used to save the passwords.xml file
	 */
	public static javax.xml.transform.Transformer serializer = null;
	
	@Override
	public void upgradeStep() throws Exception{
		
		try{
			// The path is built from the inherited muse_home. If the file is absent the step does
			// nothing.
			String proxyPasswordsFileName = muse_home + "/proxy/passwords.xml";
			File proxyPasswordsXmlFile = new File(proxyPasswordsFileName);
			if(!proxyPasswordsXmlFile.exists()){
				return;
			}

			updateEntryForProxyPasswordsXml( proxyPasswordsFileName );

		}catch(Exception e){
			// The failure is logged with its stack trace before it is rethrown to the caller.
			log(e.toString() + "|" + UpgradeBase.getStackTraceString(e) );
			throw e;
		}
		
	}
	
	/**
	 * Runs this step by itself through execute from UpgradeBase, logging and rethrowing any
	 * exception.
	 */
	public static void main(String args[]) throws Exception{
		try{
			UpgradeBase up = new Upgrade2404_2();
			up.execute();
		}catch(Exception e){
			log(e.toString() + "|"+UpgradeBase.getStackTraceString(e) );
			throw e;
		}
	}
	

	/**
	 * updates the proxy passwords.xml file from MUSE_HOME/proxy
	 * 
	 * @param proxyPasswordsXmlPath String
	 * @throws Exception
	 */
	private void updateEntryForProxyPasswordsXml( String proxyPasswordsXmlPath ) throws Exception{

		javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		factory.setIgnoringElementContentWhitespace(true);
		factory.setValidating(false);
		factory.setNamespaceAware(true);
			
		javax.xml.parsers.DocumentBuilder builder = null;
		
		try{
			builder = factory.newDocumentBuilder();
		}catch(javax.xml.parsers.ParserConfigurationException e ){}

		// The input is fully parsed and closed before the same file is written again at the end.
		InputStream fi = new FileInputStream(new File(proxyPasswordsXmlPath));
		Document document   = builder.parse(fi);
		fi.close();

		Element root = document.getDocumentElement();
		NodeList userRecordsNodeList = root.getElementsByTagName( "USER_RECORD" );
		// Records are edited, not removed, so the live list keeps its length and a forward loop is
		// fine.
		for( int i=0; i<userRecordsNodeList.getLength(); i++ ){
			Node userRecordEl = userRecordsNodeList.item(i);
			// The search covers every descendant of the record, so an ID nested deeper also
			// counts. Only the first match is used.
			NodeList userRecordIDNodeList = ((Element)userRecordEl).getElementsByTagName( "ID" );
			if(userRecordIDNodeList.getLength() > 0){
				Node userRecordIDNode = userRecordIDNodeList.item(0);
				// An empty ID element has no child, so it is skipped instead of causing a failure.
				if(userRecordIDNode.getFirstChild() != null){
					// Only the first child's value is compared, and the comparison is exact and
					// case-sensitive.
					String userRecordID = userRecordIDNode.getFirstChild().getNodeValue();
					if(userRecordID.equals("control.jmx")){
						
						NodeList userRecordGROUPNodeList = ((Element)userRecordEl).getElementsByTagName( "GROUP" );
						if(userRecordGROUPNodeList.getLength() > 0){
							Node userRecordGROUPNode = userRecordGROUPNodeList.item(0);
							// setTextContent replaces every child of GROUP with a single text
							// node, so the old value is discarded. A record without a GROUP is not
							// given one.
							userRecordGROUPNode.setTextContent("control");
						}
						
						NodeList userRecordNAMENodeList = ((Element)userRecordEl).getElementsByTagName( "NAME" );
						if(userRecordNAMENodeList.getLength() > 0){
							Node userRecordNAMENode = userRecordNAMENodeList.item(0);
							// NAME gets the same replacement. If several records have the ID
							// control.jmx, each of them is updated.
							userRecordNAMENode.setTextContent("Muse JMX Monitoring and Controlling User");
						}
						
					}
				}
			}
		}	//end iteration of USER_RECORD element
		
		// The document is written back even when no record matched, which puts the file into the
		// serializer's output form.
		writeXML(document , proxyPasswordsXmlPath);
	}	//end updateEntryForProxyPasswordsXml

	
	/**
	 *  Writes the document to the given file, UTF-8 encoded.
	 */
	public static void writeXML(Document xmlDoc ,  String fileName)
	throws  FileNotFoundException
	{
		// Adjacent text nodes are merged before serializing.
		xmlDoc.normalize();
		try{
			// The transformer is created once, with UTF-8 encoding, and reused by later calls.
			if (serializer == null)	{
				javax.xml.transform.TransformerFactory transformerFactory = javax.xml.transform.TransformerFactory.newInstance();
				serializer = transformerFactory.newTransformer();
				serializer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING,"UTF-8");
			}
			// Opening the FileOutputStream truncates the target first. Until transform finishes,
			// the in-memory DOM is the only full copy.
			serializer.transform(new javax.xml.transform.dom.DOMSource(xmlDoc),
					new javax.xml.transform.stream.StreamResult(new java.io.FileOutputStream(fileName)));
		}catch (javax.xml.transform.TransformerConfigurationException e){
			// Both transformer failures become unchecked exceptions, and nothing is printed before
			// the rethrow.
			throw new RuntimeException(e);
			
		}catch(javax.xml.transform.TransformerException e){
			throw new RuntimeException(e);
		}
	
	}	//end writeXML

}
