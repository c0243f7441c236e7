/*
 * Upgrade step for MUSE_HOME/admin/MuseAdmin.xml that checks the Tomcat configuration path and
 * removes TOMCAT_PORT entries. After parsing, updateMuseAdminXml reads the SERIAL_NUMBER system
 * property into an ICESerialNumber. If that serial reports product 44 as available, the first
 * TOMCAT_CONFIG_FILE is reset to a default path when the path it holds does not exist on disk.
 * TOMCAT_PORT elements are then removed from the root whatever the license says, and writeXML
 * writes the document back to the same File. A missing MuseAdmin.xml makes the step a no-op.
 */
package com.soldetix.muse.install.upgrade;

import com.soldetix.ice.util.serial.ICESerialNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Upgrade2500_1 extends UpgradeBase{
	
	/**
	 * The serializer used to save the MUSE ADMIN XML file
	 */
	public static javax.xml.transform.Transformer serializer = null;
	
	@Override
	public void upgradeStep() throws Exception{
		
		try{
			// The path is built from the inherited muse_home. If the file is absent, the step
			// returns without changes.
			String museAdminFileName = muse_home + "/admin/MuseAdmin.xml";
			File museAdminFile = new File(museAdminFileName);
			if(!museAdminFile.exists()){
				return;
			}
			// The File object is passed along so that reading and writing use the same target.
			updateMuseAdminXml(museAdminFile);
			
		}catch(Exception e){
			log(e.toString() + "|" + UpgradeBase.getStackTraceString(e) );
			throw e;
		}
		
	}

	public static void main(String args[]) throws Exception{
		try{
			UpgradeBase up = new Upgrade2500_1();
			up.execute();
		}catch(Exception e){
			log(e.toString() + "|"+UpgradeBase.getStackTraceString(e) );
			throw e;
		}
	}

	private void updateMuseAdminXml(File museAdminFile) throws Exception{
		
		javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		factory.setIgnoringElementContentWhitespace(true);
		factory.setValidating(false);
		factory.setNamespaceAware(true);
		javax.xml.parsers.DocumentBuilder builder = null;

		try{
			builder = factory.newDocumentBuilder();
		}catch(javax.xml.parsers.ParserConfigurationException e ){}

		// The stream is closed right after parsing, and all edits below happen in memory.
		InputStream fi = new FileInputStream(museAdminFile);
		Document document   = builder.parse(fi);
		fi.close();

		//	get TC SERIAL
		String serialNumberValue = System.getProperty("SERIAL_NUMBER");
		// The serial is read from the JVM system property SERIAL_NUMBER, not from any file.
		ICESerialNumber serialNumber = new ICESerialNumber(serialNumberValue,true);
		// The config-path check below only runs when the serial reports product 44 as available.
		boolean tomcatAvailable = serialNumber.isProductAvailable(44);
		
		Element root = document.getDocumentElement();
		NodeList tomcatPortNodeList;
		Node tomcatPortEl;
		NodeList tomcatConfigFileNodeList;
		Node tomcatConfigFileNode;
		
		
		//	if we have TOMCAT license
		if(tomcatAvailable){
			
			//get TOMCAT config file settings
			tomcatConfigFileNodeList = root.getElementsByTagName( "TOMCAT_CONFIG_FILE" );
			// Only the first TOMCAT_CONFIG_FILE element found is examined.
			if(tomcatConfigFileNodeList.getLength() > 0){
				tomcatConfigFileNode = tomcatConfigFileNodeList.item(0);
				// The stored path is checked exactly as written. File does not expand a
				// ${MUSE_HOME} placeholder, so such a path is looked up literally.
				String tomcatFile = tomcatConfigFileNode.getFirstChild().getNodeValue();
				if(!new File(tomcatFile).exists()){
					// The default keeps ${MUSE_HOME} as literal text in the XML. It is not
					// resolved here.
					tomcatConfigFileNode.setTextContent("${MUSE_HOME}/tomcat/conf/server.xml");
				}
			}	//end if tomcatConfigFileNodeList
		}	//end if the TC license exists
		
		
		//	remove TOMCAT_PORT`s
		tomcatPortNodeList = root.getElementsByTagName( "TOMCAT_PORT" );
		for( int i=0; i<tomcatPortNodeList.getLength(); i++ ){
			tomcatPortEl = tomcatPortNodeList.item(i);
			// root.removeChild requires each TOMCAT_PORT to be a direct child of the root element.
			root.removeChild( tomcatPortEl );
		}
		
		// This writeXML variant takes the same File that was read, not a path string.
		writeXML(document , museAdminFile);
	}

	/**
	 *  Writes the document to the given file, UTF-8 encoded.
	 */
	public static void writeXML(Document xmlDoc ,  File file)
	throws  FileNotFoundException
	{
		// Adjacent text nodes are merged before output.
		xmlDoc.normalize();
		try{
			// The serializer is created lazily with UTF-8 encoding and shared by later calls.
			if (serializer == null)	{
				javax.xml.transform.TransformerFactory transformerFactory = javax.xml.transform.TransformerFactory.newInstance();
				serializer = transformerFactory.newTransformer();
				serializer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING,"UTF-8");
			}
			// The file is truncated when the stream opens, before serialization runs.
			serializer.transform(new javax.xml.transform.dom.DOMSource(xmlDoc),
					new javax.xml.transform.stream.StreamResult(new java.io.FileOutputStream(file)));
		}catch (javax.xml.transform.TransformerConfigurationException e){
			throw new RuntimeException(e);
			
		}catch(javax.xml.transform.TransformerException e){
			throw new RuntimeException(e);
		}
	
	}
	
}
