package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is a XML loader for the Navigation Session configuration.
 */

public class NavigationSessionConfigurationLoaderXml {

    /**
     * Contains the NavigationSessionConfiguration that maintain all Navigation Sessions parameters during the runtime.
     */
    private NavigationSessionConfiguration navigationSessionConfiguration = null;

    /**
     * The path of the loaded configuration file.
     */
    private String configurationFilePath = null;

    /**
     * The full path to the Navigation Sessions configuration file. 
     *
     * @param configurationFilePath the full path to the Navigation Sessions configuration file
     */
    public void setConfigurationFilePath(String configurationFilePath) {
        this.configurationFilePath = configurationFilePath;
    }

    /**
     * Constructor stores the configuration that the loaded values are set on.
     * @param navigationSessionConfiguration the Navigation Session configuration
     */
    public NavigationSessionConfigurationLoaderXml(NavigationSessionConfiguration navigationSessionConfiguration) {
        this.navigationSessionConfiguration = navigationSessionConfiguration;
    }

    /**
     * Load all values from the Configuration file
     * @throws Exception when configuration file is invalid - can't parse it or can't load any value from the elements
     */
    public void load() throws Exception {
        // The path must be set through setConfigurationFilePath before load is called.
        if (configurationFilePath == null) throw new IOException("Invalid Navigation Sessions configuration file name: 'null'.");

        File configurationFile = new File(configurationFilePath);
        // A missing file is an IOException, kept apart from parse errors below.
        if ( (configurationFile == null) || (!configurationFile.exists()) ) throw new IOException("Invalid Navigation Sessions configuration file: \"" + configurationFilePath+"\".");

        Document configurationDocument = null;
        try {
            configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
        } catch (Exception e) {
            // Parse errors are turned into IOException carrying the path and the parser message.
            throw new IOException("Invalid \"" + configurationFilePath + "\" XML Navigation Sessions configuration file: " + e.getMessage());
        }

        Element documentRootElement = configurationDocument.getDocumentElement();
        try {
            loadRootElement(documentRootElement);
        } catch(Exception e) {
            // Value errors get a common prefix, and loading stops at the first bad element.
            throw new Exception("Invalid Navigation Sessions configuration file: "+e.getMessage());
        }
    }

    /**
     * Parse the root element to look for the Navigation Session option elements
     * @param rootElement { <ICE-CONFIG> } root element from the configuration file
     * @throws Exception invalid values
     */
    private void loadRootElement(Element rootElement) throws Exception {
        // Elements are applied in document order, so a repeated element ends with its last value.
        for(Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if(currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                if("NAVIGATION_SESSION_TIMEOUT".equals(currentNodeName)) {
                    loadNavigationSessionTimeout((Element)currentNode);
                } else if("ON_EXPIRY".equals(currentNodeName)) {
                    loadOnExpiry((Element)currentNode);
                } else if("ON_MISSING_ID".equals(currentNodeName)) {
                    loadOnMissingID((Element)currentNode);
                } else if("ON_URL_MATCH_FAIL".equals((currentNodeName))) {
                    loadOnUrlMatchFail((Element)currentNode);
                } else if("USE_CONTENT_ENCODING".equals((currentNodeName))) {
                    loadUseContentEncoding((Element)currentNode);
                } else if("USE_TMP_FILE_STREAM_AFTER".equals((currentNodeName))) {
                    loadUseTmpFileStreamAfter((Element)currentNode);
                }
            }
        }
    }

    /**
     * Sets the  timeout value for Navigation Sessions, if it is a correct value
     * @param navigationSessionTimeoutElement xml representation of the Navigation Session timeout
     * @throws Exception invalid value exception
     */
    private void loadNavigationSessionTimeout(Element navigationSessionTimeoutElement) throws Exception {
        String navigationSessionTimeoutString = ICEXmlUtil.getNodeValue(navigationSessionTimeoutElement);
        // Only a missing value is checked here; text that is not a number fails in parseLong
        // below.
        if(navigationSessionTimeoutString == null) {
            throw new Exception("'/ICE-CONFIG/NAVIGATION_SESSION_TIMEOUT' contains an invalid long value: '"+navigationSessionTimeoutString+"'.");
        } try {
            // For example "1800" sets 1800; "30m" or surrounding spaces throw
            // NumberFormatException.
            navigationSessionConfiguration.setNavigationSessionTimeout(Long.parseLong(navigationSessionTimeoutString));
        } catch(NumberFormatException e) { throw new Exception("'/ICE-CONFIG/NAVIGATION_SESSION_TIMEOUT' contains an invalid long value: '"+navigationSessionTimeoutString+"'.");
        }
    }

