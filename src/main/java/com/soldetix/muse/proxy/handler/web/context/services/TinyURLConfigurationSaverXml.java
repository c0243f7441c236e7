package com.soldetix.muse.proxy.handler.web.context.services;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is responsible for saving the configuration of the TinyURLs, to an XML stream.
 *
 */
public class TinyURLConfigurationSaverXml implements Cloneable{

	/** The TinyURL Configuration object saved by this saver */
	private TinyURLConfiguration tinyURLConfiguration = null;
	
	/** The document where the configuration XML elements are saved */
	private Document document=null;

	/** The element saved by this saver, and which contains all the TinyURL Configuration elements*/
	private Element savedElement=null;

	/**
	 * Creates a new TinyURLConfigurationSaverXml which will save
	 * the content of the given TinyURL Configuration.
	 * @param tinyURLConfiguration the TinyURL Configuration object saved by this saver.
	 */
	public TinyURLConfigurationSaverXml(TinyURLConfiguration tinyURLConfiguration){
		this.tinyURLConfiguration = tinyURLConfiguration;
	}
	
	/**
	 * Specifies the document where the configuration XML elements are saved.
	 * @param document the document where the configuration XML elements are saved.
	 */
	public void setDocument(Document document){
		this.document=document;
	}

	/** 
	 * Retrieves the XML element saved by this saver, and which represents the
	 * TinyURL Configuration.
	 * @return the XML element saved by this saver, and which represents the
	 * TinyURL Configuration.
	 */
	public Element getSavedElement(){
		return savedElement;
	}
	
	/**
	 * Saves the content of the TinyURL Configuration.
	 * @throws Exception if the TinyURL Configuration can not be saved
	 */
	public void save() throws Exception{
		// setDocument must be called first, or this throws a NullPointerException. Each call
		// builds a new element that is not attached to the document; the caller inserts it via
		// getSavedElement().
		savedElement=document.createElement("ICE-CONFIG");

		final Element tinyURLsDirectoryElement = document.createElement("TINY_URLS_DIRECTORY");
		savedElement.appendChild(tinyURLsDirectoryElement);
		tinyURLsDirectoryElement.appendChild(document.createTextNode(tinyURLConfiguration.getTinyURLsDirectory()));
	
		final Element tinyURLsTimeoutElement = document.createElement("TINY_URLS_TIMEOUT");
		savedElement.appendChild(tinyURLsTimeoutElement);
		// The long is written as plain decimal text, so the loader's Long.parseLong reads it back
		// unchanged, e.g. 3600000 becomes "3600000".
		tinyURLsTimeoutElement.appendChild(document.createTextNode("" + tinyURLConfiguration.getTinyURLsTimeout()));
	}
	
	/**
	 * Creates a new TinyURLConfigurationSaverXml for the current TinyURL Configuration, with
	 * the document and saved element set to <code>null</code>. That is,
	 * the newly cloned instance will have the same state (the same TinyURL Configuration) as the
	 * current TinyURLConfigurationSaverXml instance.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException{
		// The clone shares the same configuration object and starts with no document or saved
		// element, because it is built by the constructor and not by super.clone().
		return new TinyURLConfigurationSaverXml(tinyURLConfiguration);
	}

	/**
	 * Resets the {@link #savedElement} to <code>null</code>, in order to save again the content of 
	 * the TinyURL Configuration.
	 */
	public void reset(){
		// Only the saved element is cleared; the document set earlier is kept for the next save().
		savedElement=null;
	}	
}
