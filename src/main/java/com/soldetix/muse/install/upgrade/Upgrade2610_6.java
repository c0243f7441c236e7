/*
 * Rewrites the include pattern /public/.* to /static/.* in the web.xml of the Administrator and
 * Services web contexts under muse_home. upgradeStep builds each path and calls replaceFieldValue.
 * That method parses the file with XMLUtils, finds FILE_SET elements whose TYPE text is public,
 * and changes matching INCLUDE values under their RULES. It then saves the document through
 * writeXML, which creates one static Transformer on first use and reuses it afterwards. A missing
 * file is skipped; any other failure is logged and rethrown.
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

public class Upgrade2610_6 extends UpgradeBase{
	
	/**
	 * Created by the first writeXML call and kept for later calls; being static, it is shared by
	 * every instance of this class.
	 */
	public static Transformer serializer = null;

	@Override
	public void upgradeStep() throws Exception {
		try {
			
			String oldFieldValue = "/public/.*";
			String newFieldValue = "/static/.*";
			
			//------------ replace in Administrator/WEB-INF/web.xml the /public/.* field value to /static/.* -----------------///
			String webAdminXMLPath = muse_home+"/proxy/webcontexts/Administrator/WEB-INF/web.xml";
			// The two files are handled one after the other, so if the first call throws, the
			// Services file is never reached.
			replaceFieldValue(webAdminXMLPath, oldFieldValue, newFieldValue);
			
			//------------ replace in Services/WEB-INF/web.xml the /public/.* field value to /static/.* -----------------///
			String webServicesXMLPath = muse_home+"/proxy/webcontexts/Services/WEB-INF/web.xml";
			replaceFieldValue(webServicesXMLPath, oldFieldValue, newFieldValue);
			
		} catch( Exception e ) {
			// The exception is logged with its stack trace and then rethrown, so the caller still
			// sees the failure.
			log(e.toString() + "|" + getStackTraceString(e) );
			throw e;
		}

	}

	public static void main( String[] args ) throws Exception {

		try {
			// Lets this step be run on its own: main builds it and hands it to execute from
			// UpgradeBase.
			UpgradeBase up = new Upgrade2610_6();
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
	 * @throws Exception
	 */
	private void replaceFieldValue(String filePath,String oldFieldValue, String newFieldValue ) throws Exception{
		File webXMLFile = new File(filePath);
		// A file that does not exist is skipped with no log entry, and nothing is written for it.
		if(webXMLFile.exists()){
			Document document =  XMLUtils.parseXML(filePath);
			Element root = document.getDocumentElement();
			NodeList fielSetList = root.getElementsByTagName("FILE_SET");
			for (int i = 0; i < fielSetList.getLength(); i++) {
				Node fileSetField = fielSetList.item(i);
				
				// getElementsByTagName searches all descendants, so a TYPE or RULES nested at any
				// depth under the FILE_SET counts.
				NodeList typeFieldlist = ((Element) fileSetField).getElementsByTagName("TYPE");
				for (int k = 0; k < typeFieldlist.getLength(); k++) {
					Node typeField = typeFieldlist.item(k);
					String typeFieldValue = typeField.getTextContent().trim();
					if(typeFieldValue.equals("public")){
						
						NodeList rulesFieldList = ((Element) fileSetField).getElementsByTagName("RULES");
						for (int l = 0; l < rulesFieldList.getLength(); l++) {
							Node ruleField = rulesFieldList.item(l);
							NodeList includeFieldList = ((Element) ruleField).getElementsByTagName("INCLUDE");
							for (int j = 0; j < includeFieldList.getLength(); j++) {
								// Only the first child of INCLUDE is read and replaced; for
								// <INCLUDE> /public/.* </INCLUDE> that is the text node, and after
								// trim it matches exactly, while /public/.*.js does not.
								String fieldValue = includeFieldList.item(j).getFirstChild().getTextContent().trim();
								if(fieldValue.equals(oldFieldValue)){
									includeFieldList.item(j).getFirstChild().setTextContent(newFieldValue);
								}
							}
						}
					}
				}	
			}
			// The document is written back even when nothing matched, so every existing file is
			// re-serialized.
			writeXML(document, filePath);
		}
	}
	
	//write the xml document to a file
	public static void writeXML(Document xmlDoc,String fileName) throws FileNotFoundException{
		// normalize merges adjacent text nodes before output.
		xmlDoc.normalize();
		
		try {
			if (serializer == null) {
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				
				serializer =  transformerFactory.newTransformer();
				// Only the encoding is set; every other output property keeps the Transformer
				// default.
				serializer.setOutputProperty("encoding", "UTF-8");//OutputKeys.ENCODING
			}
			// The output stream is never closed here. Transformer errors are thrown, so a failed
			// write reaches upgradeStep.
			serializer.transform(new DOMSource(xmlDoc), new StreamResult(new FileOutputStream(fileName)));
		} catch (TransformerConfigurationException e) {
			// Configuration errors are wrapped in an unchecked exception, so the method declares
			// only FileNotFoundException.
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}
}
