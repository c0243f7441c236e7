package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class will maintain Navigation Session parameters that can be
 * configured through the NavigationSessionConfiguration MBean.
 */
public class NavigationSessionConfiguration implements NavigationSessionConfigurationMBean {

    /**
     * The web module owning this configuration; used to resolve variables in the configuration file path.
     */
    private WebModuleRewrittenRequestType2 webModuleRewrittenRequestType2 = null;

    /**
     * Contains the path of the Navigation Session configuration file.
     */
    private String configurationFilePath = null;

    /**
     * Contains Navigation Session options.
     */
    private NavigationSessionOptions navigationSessionOptions = null;

    /**
     * This is XML loader for the Navigation Session configuration.
     */
    private NavigationSessionConfigurationLoaderXml navigationSessionConfigurationLoaderXml = new NavigationSessionConfigurationLoaderXml(this);

    /**
     * This is XML saver for the Navigation Session configuration.
     */
    private NavigationSessionConfigurationSaverXml navigationSessionConfigurationSaverXml = new NavigationSessionConfigurationSaverXml(this);

    /**
     * Constructor will create the Navigation Session options and register them in MuseProxy options.
     */
    public NavigationSessionConfiguration(WebModuleRewrittenRequestType2 webModuleRewrittenRequestType2) {
        // The owner is needed later to resolve variables in the configuration file path.
        this.webModuleRewrittenRequestType2 = webModuleRewrittenRequestType2;
        // The options object is created once and shared through MuseProxy options, so later
        // setters are seen by its users.
        navigationSessionOptions = new NavigationSessionOptions();
        // add the options in MuseProxy
        MuseProxy.getOptions().put("NAVIGATION_MANAGER_NAVIGATION_SESSION_OPTIONS", navigationSessionOptions);
    }

    /**
     * Get the path of the Navigation Session configuration file.
     *
     * @return the path of the Navigation Session configuration file 
     */
    public String getConfigurationFilePath() {
        return this.configurationFilePath;
    }

    /**
     * Set the path to the Navigation Session configuration file. Variables in the path
     * will be resolved in "saveToDisk()" method.
     *
     * @param configurationFilePath path to the Navigation Session configuration file 
     */
    public void setConfigurationFilePath(String configurationFilePath) {
        this.configurationFilePath = configurationFilePath;
    }

    /**
     * Get the XML loader for the Navigation Session
     *
     * @return the XML loader for the Navigation Session
     */
    public NavigationSessionConfigurationLoaderXml getNavigationSessionConfigurationLoaderXml() {
        return navigationSessionConfigurationLoaderXml;
    }

    /**
     * Get the XML saver for the Navigation Session
     *
     * @return the XML saver for the Navigation Session
     */
    public NavigationSessionConfigurationSaverXml getNavigationSessionConfigurationSaverXml() {
        return navigationSessionConfigurationSaverXml;
    }

