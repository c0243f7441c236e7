/*
 * Holds the settings of one web module's tiny URL service and writes them back to its XML
 * configuration file. The directory and timeout live in the global MuseProxy options under
 * WEB_TINY_URLS_DIRECTORY and WEB_TINY_URLS_TIMEOUT. The configuration path is kept here with its
 * variables and is resolved through the parent web context only when used. saveToDisk runs a clone
 * of the saver into a fresh document and copies each non-empty value into the matching element of
 * the existing file. It backs the file up to the temporary directory, rewrites the file, and
 * restores the backup if the write fails.
 */
package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class stores the configuration parameters for the 'TinyURLConfiguration' service provided by
 * a particular ProxyServerModule web module.
 *
 */
public class TinyURLConfiguration implements TinyURLConfigurationMbean  {

    /**
     * Its parent web context resolves and reverts the variables in every path this class handles.
     */
    private WebModule parentWebModule = null;

    /**
     * The un-resolved (using variables) configuration path for the 'TinyURLConfiguration' service
     * provided by this web module.
     */
    private String configurationPathUnresolved = null;

    /**
     * Both helpers receive this instance during field initialization, which runs before the
     * constructor body assigns parentWebModule.
     */
    private TinyURLConfigurationLoaderXml tinyURLConfigurationLoaderXml = new TinyURLConfigurationLoaderXml(this);
    private TinyURLConfigurationSaverXml  tinyURLConfigurationSaverXml = new TinyURLConfigurationSaverXml(this);

    public TinyURLConfiguration(WebModule parentWebModule) {
        this.parentWebModule   = parentWebModule;
    }

    /**
     * Stored as given, variables included; saveToDisk resolves it at save time.
     */
    public void setConfigurationPath(String configurationPath) {
        this.configurationPathUnresolved = configurationPath;
    }

    public String getConfigurationPath() {
        return this.configurationPathUnresolved;
    }

    /**
     * The option holds a resolved path, so it is turned back into variable form before being
     * returned.
     */
    public String getTinyURLsDirectory() {
        String tinyURLsDirectory = MuseProxy.getOptions().getString("WEB_TINY_URLS_DIRECTORY");
        return this.parentWebModule.getParentWebContext().revertVariables(tinyURLsDirectory);
    }

    /**
     * Changes the directory only when the resolved new name and the stored value differ after
     * backslashes become forward slashes, or when either is null. For example, a stored "a\b" and
     * a new "a/b" count as equal, so nothing is written.
     */
    protected void setTinyURLsDirectory(String tinyURLsDirectoryName) {

        String tinyURLsDirectoryNameResolved = this.parentWebModule.getParentWebContext().resolveVariables(tinyURLsDirectoryName);
        String tinyURLsOldDirectoryNameResolved = MuseProxy.getOptions().getString("WEB_TINY_URLS_DIRECTORY");

        if(tinyURLsDirectoryNameResolved == null || tinyURLsOldDirectoryNameResolved == null || !tinyURLsDirectoryNameResolved.replace('\\', '/').equals(tinyURLsOldDirectoryNameResolved.replace('\\', '/'))) {
            String oldUnresolvedValue = this.getTinyURLsDirectory();
            MuseProxy.getOptions().put("WEB_TINY_URLS_DIRECTORY", tinyURLsDirectoryNameResolved);
            // The change is logged only if there was a previous value to report.
            if (oldUnresolvedValue != null) {
              MuseProxy.log(ICELog.NOTICE, this, "The value for the Tiny URL Configuration TINY_URLS_DIRECTORY property was changed from \"" + oldUnresolvedValue + "\" to \"" + tinyURLsDirectoryName + "\".");
            }
        }
    }
    
    public long getTinyURLsTimeout() {
      return MuseProxy.getOptions().getLong("WEB_TINY_URLS_TIMEOUT");
    }
    
