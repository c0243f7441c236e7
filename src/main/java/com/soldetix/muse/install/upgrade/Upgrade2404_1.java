/*
 * Upgrade step that deletes the TIME_OUT_CHECK, SESSION_TIMEOUT_CHECK and CONNECT_TIMEOUT elements
 * from MUSE_HOME/proxy/MuseProxy.xml. upgradeStep returns early when the file is absent. Otherwise
 * updateEntryForMuseProxyXml parses the file into a DOM, removes the matching elements wherever
 * they sit, and passes the document to writeXML, which saves it over the same path. The static
 * serializer is created on the first writeXML call and reused after that. Failures are logged with
 * their stack trace and then rethrown.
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

public class Upgrade2404_1 extends UpgradeBase{

	/**
	 * The serializer used to save the MuseProxy.xml file
	 */
	public static javax.xml.transform.Transformer serializer = null;
	
	@Override
	public void upgradeStep() throws Exception{
		try{

			// muse_home is not declared here, so it comes from UpgradeBase. A missing file means
			// there is nothing to upgrade, and the step ends without error.
			String museProxyFileName = muse_home + "/proxy/MuseProxy.xml";
			File museProxyFile = new File(museProxyFileName);
			if(!museProxyFile.exists()){
				return;
			}

			updateEntryForMuseProxyXml(museProxyFileName);

		}catch(Exception e){
			// The message and the full stack trace are logged before the rethrow, so the failure
			// is recorded even if the caller drops it.
			log(e.toString() + "|" + UpgradeBase.getStackTraceString(e) );
			throw e;
		}
	}

	/**
	 * Runs this step on its own by handing a new instance to execute from UpgradeBase. Any
	 * exception is logged and rethrown out of main.
	 */
	public static void main(String args[]) throws Exception{
		try{
			UpgradeBase up = new Upgrade2404_1();
			up.execute();
		}catch(Exception e){
			log(e.toString() + "|"+UpgradeBase.getStackTraceString(e) );
			throw e;
		}
	}

	/**
	 * updates the MuseProxy.xml file from MUSE_HOME/proxy
	 * 
	 * @param museProxyPath String
	 * @throws Exception
	 */
	private void updateEntryForMuseProxyXml( String museProxyPath ) throws Exception{

		javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		// This setting only drops whitespace when the parser validates against a grammar. With
		// validation off, the whitespace text nodes stay in the DOM.
		factory.setIgnoringElementContentWhitespace(true);
		factory.setValidating(false);
		factory.setNamespaceAware(true);

		javax.xml.parsers.DocumentBuilder builder = null;

		try{
			builder = factory.newDocumentBuilder();
		}catch(javax.xml.parsers.ParserConfigurationException e ){}

		// The stream is closed right after parsing. From here on the document lives only in
		// memory, which lets the same path be overwritten later.
		InputStream fi = new FileInputStream(new File(museProxyPath));
		Document document   = builder.parse(fi);
		fi.close();

		Element root = document.getDocumentElement();
		
		
		// getElementsByTagName searches the whole subtree, not just the root's children. For that
		// reason each node is removed through its own parent.
		NodeList timeOutCheckNodeList = root.getElementsByTagName( "TIME_OUT_CHECK" );
		// The list is live and shrinks as nodes are removed, so it is walked from the last index
		// down. With 3 matches, indexes 2, 1 and 0 each still point at a node when they are
		// reached.
		for( int i=timeOutCheckNodeList.getLength()-1; i>=0; i-- ){
			Node timeOutCheckEl = timeOutCheckNodeList.item(i);
			timeOutCheckEl.getParentNode().removeChild( timeOutCheckEl );
		}
		
		
		NodeList sessionTimeoutCheckNodeList = root.getElementsByTagName( "SESSION_TIMEOUT_CHECK" );
		for( int i=sessionTimeoutCheckNodeList.getLength()-1; i>=0; i-- ){
			Node sessionTimeoutCheckEl = sessionTimeoutCheckNodeList.item(i);
			sessionTimeoutCheckEl.getParentNode().removeChild( sessionTimeoutCheckEl );
		}


		NodeList connectTimeoutNodeList = root.getElementsByTagName( "CONNECT_TIMEOUT" );
		for( int i=connectTimeoutNodeList.getLength()-1; i>=0; i-- ){
			Node connectTimeoutEl = connectTimeoutNodeList.item(i);
			connectTimeoutEl.getParentNode().removeChild( connectTimeoutEl );
		}
		
		
		// The file is overwritten in place, and this step makes no backup.
		writeXML(document , museProxyPath);
	}

	/**
	 *  Writes the document to the given file, UTF-8 encoded.
	 */
	public static void writeXML(Document xmlDoc ,  String fileName)
	throws  FileNotFoundException
	{
		// normalize merges adjacent text nodes and removes empty ones before output.
		xmlDoc.normalize();
		try{
			// One identity transformer is built lazily and shared by every call in this class.
			// Only the encoding is set, so the other output properties keep their defaults.
			if (serializer == null)	{
				javax.xml.transform.TransformerFactory transformerFactory = javax.xml.transform.TransformerFactory.newInstance();
				serializer = transformerFactory.newTransformer();
				serializer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING,"UTF-8");
			}
			serializer.transform(new javax.xml.transform.dom.DOMSource(xmlDoc),
					new javax.xml.transform.stream.StreamResult(new java.io.FileOutputStream(fileName)));
		}catch (javax.xml.transform.TransformerConfigurationException e){
			e.printStackTrace();
			// Transformer errors are wrapped in an unchecked exception, so callers only have to
			// declare FileNotFoundException.
			throw new RuntimeException(e);

		}catch(javax.xml.transform.TransformerException e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}


}