    /**
     * Saves all Navigation Session parameters into the configuration file. 
     * Only the values of nodes already present under "ICE-CONFIG" ("NAVIGATION_SESSION_TIMEOUT", "ON_EXPIRY", etc.)
     * are replaced.
     */
    @Override
    public void saveToDisk() {

        // A null or empty path means there is no file to write, so the call does nothing.
        if ((configurationFilePath == null) || (configurationFilePath.length() == 0)) return; // nothing to save

        // resolve all variables in the file path
        String configurationFilePath = webModuleRewrittenRequestType2.getParentWebContext().resolveVariables(this.configurationFilePath);

        // The resolved path is used from here on, while the field keeps the unresolved form for
        // later calls.
        File configurationFile = new File (configurationFilePath);
        // The file must already exist, because only values of nodes already in it are replaced; no
        // new file is created.
        if (!configurationFile.exists()) {
          throw new RuntimeException ("Invalid Navigation Session configuration file: \"" + configurationFilePath + "\".");
        }

        // create a local XML document
        Document savedConfigurationDocument = ICEXmlUtil.createXmlDocument();

        // prepare and save Navigation Session's parameters in this new document
        NavigationSessionConfigurationSaverXml cloneOfNavigationSessionConfigurationSaverXml = null;
        try {
          // A clone is used so the shared saver keeps its own document and a save cannot change
          // it.
          cloneOfNavigationSessionConfigurationSaverXml = (NavigationSessionConfigurationSaverXml)navigationSessionConfigurationSaverXml.clone();
        } catch (CloneNotSupportedException cnse) {
          throw new RuntimeException ("Cannot save Navigation Session configuration:  \"" + cnse.getMessage() + "\".");
        }
        // The clone writes into a fresh document, so the file's own document is not touched yet.
        cloneOfNavigationSessionConfigurationSaverXml.setDocument(savedConfigurationDocument);
        try {
          cloneOfNavigationSessionConfigurationSaverXml.save();
        } catch (Exception e) {
          throw new RuntimeException ("Cannot save Navigation Session configuration:  \"" + e.getMessage() + "\".");
        }

        Element filtersConfigurationElement = cloneOfNavigationSessionConfigurationSaverXml.getSavedElement();
        // The saved element becomes the root of the new document, so tag lookups below search only
        // the fresh values.
        savedConfigurationDocument.appendChild(filtersConfigurationElement);

        Document document = null;
        try {
            document = ICEXmlUtil.createXmlDocument(configurationFile, false);
        } catch (Exception e) {
            throw new RuntimeException ("Invalid \"" + configurationFilePath + "\" Navigation Session configuration file: \"" + e.getMessage() + "\".");
        }

        // replace node values from document with the values from the new document
        Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
        // Assumes the file has an ICE-CONFIG element; without one, iceConfig is null and this
        // throws.
        NodeList childs = iceConfig.getChildNodes();
        for (int i=0; i<childs.getLength(); ++i) {
            Node node1 = childs.item(i);
            if (node1.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node1.getNodeName();
                // Only the first element with the same name in the fresh document is used as the
                // new value.
                Element newValueElement = ICEXmlUtil.getElementByTagName(savedConfigurationDocument, nodeName, 0);
                String newValue = ICEXmlUtil.getNodeValue(newValueElement);
                // An empty or missing new value leaves the node in the file as it is.
                if ((newValue != null) && (newValue.length() != 0)) {
                    NodeList values = node1.getChildNodes();
                    // remove node's value (backwards, since the list shrinks on each removal)
                    for (int j=values.getLength()-1; j>=0; --j) node1.removeChild(values.item(j));
                    // append new value to the node
                    node1.appendChild(document.createTextNode(newValue));
                }
            }
        }

        // A failed write is reported as a RuntimeException, and only a successful one is logged.
        try {
            MuseProxyServerUtils.saveFileToDisk(configurationFile, document);
        } catch (Exception e) {
            throw new RuntimeException ("Cannot save Navigation Session configuration file \"" + configurationFilePath + "\": \"" + e.getMessage() + "\".", e);
        }
        MuseProxy.log(ICELog.NOTICE, this, "Navigation Session configuration file \"" + configurationFile.getAbsolutePath() + "\" was successfully saved.");

    }

    /**
     * Return the value of NAVIGATION_SESSION_TIMEOUT option : the timeout of Navigation Sessions
     *
     * @return the navigation session timeout
     */
    @Override
    public long getNavigationSessionTimeout() {
        return navigationSessionOptions.getNavigationSessionTimeout();
    }

    /**
     * Set the value of the NAVIGATION_SESSION_TIMEOUT option.
     *
     * @param navigationSessionTimeout the value of NAVIGATION_SESSION_TIMEOUT option
     */
    @Override
    public void setNavigationSessionTimeout(long navigationSessionTimeout) {
        navigationSessionOptions.setNavigationSessionTimeout(navigationSessionTimeout);
    }

    /**
     * Get the OnExpiry action for navigation session: the action to take if request's Navigation Session is expired.
     *
     * @return the current configured action to take if request's Navigation Session is expired
     */
    public NavigationSessionProcessor.OnExpiry getOnExpiryEnum() {
        return this.navigationSessionOptions.getOnExpiry();
    }

