/*
 * Reads and edits the Tomcat server.xml under muse_home. initialize parses it once with XPath and
 * caches several values: the plain HTTP connector port, the keystore-backed HTTPS connector port,
 * the webapps host name, and the keystore path and password. It also opens a KeyStoreWraper on
 * that keystore. Each setter re-parses the file, changes one attribute chosen by an XPath built on
 * the same connector predicates, and writes the file back. Port changes are then announced through
 * ConfigurationManager, and disableHTTPS resolves other products' change objections before
 * commenting out the HTTPS connector, while setHTTPSState uncomments it and reruns initialize to
 * refresh the cache.
 */
package com.soldetix.muse.install.configurations;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.soldetix.muse.install.utils.XMLUtils;

import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

public class TomcatConfigurator extends ProductConfigurator {
    /**
     * Product id sent to ConfigurationManager as the generator of Tomcat change events and used
     * when asking for objections to them.
     */
    public static final int MUSE_PRODUCT_TO_CONFIGURE = 44;
    public static final String MUSE_PRODUCT_INSTALL_DIR = "/tomcat";
    /**
     * Relative to muse_home; the setters build the same "/tomcat/conf/server.xml" path from a
     * literal rather than from this constant.
     */
    public static final String MUSE_TOMCAT_SERVER_PATH = MUSE_PRODUCT_INSTALL_DIR + "/conf/server.xml";
    
    /**
     * These strings are passed as propertyName to configurationChanged and getChangeObjections, so
     * listeners must compare against these exact texts.
     */
    public static final String TOMCAT_PORT_CHANGE = "Tomcat Port change";
    public static final String TOMCAT_HTTPS_PORT_CHANGE = "Tomcat HTTPS Port change";
    public static final String TOMCAT_HTTPS_DISABLE = "Tomcat HTTPS Disable";
    
    private String serverName = "";
    /**
     * Stays -1 when no matching HTTP connector is found or its port attribute is not a number.
     */
    private int tomcatPort = -1;
    protected KeyStoreWraper keystore = null;
    private String keystorePath = null;
    private String keystorePass = null;
    /**
     * A value of -1 doubles as "HTTPS off": getHTTPSState tests for a positive port and
     * disableHTTPS resets it to -1.
     */
    private int httpsPort = -1;
    
    /**
     * Does nothing, so changes announced by other products never alter Tomcat's configuration.
     */
    public void configurationChanged(int generator, String propertyName) throws ConfigurationException {
    }
    
    /**
     * initialize runs at once, so construction fails with a ConfigurationException if server.xml
     * is missing or cannot be parsed.
     */
    public TomcatConfigurator(String muse_home) throws ConfigurationException {
        super(muse_home);
        initialize();
    }
    
    /**
     * Returns null, so this configurator raises no objection to any change.
     */
    public ChangeObjection[] getChangeObjections(int generator, String propertyName) throws ConfigurationException {
        return null;
    }
    
    
    public boolean resolveChangeObjection(ChangeObjection co) throws ConfigurationException {
        return false;
    }
    
