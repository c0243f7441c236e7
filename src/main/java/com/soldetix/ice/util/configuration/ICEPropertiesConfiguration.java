/*
 * Serves configuration values from a java.util.Properties table filled by a constructor or by
 * load, which can be called more than once and adds to or overwrites earlier keys. The raw getters
 * return the stored text or the default. The other getters pass that text through resolveVariables
 * with the properties set by setProperties; while none are set, only system properties are used
 * for ${...} variables. Attributes are flattened into keys of the form name.attrName, and
 * selectors are plain keys.
 */
package com.soldetix.ice.util.configuration;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** 
 * Configuration backed by a Java properties file; attributes are stored as "name.attrName" keys.
 */

public class ICEPropertiesConfiguration extends ICEConfiguration {
    private Properties properties = null;

    public ICEPropertiesConfiguration (){
        properties = new Properties();
        // The other constructors also leave iceProperties at its null field default, so
        // setProperties must be called before values can resolve against custom properties.
        iceProperties = null;
    }
    
    public ICEPropertiesConfiguration (InputStream is) throws IOException {
        properties = new Properties();
        properties.load(is);
    }
    
    public ICEPropertiesConfiguration (String filename) throws IOException, FileNotFoundException {
        properties = new Properties();
        BufferedInputStream bis = new BufferedInputStream (new FileInputStream(filename));
        properties.load(bis);
        bis.close();
    }
    
    public void load (InputStream is) throws IOException {
        properties.load(is);
    }
    
    public void load(String filename) throws IOException, FileNotFoundException {
        BufferedInputStream bis = new BufferedInputStream (new FileInputStream(filename));
        properties.load(bis);
        bis.close();
    }
    
    public String getValue(String name){
        String result = null;
        result = properties.getProperty(name);

        // A missing key gives null, which resolveVariables returns unchanged.
        return ICEConfiguration.resolveVariables(result, iceProperties);        
    }
    
    public String getValue(String name, String defaultValue){
        return ICEConfiguration.resolveVariables(getRawValue(name, defaultValue), iceProperties);
    }

	
    public String getRawValue(String name){
        return properties.getProperty(name);
    }
    
    public String getRawValue(String name, String defaultValue){
        String result = null;
		// The default applies only to an absent key; a key present with an empty value returns the
		// empty string.
		if ((result = properties.getProperty(name)) == null) {
			result = defaultValue;
		}

        return result;        
    }
    
    public String getAttributeValue(String name, String attrName){
        String result = null;
        // For example, name db and attrName host look up the key db.host.
        result = properties.getProperty(name + "." + attrName);
        
        return ICEConfiguration.resolveVariables(result, iceProperties);
    }
    
    public String getAttributeValue(String name, String attrName, String defaultValue){
        return ICEConfiguration.resolveVariables(getAttributeRawValue(name, attrName, defaultValue), iceProperties);
    }
    
    public String getAttributeRawValue(String name, String attrName){
        return properties.getProperty(name + "." + attrName);
    }

    public String getAttributeRawValue(String name, String attrName, String defaultValue){
        String result = null;
		if ((result = properties.getProperty(name + "." + attrName)) == null) {
			result = defaultValue;
		}

        return result;        
    }

    public String getRawValueBySelector(String selector, String defaultValue) {
        return getRawValue(selector, defaultValue);
    }
    
    public String getValueBySelector(String selector, String defaultValue) {
        return getValue(selector, defaultValue);
    }
    
}