    /**
     * Set the OnExpiry action; a change of an already set value is logged.
     *
     * @param onExpiry the OnExpiry action when request's Navigation Session is expired 
     */
    public void setOnExpiryEnum(NavigationSessionProcessor.OnExpiry onExpiry) {
        NavigationSessionProcessor.OnExpiry oldValue = this.navigationSessionOptions.getOnExpiry();
        // Setting the same value again does nothing and logs nothing.
        if ((oldValue != null) && (oldValue.equals(onExpiry))) return;
        this.navigationSessionOptions.setOnExpiry(onExpiry);
        // Only a change from an earlier value is logged; the first set is silent.
        if (oldValue != null) MuseProxy.log(ICELog.NOTICE, this,
          "The value for the Navigation Session ON_EXPIRY property was changed from \""+oldValue+"\" to \""+onExpiry+"\".");
    }

    /**
     * Get the configured action to take if request's Navigation Session is expired.
     *
     * @return the name of the OnExpiry action
     */
    @Override
    public String getOnExpiry() {
        NavigationSessionProcessor.OnExpiry onExpiry = getOnExpiryEnum();
        // Throws a NullPointerException if no OnExpiry value has been set yet.
        return onExpiry.toString();
    }

    /**
     * Set the action to take if request's Navigation Session is expired.
     *
     * @param onExpiry the name of an OnExpiry action
     */
    @Override
    public void setOnExpiry(String onExpiry) {
        // Null or empty input is ignored and keeps the current value.
        if ((onExpiry == null) || (onExpiry.length() == 0)) return;
        try {
            // valueOf needs the exact constant name; any other text becomes a RuntimeException
            // listing the allowed values.
            setOnExpiryEnum(NavigationSessionProcessor.OnExpiry.valueOf(onExpiry));
        } catch (Exception e) {
            throw new RuntimeException("Invalid value for the Navigation Session ON_EXPIRY property: '"+onExpiry+
              "'. One of the following values were expected: "+NavigationSessionProcessor.OnExpiry.valuesToString()+".");
        }
    }

    /**
     * Get the OnMissingID action for navigation session: the action to take if request is missing
     * the Navigation Session ID.
     *
     * @return the OnMissingID action enum
     */
    public NavigationSessionProcessor.OnMissingID getOnMissingIDEnum() {
        return this.navigationSessionOptions.getOnMissingID();
    }

    /**
     * Set the OnMissingID action enum; a change of an already set value is logged.
     *
     * @param onMissingID the OnMissingID action 
     */
    public void setOnMissingIDEnum(NavigationSessionProcessor.OnMissingID onMissingID){
        NavigationSessionProcessor.OnMissingID oldValue = this.navigationSessionOptions.getOnMissingID();
        if ((oldValue != null) && (oldValue.equals(onMissingID))) return;
        this.navigationSessionOptions.setOnMissingID(onMissingID);
        if (oldValue != null) MuseProxy.log(ICELog.NOTICE, this,
          "The value for the Navigation Session ON_MISSING_ID property was changed from \""+oldValue+"\" to \""+onMissingID+"\".");
    }

    /**
     * Get the action to take if request is missing Navigation Session ID.
     *
     * @return the name of the current OnMissingID action
     */
    @Override
    public String getOnMissingID() {
        NavigationSessionProcessor.OnMissingID onMissingID = getOnMissingIDEnum();
        // Throws a NullPointerException if no OnMissingID value has been set yet.
        return onMissingID.toString();
    }

    /**
     * Set the action to take if request is missing Navigation Session ID.
     *
     * @param onMissingID the name of an OnMissingID action
     */
    @Override
    public void setOnMissingID(String onMissingID) {
        if ((onMissingID == null) || (onMissingID.length() == 0)) return;
        try {
            // Like setOnExpiry: exact constant names only, empty input ignored.
            setOnMissingIDEnum(NavigationSessionProcessor.OnMissingID.valueOf(onMissingID));
        } catch (Exception e) {
            throw new RuntimeException("Invalid value for the Navigation Session ON_MISSING_ID property '"+onMissingID+
              "'. One of the following values were expected: "+NavigationSessionProcessor.OnMissingID.valuesToString()+".");
        }
    }