    /**
     * Runs from the constructor and again from setHTTPSState; fields are only overwritten when
     * their node is found, so values from an earlier run survive a failed lookup.
     */
    protected void initialize() throws ConfigurationException {
        try {
            Node n = null;
            Document serverDoc = XMLUtils.parseXML(muse_home + MUSE_TOMCAT_SERVER_PATH);
            try {
                // The HTTP connector is the HTTP/1.1 one carrying socketBuffer, tcpNoDelay and
                // useBodyEncodingForURI and no path attribute; setTomcatPort uses the same
                // expression so both touch one element, and count(@path)=0 excludes the bridge
                // connectors that setBridgePort selects by path.
                NodeIterator nl = XPathAPI.selectNodeIterator(serverDoc, "/Server/Service/Connector[@protocol='HTTP/1.1' and count(@socketBuffer)>0 and count(@tcpNoDelay)>0 and count(@useBodyEncodingForURI)>0 and count(@path)=0]/@port"); //get current tomcat port
                // Only the first matching node is read; any further matches are ignored.
                if ((n = nl.nextNode()) != null) {
                    try {
                        tomcatPort = Integer.parseInt(n.getNodeValue());
                    } catch (NumberFormatException e) {
                    }
                }
                
                // The HTTPS connector is recognised by the literal, unexpanded ${MUSE_HOME}
                // keystore path; while the connector is commented out nothing matches and
                // httpsPort keeps -1.
                nl = XPathAPI.selectNodeIterator(serverDoc, "/Server/Service/Connector[@keystoreFile='${MUSE_HOME}/tomcat/conf/keystore' and count(@path)=0]/@port"); //get current tomcat HTTPS port
                if ((n = nl.nextNode()) != null) {
                    try {
                        httpsPort = Integer.parseInt(n.getNodeValue());
                    } catch (NumberFormatException e) {
                    }
                }
                
                nl = XPathAPI.selectNodeIterator(serverDoc, "/Server/Service/Engine/Host[@appBase='webapps']/@name"); //get tomcat servername
                if ((n = nl.nextNode()) != null) {
                    try {
                        serverName = n.getNodeValue();
                    } catch (NumberFormatException e) {
                    }
                }
                
                
                
                keystorePath = XMLUtils.getXMLXPathElementValue(serverDoc, "/Server/Service/Connector[@keystoreFile='${MUSE_HOME}/tomcat/conf/keystore']/@keystoreFile");
                
                if (keystorePath != null) {
                    // substitute the ${MUSE_HOME} placeholder, escaping backslashes for the regex replacement
                    keystorePath = keystorePath.replaceAll("\\$\\{MUSE_HOME\\}", muse_home.replaceAll("\\\\", "\\\\\\\\"));
                    
                    keystorePass = XMLUtils.getXMLXPathElementValue(serverDoc, "/Server/Service/Connector[@keystoreFile='${MUSE_HOME}/tomcat/conf/keystore']/@keystorePass");
                    // The wrapper is built only once, so a later rerun of initialize keeps the
                    // existing KeyStoreWraper even if the path read differs.
                    if (keystore == null)
                        keystore = new KeyStoreWraper(keystorePath);
                }
                
            } catch (Exception e) {
                // Non-configuration errors become "Cannot initialize."; the outer catch then wraps
                // whatever arrives once more with the product's feature name.
                if (e instanceof ConfigurationException)
                    throw (ConfigurationException)e;
                else
                    throw new ConfigurationException("Cannot initialize.", e);
            }
            
        } catch (Exception e) {
            throw new ConfigurationException("Cannot initialize " + ICESerialNumber.getFeature(getMuseProductToConfigure()).getName() + " main configuration item values", e);
        }
    }
    
    public int getTomcatPort() {
        return tomcatPort;
    }
    
    public static String getProtocolName(boolean ssl) {
        if (ssl)
            return "https";
        else
            return "http";
    }
    