    /**
     * Equal values return early, so nothing is written or logged. A change is logged unless the
     * old value was -1.
     */
    public void setTinyURLsTimeout(long tinyURLsTimeout) {
      long oldValue = this.getTinyURLsTimeout();
      
      if(oldValue == tinyURLsTimeout) {
          return;
      }
      
      MuseProxy.getOptions().put("WEB_TINY_URLS_TIMEOUT", "" + tinyURLsTimeout);
      if(oldValue != -1) {
      	MuseProxy.log(ICELog.NOTICE, this, "The value for the Tiny URL Configuration TINY_URLS_TIMEOUT property was changed from \"" + oldValue + "\" to \"" + tinyURLsTimeout + "\".");
      }
    }


    public WebModule getParentWebModule() {
        return this.parentWebModule;
    }


    public TinyURLConfigurationLoaderXml getTinyURLConfigurationLoaderXml() {
        return this.tinyURLConfigurationLoaderXml;
    }

    public TinyURLConfigurationSaverXml getTinyURLConfigurationSaverXml() {
        return this.tinyURLConfigurationSaverXml;
    }


    /**
     * A null or empty path makes this a silent no-op, but a path whose file is missing throws.
     */
    public void saveToDisk() {
      String configurationFilePath = this.getConfigurationPath();
      if(configurationFilePath ==  null || configurationFilePath.length() == 0) return;
      
      configurationFilePath = this.parentWebModule.getParentWebContext().resolveVariables(configurationFilePath);
    
      File configurationFile = new File(configurationFilePath);
      if(!configurationFile.exists()) {
        throw new RuntimeException("Invalid TinyURLs Configuration File: '" + configurationFilePath + "'.");  
      }

      // Receives the saver's output so that the values can be looked up by tag name below.
      Document savedConfigurationDocument = ICEXmlUtil.createXmlDocument();
      
      TinyURLConfigurationSaverXml cloneOfTinyURLConfigurationSaverXml = null;
      try {
        // The clone, not the shared saver, is the one given the new document.
        cloneOfTinyURLConfigurationSaverXml = (TinyURLConfigurationSaverXml)this.tinyURLConfigurationSaverXml.clone();
      }
      catch(CloneNotSupportedException cnse) {
        throw new RuntimeException("Cannot save XML TinyURLs Configuration: " + " " + cnse.getMessage());
      }
      
      cloneOfTinyURLConfigurationSaverXml.setDocument(savedConfigurationDocument);
      try {
        cloneOfTinyURLConfigurationSaverXml.save();
      }
      catch(Exception e) {
        throw new RuntimeException("Cannot save XML TinyURLs Configuration: " + " " + e.getMessage());
      }
      
      // Becomes the root of the fresh document, so the tag-name lookups below search the saved
      // values.
      Element savedConfigurationRootElement = cloneOfTinyURLConfigurationSaverXml.getSavedElement();
      savedConfigurationDocument.appendChild(savedConfigurationRootElement);
  
      Document document = null;
      try {
      	document = ICEXmlUtil.createXmlDocument(configurationFile, false);
      }
      catch(Exception e) {
      	throw new RuntimeException("Invalid '" + configurationFilePath + "' XML TinyURLs Configuration File: " + e.getMessage());
      }
      
      // write all from savedConfigurationDocument into document
      Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
      // Walks only the direct children of the file's first ICE-CONFIG element.
      NodeList childs = iceConfig.getChildNodes();
      for(int i = 0; i < childs.getLength(); i++) {
        Node childNode = childs.item(i);
    
        // Text and comment nodes are skipped, so only element children take new values.
        if(childNode.getNodeType() == Node.ELEMENT_NODE) {
          String nodeName = childNode.getNodeName();
      	  
      	  // Takes the first saved element with the same tag name. A null or empty saved value
      	  // leaves the file's current content of that element unchanged.
      	  Element newValueElement = ICEXmlUtil.getElementByTagName(savedConfigurationDocument, nodeName, 0);
       	  String newValue = ICEXmlUtil.getNodeValue(newValueElement);
       	  
       	  if(newValue != null && newValue.length() != 0) {
          	  NodeList values = childNode.getChildNodes();
              // the list is live, so remove from the end to reach every child
              for(int j = values.getLength() - 1; j >= 0; j--) {
           	    childNode.removeChild(values.item(j));
              }
        	  //set the new value
          	  childNode.appendChild(document.createTextNode(newValue));
       	  }
       	}  
      }
      
      // do a backup of file
      File backupFile = new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY"), configurationFile.getName());
      // Copies the current file, under the same name, into the temporary directory. A failure here
      // is only logged, so the write below still proceeds without a backup.
      Reader reader = null;
      Writer writer = null;
      try {
        reader = new BufferedReader(new FileReader(configurationFilePath));
        writer = new BufferedWriter(new FileWriter(backupFile));
        // Copies in chunks of 8192 characters until read returns -1.
        char[] buff = new char[8192];
        int charsRead;
        while((charsRead = reader.read(buff)) != -1) {
          writer.write(buff, 0, charsRead);
        }
        writer.flush();
      }
      catch(Exception ex) {
        MuseProxy.log(ICELog.ERROR, this, "Cannot create the backup file " + backupFile.getName() + ": " + ex.getMessage());
      }
      finally {
        // A failure to close is logged at debug level and does not stop the save.
        try {
          if(reader != null) reader.close();
          if(writer != null) writer.close();
        }
        catch(IOException ioe) {
          MuseProxy.log(ICELog.DEBUG, this, MuseProxyServerUtils.getStackTrace(ioe));
        }
      }
    
      //set back to NULL
      writer = null;
      // saved is false only if writing throws; the file is then restored below and the error is
      // rethrown.
      boolean saved = false;
      // Keeps the write failure so that its message can be rethrown after the restore.
      Exception saveError = null;
      try {
      	// Replaces the whole file with the serialized merged document.
      	writer = new BufferedWriter(new FileWriter(configurationFile));
      	writer.write(ICEXmlUtil.documentToString(document, false));
    		writer.flush();
      	saved = true;
      }
      catch(Exception e) {
      	MuseProxy.log(ICELog.ERROR, this, "Could not save to configuration file " + configurationFile + ": " + e.getMessage());
      	saveError = e;
      }
      finally {
        try { if(writer != null) writer.close(); }
        catch(IOException ioe) {MuseProxy.log(ICELog.DEBUG, this, "Could not close " + configurationFile + ": " + ioe.getMessage());}
      }

      if(saved) {
      	// After a successful write the backup is no longer needed; a failed delete is only logged.
      	if(!backupFile.delete()) {
      		MuseProxy.log(ICELog.DEBUG, this, "Could not delete " + backupFile.getName() + ".");
      	}
      	MuseProxy.log(ICELog.NOTICE, this, "TinyURLConfiguration file \"" + configurationFile.getAbsolutePath() + "\" was successfully saved.");
      }
      else { //restore initial file
      	reader = null;
       	writer = null;
       	// Copies the backup back over the configuration file. A failure here is logged and the
       	// original write error is still thrown.
       	try {
       		reader = new BufferedReader(new FileReader(backupFile));        	
         	writer = new BufferedWriter(new FileWriter(configurationFile));
           	char[] buff = new char[8192];
           	int charsRead;
           	while((charsRead = reader.read(buff)) != -1) {
       		  writer.write(buff, 0, charsRead);
           	}
         	writer.flush();
       	}
       	catch(Exception ex) {
       		MuseProxy.log(ICELog.ERROR, this, "Cannot restore the configuration file " + configurationFile.getName() + ": " + ex.getMessage());
       	}
       	finally {
       		try {
         		if(reader != null) reader.close();
           		if(writer != null) writer.close();
       		}
       		catch(IOException ioe) {
       			MuseProxy.log(ICELog.DEBUG, this, MuseProxyServerUtils.getStackTrace(ioe));
       		}
        }
        // Only the message of the write error is kept; its type and stack trace are not.
        throw new RuntimeException(saveError.getMessage());
      }
    }


    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {

        // For example, a root name "x" gives the object name "x, type=TinyURLConfiguration".
        ProxyMBeanUtil.registerModelMBean(mbeanServer, TinyURLConfigurationMbean.mBeanInfo, this, rootObjectName + ", type=TinyURLConfiguration");

        MuseProxy.log(ICELog.NOTICE, this,  "Registered JMX monitoring for \"TinyURLConfiguration\" MBean.");
    }
}