    /**
     * Get the OnUrlMatchFail action for navigation session: the action to take if the URL does not match
     * the rewritten URL from Navigation Session.
     *
     * @return the OnUrlMatchFail action enum
     */
    public NavigationSessionProcessor.OnUrlMatchFail getOnUrlMatchFailEnum() {
        return this.navigationSessionOptions.getOnUrlMatchFail();
    }

    /**
     * Set the OnUrlMatchFail action enum; a change of an already set value is logged.
     *
     * @param onUrlMatchFail the OnUrlMatchFail action enum 
     */
    public void setOnUrlMatchFailEnum(NavigationSessionProcessor.OnUrlMatchFail onUrlMatchFail){
        NavigationSessionProcessor.OnUrlMatchFail oldValue = this.navigationSessionOptions.getOnUrlMatchFail();
        if ((oldValue != null) && (oldValue.equals(onUrlMatchFail))) return;
        this.navigationSessionOptions.setOnUrlMatchFail(onUrlMatchFail);
        if (oldValue != null) MuseProxy.log(ICELog.NOTICE, this,
          "The value for the Navigation Session ON_URL_MATCH_FAIL property was changed from \""+oldValue+"\" to \""+onUrlMatchFail+"\".");
    }

    /**
     * Get the action to take if the URLs do not match.
     *
     * @return the name of the current OnUrlMatchFail action
     */
    @Override
    public String getOnUrlMatchFail() {
        NavigationSessionProcessor.OnUrlMatchFail onUrlMatchFail = navigationSessionOptions.getOnUrlMatchFail();
        // Reads the options directly; it throws if no value has been set yet.
        return onUrlMatchFail.toString();
    }

    /**
     * Set the configured action to take if the URLs do not match.
     *
     * @param onUrlMatchFail the name of an OnUrlMatchFail action
     */
    @Override
    public void setOnUrlMatchFail(String onUrlMatchFail) {
        if ((onUrlMatchFail == null) || (onUrlMatchFail.length() == 0)) return;
        try {
            // An unknown name is rethrown with the list of allowed names.
            setOnUrlMatchFailEnum(NavigationSessionProcessor.OnUrlMatchFail.valueOf(onUrlMatchFail));
        } catch (Exception e) {
            throw new RuntimeException("Invalid value for the Navigation Session ON_URL_MATCH_FAIL property '"+onUrlMatchFail+
              "'. One of the following values were expected: "+NavigationSessionProcessor.OnUrlMatchFail.valuesToString()+".");
        }
    }

    /**
     * Get the value of useContentEncoding property.
     * 
     * @return the value of useContentEncoding property
     */
    @Override
    public boolean isUseContentEncoding() {
        return this.navigationSessionOptions.isUseContentEncoding();
    }

    /**
     * Set the value of useContentEncoding property. 
     *
     * @param useContentEncoding the value of useContentEncoding property
     */
    @Override
    public void setUseContentEncoding(boolean useContentEncoding) {
        navigationSessionOptions.setUseContentEncoding(useContentEncoding);
    }

    public void setUseTmpFileStreamAfter(long value) {
        navigationSessionOptions.setUseTmpFileStreamAfter(value);
    }

    public long getUseTmpFileStreamAfter() {
        return navigationSessionOptions.getUseTmpFileStreamAfter();
    }

    /**
     * Register the JMX Monitoring Interface of this MBean.
     * @param mbeanServer the MBeanServer that is used in the muse server
     * @param rootObjectName base name of the mbean
     */
    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
        // The object name is the root name followed by ", type=NavigationSessionConfiguration".
        ProxyMBeanUtil.registerModelMBean(mbeanServer, mBeanInfo, this, rootObjectName + ", type=NavigationSessionConfiguration");
        MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the \"NavigationSessionConfiguration\" MBean.");
    }

}