    /**
     * Sets the <code>OnExpiry</code> enumeration value to navigation session, if it is a correct value
     * @param onExpiryElement xml representation of the OnExpiry enumeration value
     * @throws Exception invalid value exception
     */
    private void loadOnExpiry(Element onExpiryElement) throws Exception {
        String onExpiryString = ICEXmlUtil.getNodeValue(onExpiryElement);
        if(onExpiryString == null) { throw new Exception("'/ICE-CONFIG/ON_EXPIRY' contains an invalid value: '"+onExpiryString+"'. One of the following values were expected: "+NavigationSessionProcessor.OnExpiry.valuesToString()+".");
        } try {
            // An empty string is accepted here but ignored by the setter, which keeps the old
            // value.
            navigationSessionConfiguration.setOnExpiry(onExpiryString);
        } catch(Exception e) { throw new Exception("'/ICE-CONFIG/ON_EXPIRY' contains an invalid value: '"+onExpiryString+"'. One of the following values were expected: "+NavigationSessionProcessor.OnExpiry.valuesToString()+".");
        }
    }

    /**
     * Sets the <code>OnMissingID</code> enumeration value to navigation session, if it is a correct value
     * @param onMissingIDElement xml representation of the OnMissingID enumeration value
     * @throws Exception invalid value exception
     */
    private void loadOnMissingID(Element onMissingIDElement) throws Exception {
        String onMissingIDString = ICEXmlUtil.getNodeValue(onMissingIDElement);
        if(onMissingIDString == null) {
            throw new Exception("'/ICE-CONFIG/ON_MISSING_ID' contains an invalid value: '"+onMissingIDString+"'. One of the following values were expected: "+NavigationSessionProcessor.OnMissingID.valuesToString()+".");
        } try {
            // Any error from the setter is replaced with a message naming this element.
            navigationSessionConfiguration.setOnMissingID(onMissingIDString);
        } catch(Exception e) {
            throw new Exception("'/ICE-CONFIG/ON_MISSING_ID' contains an invalid value: '"+onMissingIDString+"'. One of the following values were expected: "+NavigationSessionProcessor.OnMissingID.valuesToString()+".");
        }
    }

    /**
     * Sets the <code>OnUrlMatchFail</code> enumeration value to navigation session, if it is a correct value
     * @param onUrlMatchFailElement xml representation of the OnUrlMatchFail enumeration value
     * @throws Exception invalid value exception
     */
    private void loadOnUrlMatchFail(Element onUrlMatchFailElement) throws Exception {
        String onUrlMatchFailString = ICEXmlUtil.getNodeValue(onUrlMatchFailElement);
        if(onUrlMatchFailString == null) {
            throw new Exception("'/ICE-CONFIG/ON_URL_MATCH_FAIL' contains an invalid value: '"+onUrlMatchFailString+"'. One of the following values were expected: "+NavigationSessionProcessor.OnUrlMatchFail.valuesToString()+".");
        } try {
            // As for ON_MISSING_ID: an empty value keeps the current action.
            navigationSessionConfiguration.setOnUrlMatchFail(onUrlMatchFailString);
        } catch(Exception e) {
            throw new Exception("'/ICE-CONFIG/ON_URL_MATCH_FAIL' contains an invalid value: '"+onUrlMatchFailString+"'. One of the following values were expected: "+NavigationSessionProcessor.OnUrlMatchFail.valuesToString()+".");
        }
    }

    /**
     * Sets the <code>useContentEncoding</code> property for Navigation Session, if it is a correct value
     * @param useContentEncoding xml representation of the useContentEncoding property
     * @throws Exception invalid value exception
     */
    private void loadUseContentEncoding(Element useContentEncoding) throws Exception {
        String useContentEncodingString = ICEXmlUtil.getNodeValue(useContentEncoding);
        if(useContentEncodingString == null)
            throw new Exception("'/ICE-CONFIG/USE_CONTENT_ENCODING' contains an invalid boolean value: '"+useContentEncoding+"'.");
        // Boolean.valueOf gives true only for "true" in any case; any other text, such as "yes",
        // sets false and never fails.
        navigationSessionConfiguration.setUseContentEncoding(Boolean.valueOf(useContentEncodingString).booleanValue());
    }

    /**
     * Sets the <code>useTmpFileStreamAfter</code> property for Navigation Session, if it is a correct value
     * @param useTmpFileStreamAfter xml representation
     * @throws Exception invalid value exception
     */
    private void loadUseTmpFileStreamAfter(Element useTmpFileStreamAfter) throws Exception {
        String useTmpFileStreamAfterString = ICEXmlUtil.getNodeValue(useTmpFileStreamAfter);
        if(useTmpFileStreamAfterString == null) {
            throw new Exception("'/ICE-CONFIG/USE_TMP_FILE_STREAM_AFTER' contains an invalid long value: '"+useTmpFileStreamAfterString+"'.");
        } try {
            // Long.valueOf throws NumberFormatException for non-numeric text, for example "10k";
            // the result is unboxed to long.
            navigationSessionConfiguration.setUseTmpFileStreamAfter(Long.valueOf(useTmpFileStreamAfterString));
        } catch(NumberFormatException ex) {
            throw new Exception("'/ICE-CONFIG/USE_TMP_FILE_STREAM_AFTER' contains an invalid long value: '"+useTmpFileStreamAfterString+"'.");
        }
    }
}
