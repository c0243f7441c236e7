package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is responsible for loading the configuration of the TinyURLs, from an XML stream.
 *
 */
public class TinyURLConfigurationLoaderXml{

	/** The TinyURL Configuration object loaded by this loader */
	private TinyURLConfiguration tinyURLConfiguration = null;
	
	/** The absolute file name of the XML configuration file. */
	private String configurationFileName = null;

	/**
	 * Creates a new TinyURLConfigurationLoaderXml which will load
	 * the content of the given TinyURL Configuration.
	 * @param tinyURLConfiguration the TinyURL Configuration object loaded by this loader.
	 */
	public TinyURLConfigurationLoaderXml(TinyURLConfiguration tinyURLConfiguration){
		this.tinyURLConfiguration = tinyURLConfiguration;
	}
	
	/**
	 * Loads the content of the TinyURL Configuration.
	 * @throws Exception if the TinyURL Configuration can not be loaded
	 */
	public void load() throws Exception{
		// The file name has to be set with setConfigurationFileName before load() is called;
		// otherwise this fails with an IOException instead of reading anything.
		if(configurationFileName == null)
			throw new IOException("Invalid TinyURLs File name: 'null'.");
		File configurationFile = new File(configurationFileName);
		// This only checks that the path exists. A directory also passes here, and its failure is
		// then reported by the parse step below.
		if(!configurationFile.exists())
			throw new IOException("Invalid TinyURLs File: '" + configurationFileName + "'.");
		Document configurationDocument=null;
		try{
			configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
		}catch(Exception ex){
			// Any parser failure becomes an IOException that carries only the original message,
			// not the cause.
			throw new IOException("Invalid '" + configurationFileName + "' XML TinyURLs File: " + ex.getMessage());
		}
		final Element documentRootElement = configurationDocument.getDocumentElement();
		try{
			parseConfigurationElement(documentRootElement);
		}catch(Exception ex){
			throw new IOException("Invalid TinyURLs File. " + ex.getMessage());
		}
	}

	/**
	 * Parses the "/ICE-CONFIG" element of the XML document
	 * @param configurationElement the "/ICE-CONFIG" element of the XML document
	 */
	private void parseConfigurationElement(Element configurationElement) throws Exception{
		// Only direct children of the root are read, and the root's own name is never checked.
		// Unknown elements are ignored, and if an element repeats, the last one wins.
		for(Node currentNode=configurationElement.getFirstChild(); 
				currentNode!=null; 
				currentNode=currentNode.getNextSibling()){
			if(currentNode.getNodeType() == Node.ELEMENT_NODE){
				final String currentNodeName = currentNode.getNodeName();
				if("TINY_URLS_DIRECTORY".equals(currentNodeName)){
					tinyURLConfiguration.setTinyURLsDirectory(ICEXmlUtil.getNodeValue(currentNode));
				}
				else if("TINY_URLS_TIMEOUT".equals(currentNodeName)){
					final String valueAsString = ICEXmlUtil.getNodeValue(currentNode);
					try{
						// Long.parseLong rejects empty, padded or decimal text but accepts
						// negatives. The directory may already have been set before this step
						// throws, so a failed load can leave the configuration partly updated.
						tinyURLConfiguration.setTinyURLsTimeout(Long.parseLong(valueAsString));
					}catch(Exception ex){
						throw new Exception("'/ICE-CONFIG/TINY_URLS_TIMEOUT" + 
									"' contains an invalid long value '" + valueAsString + "'.");
					}	
				}
			}
		}
	}
	
	/**
	 * Specifies the absolute file name of the XML configuration file.
	 * @param configurationFileName the absolute file name of the XML configuration file
	 */
	public void setConfigurationFileName(String configurationFileName){
		this.configurationFileName = configurationFileName;
	}

}