    /**
     * Re-parses server.xml, sets the HTTP connector port, writes the file, and only then updates
     * tomcatPort and notifies listeners with TOMCAT_PORT_CHANGE; any failure throws before the
     * cache or listeners change, and a normal return is always true.
     */
    public boolean setTomcatPort(int newPort) throws ConfigurationException {
        try {
            
            DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
            InputSource inputSrc = new InputSource(new FileInputStream(new java.io.File(muse_home + "/tomcat/conf/server.xml")));
            Document contexts = builder.parse(inputSrc);
            XMLUtils.changeXMLElemValue(contexts, ""+newPort, "/Server/Service/Connector[@protocol='HTTP/1.1' and count(@socketBuffer)>0 and count(@tcpNoDelay)>0 and count(@useBodyEncodingForURI)>0 and count(@path)=0]/@port");
            
            XMLUtils.writeXML(contexts, muse_home + "/tomcat/conf/server.xml");
            
        } catch (Exception e) {
            if (e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change Tomcat Port", e);
        }
        tomcatPort = newPort;
        
        ConfigurationManager.getConfigurationManager(muse_home).configurationChanged(MUSE_PRODUCT_TO_CONFIGURE, TOMCAT_PORT_CHANGE);
        return true;
    }
    
    /**
     * Copies the cached tomcatPort into the value attribute of the HTTP_PORT property under
     * /project in the given file, so it reflects what initialize read or setTomcatPort last wrote.
     */
    public void setPropertyHttpPort(String filename) throws ConfigurationException {
    	try {
            
	        Document contextsDoc = XMLUtils.parseXML(filename);

	        XMLUtils.changeXMLElemValue(contextsDoc, String.valueOf(tomcatPort), "/project/property[@name='HTTP_PORT']/attribute::value");
            
	        XMLUtils.writeXML(contextsDoc, filename);
            
	    } catch (Exception e) {
	    	if (e instanceof ConfigurationException)
	    		throw (ConfigurationException)e;
	    	else
	    		throw new ConfigurationException("Cannot change HTTP_PORT from "+filename, e);
	    }
	}
    /**
     * Writes the same cached port into the same HTTP_PORT property as setPropertyHttpPort; only
     * the error message differs.
     */
    public void setPropertyTomcatPort(String filename) throws ConfigurationException {
    	try {
            
	        Document contextsDoc = XMLUtils.parseXML(filename);

	        XMLUtils.changeXMLElemValue(contextsDoc, String.valueOf(tomcatPort), "/project/property[@name='HTTP_PORT']/attribute::value");
            
	        XMLUtils.writeXML(contextsDoc, filename);
            
	    } catch (Exception e) {
	    	if (e instanceof ConfigurationException)
	    		throw (ConfigurationException)e;
	    	else
	    		throw new ConfigurationException("Cannot change TOMCAT from "+filename, e);
	    }
    }       
    
    public String getServerName() {
        return serverName;
    }
    
    public void setServerName(String newServerName) throws ConfigurationException {
        // The field is assigned before the file is touched, so it holds the new name even if
        // parsing or writing then throws.
        serverName = newServerName;
        
        try {
            
            DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
            InputSource inputSrc = new InputSource(new FileInputStream(new java.io.File(muse_home + "/tomcat/conf/server.xml")));
            Document contexts = builder.parse(inputSrc);
            XMLUtils.changeXMLElemValue(contexts, ""+newServerName, "/Server/Service/Engine/Host[@appBase='webapps']/@name");
            // The Engine's defaultHost is renamed together with the Host so that it keeps naming
            // an existing Host.
            XMLUtils.changeXMLElemValue(contexts, ""+newServerName, "/Server/Service/Engine[@name='Catalina']/@defaultHost");
            
            XMLUtils.writeXML(contexts, muse_home + "/tomcat/conf/server.xml");
            
            
        } catch (Exception e) {
            if (e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change Tomcat Server name", e);
        }
    }
    
    public KeyStoreWraper getKeystore() {
        return keystore;
    }
    
    public String getKeystorePass() {
        return keystorePass;
    }
    
    /**
     * keystore is non-null only if initialize found the HTTPS connector; otherwise setPass throws
     * and the failure surfaces as "Cannot change Keystore password".
     */
    public void setKeystorePass(String keystorePass) throws ConfigurationException {
        try {
            Document contextsDoc = XMLUtils.parseXML(muse_home + "/tomcat/conf/server.xml");
            // The keystore password is changed before server.xml is written; the cached
            // keystorePass is updated last, only after both succeed.
            keystore.setPass(keystorePass.toCharArray());
            XMLUtils.changeXMLElemValue(contextsDoc, keystorePass, "/Server/Service/Connector[@keystoreFile='${MUSE_HOME}/tomcat/conf/keystore' and count(@path)=0]/@keystorePass");
            XMLUtils.writeXML(contextsDoc, muse_home + "/tomcat/conf/server.xml");
            this.keystorePass = keystorePass;
        } catch (Exception e) {
            if (e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change Keystore password", e);
        }
    }
    
    /**
     * True once an HTTPS port above zero has been read or set.
     */
    public boolean getHTTPSState() {
        return httpsPort > 0;
    }
    
    /**
     * Reverses disableHTTPS by turning the comment that contains the keystore path back into an
     * element, then reruns initialize so httpsPort and the keystore values are reloaded from the
     * file.
     */
    public void setHTTPSState() throws ConfigurationException {
        try {
            DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
            InputSource inputSrc = new InputSource(new FileInputStream(new java.io.File(muse_home + "/tomcat/conf/server.xml")));
            Document xmlDoc = builder.parse(inputSrc);
            XMLUtils.uncommentXMLElem(xmlDoc, "/Server/Service/comment()[contains(.,'${MUSE_HOME}/tomcat/conf/keystore')]");
            XMLUtils.writeXML(xmlDoc, muse_home + "/tomcat/conf/server.xml");
            initialize();
        } catch (Exception e) {
            if (e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot enable HTTPS.", e);
        }
    }
    
    /**
     * With justCheck true, only reports the objections other products raise to
     * TOMCAT_HTTPS_DISABLE; otherwise it resolves them, re-queries, and disables the connector
     * only when none remain.
     */
    public ChangeObjection[] disableHTTPS(boolean justCheck) throws ConfigurationException {
        ConfigurationManager mng = ConfigurationManager.getConfigurationManager();
        ChangeObjection[] objections = mng.getChangeObjections(MUSE_PRODUCT_TO_CONFIGURE, TOMCAT_HTTPS_DISABLE);
        if (justCheck)
            return objections;
        
        XmldbConfigurator xmldbConfigurator = (XmldbConfigurator)mng.getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
        // The XMLDB configurator, when registered, gets setProtocol(false) with Tomcat's product
        // id before any objections are resolved.
        if (xmldbConfigurator != null)
            xmldbConfigurator.setProtocol(false, MUSE_PRODUCT_TO_CONFIGURE);
        
        
        //resolve all change objections
        for (int i = 0; i < objections.length; i++) {
            // Each objection goes to the configurator of the product it names; the boolean result
            // is ignored because the objections are queried again afterwards.
            ProductConfigurator configurator = mng.getProductConfigurator(objections[i].getMuseProductToConfigure());
            configurator.resolveChangeObjection(objections[i]);
        }
        objections = mng.getChangeObjections(MUSE_PRODUCT_TO_CONFIGURE, TOMCAT_HTTPS_DISABLE);
        try {
            // Any objection still present aborts the change before server.xml is read.
            if (objections.length != 0)
                throw new ConfigurationException("Cannot perform requested operation. Please resolve change objection(s) first.", null);
            
            DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
            InputSource inputSrc = new InputSource(new FileInputStream(new java.io.File(muse_home + "/tomcat/conf/server.xml")));
            Document xmlDoc = builder.parse(inputSrc);
            // Only the first matching HTTPS connector is commented out, which setHTTPSState can
            // later undo.
            XMLUtils.commentFirstXMLElem(xmlDoc, "/Server/Service/Connector[@keystoreFile='${MUSE_HOME}/tomcat/conf/keystore' and count(@path)=0]");
            XMLUtils.writeXML(xmlDoc, muse_home + "/tomcat/conf/server.xml");
            httpsPort = -1;
            
        } catch (Exception e) {
            if (e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change Tomcat HTTPS Port", e);
        }
        
        // At this point the re-queried list is always empty.
        return objections;
    }
    
    public void setBridgePort(int bridgePort, String servletPath) throws ConfigurationException {
        try {
            Document contextsDoc = XMLUtils.parseXML(muse_home + "/tomcat/conf/server.xml");
            // Bridge connectors are matched by the custom protocol handler class and their path
            // attribute; servletPath is spliced into a single-quoted XPath literal, so it must not
            // contain a single quote.
            XMLUtils.changeXMLElemValue(contextsDoc, ""+bridgePort, "/Server/Service/Connector[@protocol='com.soldetix.muse.tomcat.connectors.MuseXMLProtocolHandler' and @path='"+servletPath+"']/@port");
            
            XMLUtils.writeXML(contextsDoc, muse_home + "/tomcat/conf/server.xml");
        } catch (Exception e) {
            if (e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change Bridge Port", e);
        }
    }
    
    
    public int getHttpsPort() {
        return httpsPort;
    }
    
    /**
     * Same sequence as setTomcatPort for the HTTPS connector: write the file, update the cache,
     * then notify listeners with TOMCAT_HTTPS_PORT_CHANGE.
     */
    public void setHttpsPort(int httpsPort) throws ConfigurationException {
        try {
            DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
            InputSource inputSrc = new InputSource(new FileInputStream(new java.io.File(muse_home + "/tomcat/conf/server.xml")));
            Document contextsDoc = builder.parse(inputSrc);
            XMLUtils.changeXMLElemValue(contextsDoc, ""+httpsPort, "/Server/Service/Connector[@keystoreFile='${MUSE_HOME}/tomcat/conf/keystore' and count(@path)=0]/@port");
            
            XMLUtils.writeXML(contextsDoc, muse_home + "/tomcat/conf/server.xml");
            this.httpsPort = httpsPort;
        } catch (Exception e) {
            if (e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change Tomcat HTTPS Port", e);
        }
        ConfigurationManager.getConfigurationManager().configurationChanged(MUSE_PRODUCT_TO_CONFIGURE, TomcatConfigurator.TOMCAT_HTTPS_PORT_CHANGE);
    }
    
    /**
     * Builds a configurator for a fixed home directory and sets the server name to localhost.
     */
    public static void main(String[] args) {
        try {
            TomcatConfigurator tom = new TomcatConfigurator("D:/muse");
            tom.setServerName("localhost");
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
        
    }
}
