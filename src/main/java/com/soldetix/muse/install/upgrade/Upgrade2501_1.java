/*
 * Upgrade step that deletes UNCOMPRESS elements from MUSE_HOME/proxy/MuseProxy.xml. upgradeStep
 * skips a missing file. Otherwise updateEntryForMuseProxyXml parses the file, removes the matches
 * from the root element, and calls writeXML to save the document over the same path. writeXML
 * first serializes the whole document into memory, and only then opens the file, writes the bytes
 * and closes it in a finally block.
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

public class Upgrade2501_1 extends UpgradeBase{

	/**
	 * The serializer used to save the MuseProxy.xml file
	 */
	public static javax.xml.transform.Transformer serializer = null;
	
	@Override
	public void upgradeStep() throws Exception{
		try{

			// A missing file means there is nothing to upgrade, and the step returns quietly.
			String museProxyFileName = muse_home + "/proxy/MuseProxy.xml";
			File museProxyFile = new File(museProxyFileName);
			if(!museProxyFile.exists()){
				return;
			}

			// The path string is reused for both reading and writing.
			updateEntryForMuseProxyXml(museProxyFileName);

		}catch(Exception e){
			log(e.toString() + "|" + UpgradeBase.getStackTraceString(e) );
			throw e;
		}
	}

	public static void main(String args[]) throws Exception{
		try{
			UpgradeBase up = new Upgrade2501_1();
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
		factory.setIgnoringElementContentWhitespace(true);
		factory.setValidating(false);
		factory.setNamespaceAware(true);

		javax.xml.parsers.DocumentBuilder builder = null;

		try{
			builder = factory.newDocumentBuilder();
		}catch(javax.xml.parsers.ParserConfigurationException e ){}

		InputStream fi = new FileInputStream(new File(museProxyPath));
		Document document   = builder.parse(fi);
		fi.close();

		Element root = document.getDocumentElement();
	
		NodeList timeOutCheckNodeList = root.getElementsByTagName( "UNCOMPRESS" );
		// The list is live and shrinks with each removal, so it is walked from the end.
		for( int i=timeOutCheckNodeList.getLength()-1; i>=0; i-- ){
			Node timeOutCheckEl = timeOutCheckNodeList.item(i);
			// root.removeChild requires each UNCOMPRESS to be a direct child of the root element.
			root.removeChild( timeOutCheckEl );
		}
		
		// The document is written back even when nothing was removed.
		writeXML(document , museProxyPath);
	}	//end updateEntryForMuseProxyXml

	/**
	 *  Writes the document to the given file, UTF-8 encoded.
	 */
	public static void writeXML(Document xmlDoc ,  String fileName)
	throws  FileNotFoundException
	{
		xmlDoc.normalize();
		try{
			// The serializer is built once with UTF-8 encoding and reused.
			if (serializer == null)	{
				javax.xml.transform.TransformerFactory transformerFactory = javax.xml.transform.TransformerFactory.newInstance();
				serializer = transformerFactory.newTransformer();
				serializer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING,"UTF-8");
			}
			// Serializing into a byte buffer first means a transform failure happens before the
			// file is opened, so in that case the file on disk is not truncated.
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			serializer.transform(new javax.xml.transform.dom.DOMSource(xmlDoc),
					new javax.xml.transform.stream.StreamResult(out));
			// Opening the stream truncates the target, and the buffered bytes are then written in
			// one call.
			java.io.FileOutputStream fo = new java.io.FileOutputStream(fileName);
			try{
				out.writeTo(fo);
			}finally{
				// The stream is closed in finally, so the handle is released even if writeTo
				// throws.
				fo.close();
			}
		}catch (javax.xml.transform.TransformerConfigurationException e){
			throw new RuntimeException(e);

		}catch(javax.xml.transform.TransformerException e){
			throw new RuntimeException(e);
		}catch(java.io.FileNotFoundException e){
			// FileNotFoundException is a kind of IOException and is rethrown unchanged to match
			// the declared throws clause. It must be caught before the broader IOException.
			throw e;
		}catch(java.io.IOException e){
			// Any other I/O error from writing or closing becomes an unchecked exception.
			throw new RuntimeException(e);
		}

	}


}
