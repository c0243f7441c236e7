/*
 * Serves configuration values from a DOM document parsed by ICEXmlUtil, either in a constructor or
 * by load, and each load replaces the earlier document. Tag and attribute lookups go through
 * ICEXmlUtil by name, and selector lookups evaluate an XPath from the root element. The non-raw
 * getters pass the raw text or default through resolveVariables with the properties set by
 * setProperties. An attribute found with an empty value counts as missing, while an empty tag
 * value found by name is returned as is.
 */
package com.soldetix.ice.util.configuration;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** 
 * Generic configuration file class.
 */
public class ICEXmlConfiguration extends ICEConfiguration {

	/**
	 * Stays null until a constructor or load parses a stream; getRawValueBySelector dereferences
	 * it, so it needs a loaded document.
	 */
	private Document document = null;

    public ICEXmlConfiguration(){
		document = null;
		iceProperties = null;
    }
    
    public ICEXmlConfiguration(InputStream is) throws IOException{
		try {
			document = ICEXmlUtil.createXmlDocument(is, false);
		} catch (SAXException e) {
			// Parse errors are rethrown as IOException carrying only the SAX message, so callers
			// catch one exception type.
			throw new IOException(e.getMessage());
		}
    }
    
    public ICEXmlConfiguration(String name) throws IOException, FileNotFoundException {
		try {
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(name));
			document = ICEXmlUtil.createXmlDocument(bis, false);
			bis.close();
		} catch (SAXException e) {
			throw new IOException(e.getMessage());
		}
    }                                                            
    
    public void load(InputStream is) throws IOException{
		try {
			document = ICEXmlUtil.createXmlDocument(is, false);
		} catch (SAXException e) {
			throw new IOException(e.getMessage());
		}
    }

    public void load(String name) throws IOException, FileNotFoundException {
		try {
			BufferedInputStream bis = new BufferedInputStream(new BufferedInputStream(new FileInputStream(name)));
			document = ICEXmlUtil.createXmlDocument(bis, false);
			bis.close();
		} catch (SAXException e) {
			throw new IOException(e.getMessage());
		}

    }
    
    public String getValue(String name){
        String result = null;
        result = ICEXmlUtil.getSpecificTagValue(document, name);
        
        return ICEConfiguration.resolveVariables(result, iceProperties);
    }
    
    public String getValue(String name, String defaultValue){
        return ICEConfiguration.resolveVariables(getRawValue(name, defaultValue), iceProperties);
    }

    public String getRawValue(String name){
        return ICEXmlUtil.getSpecificTagValue(document, name);
    }
    
    /**
     * The default replaces only a null result; an empty tag value is kept.
     */
    public String getRawValue(String name, String defaultValue){
        String result = null;
		if ((result = ICEXmlUtil.getSpecificTagValue(document, name)) == null) {
			result = defaultValue;
		}

        return result;        
    }
    
    public String getAttributeValue(String name, String attrName){
        String result = null;
        result = ICEXmlUtil.getAttributeValue(document, name, attrName);
		// Returns null before resolving, so an empty attribute reads the same as an absent one.
		if ("".equals(result))
			return null;
        
        return ICEConfiguration.resolveVariables(result, iceProperties);
    }

    public String getAttributeValue(String name, String attrName, String defaultValue){
        return ICEConfiguration.resolveVariables(getAttributeRawValue(name, attrName, defaultValue), iceProperties);
    }

    public String getAttributeRawValue(String name, String attrName){
        String result = ICEXmlUtil.getAttributeValue(document, name, attrName);
		if ("".equals(result))
			result = null;

		return result;
    }

    public String getAttributeRawValue(String name, String attrName, String defaultValue){
        String result = null;
		// Here both null and an empty string fall back to defaultValue.
		if (((result = ICEXmlUtil.getAttributeValue(document, name, attrName)) == null) || "".equals(result)) {
			result = defaultValue;
		}

        return result;        
    }

    public String getRawValueBySelector(String xpath, String defaultValue) {
        // The XPath is evaluated against the root element, and a null or empty result takes the
        // default.
        String result = ICEXmlUtil.getValueByXPath(document.getDocumentElement(), xpath);
        if (result == null || "".equals(result)) {
            result = defaultValue;
        }
        
        return result;            
    }
    
    public String getValueBySelector(String xpath, String defaultValue) {
        // The default is resolved too, so it may itself hold variables.
        return ICEConfiguration.resolveVariables(getRawValueBySelector(xpath, defaultValue), iceProperties);
    }

    
}
