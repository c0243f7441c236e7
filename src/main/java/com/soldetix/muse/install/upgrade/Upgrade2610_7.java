/*
 * Updates the date part of the LOG_FORMAT pattern for the access and default LOGGER elements in
 * proxy/MuseProxy.xml. upgradeStep calls replaceFieldValue twice on the same file, once per logger
 * name. Each call parses the file afresh, edits only LOGGER elements whose name attribute matches,
 * and writes the file back through writeXML, which reuses a shared static Transformer. The second
 * call therefore reads what the first one wrote.
 */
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

public class Upgrade2610_7 extends UpgradeBase{
	
	public static Transformer serializer = null;

	@Override
	public void upgradeStep() throws Exception {
		try {
			
			//the old pattern for "access" and "default" loggers
			String oldFieldValue = "{0, date,yy/MM/dd hh:mm:ss a z} {1}: {4}: {3}";
			//the new pattern for "access" logger 
			String newFieldValueAccess = "{0, date,yyyy-MM-dd HH:mm:ss.SSS z} {1}: {4}: {3}";
			//the new pattern for "default" logger
			String newFieldValueDefault = "{0, date,yyyy-MM-dd'T'HH:mm:ss.SSS z} {1}: {4}: {3}";
			
			
			//------------ replace access logger patter and default logger pattern in MuseProxy.xml -----------------///
			String proxyConfigXMLPath = muse_home+"/proxy/MuseProxy.xml";
			// In the MessageFormat date pattern, yy gives two year digits and hh a 1 to 12 hour
			// with an AM/PM marker. The new patterns use yyyy, 24-hour HH and .SSS milliseconds,
			// and the default pattern also puts a literal T between date and time.
			replaceFieldValue(proxyConfigXMLPath, oldFieldValue, newFieldValueAccess,"access");
			// The two passes touch different LOGGER elements, so their order does not change the
			// final file.
			replaceFieldValue(proxyConfigXMLPath, oldFieldValue, newFieldValueDefault,"default");
			
		} catch( Exception e ) {
			log(e.toString() + "|" + getStackTraceString(e) );
			throw e;
		}

	}

	public static void main( String[] args ) throws Exception {

		try {
			UpgradeBase up = new Upgrade2610_7();
			up.execute();
		} catch( Exception e ) {
			log(e.toString() + "|" + getStackTraceString(e) );
			throw e;
		}

	}
	
	
	/**
	 * Replaces old field value with the new value 
	 * @param filePath
	 * @param oldFieldValue
	 * @param newFieldValue
	 * @param loggerName
	 * @throws Exception
	 */
	private void replaceFieldValue(String filePath,String oldFieldValue, String newFieldValue,String loggerName ) throws Exception{
		File webXMLFile = new File(filePath);
		if(webXMLFile.exists()){
			Document document =  XMLUtils.parseXML(filePath);
			Element root = document.getDocumentElement();
			// LOGGER elements are collected at any depth below the root.
			NodeList loggerList = root.getElementsByTagName("LOGGER");
			for (int i = 0; i < loggerList.getLength(); i++) {
				
				Element loggerField = (Element) loggerList.item(i);
				String loggerTYPE = loggerField.getAttribute("name");
				
				// Names are compared exactly and case-sensitively, so a logger named Access is
				// left unchanged.
				if(loggerTYPE.equals(loggerName)) {
					
					NodeList logFormatList = loggerField.getElementsByTagName("LOG_FORMAT");
					for (int j = 0; j < logFormatList.getLength(); j++) {
						Node logFormatField = logFormatList.item(j);
						String logFormatValue = logFormatField.getTextContent().trim();
						// Only a format equal to the old pattern after trimming is replaced, so a
						// customised format stays as is; setTextContent swaps all children for one
						// text node.
						if(logFormatValue.equals(oldFieldValue.trim())){
							logFormatField.setTextContent(newFieldValue);
						}
					}
				}
			}
			// The file is rewritten even when no format matched.
			writeXML(document, filePath);
		}
	}
	
	//write the xml document to a file
	public static void writeXML(Document xmlDoc,String fileName) throws FileNotFoundException{
		xmlDoc.normalize();
		
		try {
			if (serializer == null) {
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				
				serializer =  transformerFactory.newTransformer();
				serializer.setOutputProperty("encoding", "UTF-8");//OutputKeys.ENCODING
			}
			// Opening the FileOutputStream truncates the file before the Transformer writes the
			// whole document into it.
			serializer.transform(new DOMSource(xmlDoc), new StreamResult(new FileOutputStream(fileName)));
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}
}
