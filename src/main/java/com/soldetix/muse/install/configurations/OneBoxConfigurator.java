/*
 * Holds the OneBox connection settings kept in MuseOneBox.xml under the Muse home: the ICE host
 * and port, the secure-connection flag, the provider, the credentials and the keystore. The
 * constructor reads the file once into fields, builds the keystore wrapper, and then registers
 * with the ConfigurationManager for ICE port changes. Each setter parses the file again, rewrites
 * one element, writes the file back and only then updates its field, so a cached value changes
 * only after a successful write. An ICE port change from ICEConfigurator is copied into both the
 * file and icePort, and no change objections are raised or resolved.
 */
package com.soldetix.muse.install.configurations;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.soldetix.muse.install.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class keeps the main configuration properties for the muse modules from Muse DomainServer.
 * It keeps all the ICEService's properties which are being used for connecting and interrogating one box 
 * for the existence of the non-webapp modules in order to register them.
 *
 */

public class OneBoxConfigurator extends ProductConfigurator {

	/**
	 * Product id that the ProductConfigurator constructor reads by reflection with getField, so it
	 * must stay public and static.
	 */
	public static int  MUSE_PRODUCT_TO_CONFIGURE = 39;
	
	/**
	 * Relative to muse_home; every read and write in this class uses muse_home plus this path.
	 */
	public static final String MUSE_ONEBOX_PATH = "/onebox/MuseOneBox.xml";
	
	/**
	 * Stays -1 until initialize finds a PORT element.
	 */
	private int icePort = -1;
	private String iceHost = null;
	private boolean useSecureConnection = false;
	private String provider = null;
	private boolean useCredentials = false;
	private String user = null;
	private String password = null;
    /**
     * Starts relative; initialize prefixes it with muse_home, but a KEYSTORE element replaces it
     * outright, with only ${MUSE_HOME} substituted.
     */
    protected String keystorePath = "/onebox/onebox.keystore";
    /**
     * Stays null unless the KEYSTORE element yields a non-null password value.
     */
    private String keystorePass = null;
    protected KeyStoreWraper keystore = null;
	
	/**
	 * @return the provider property
	 */
	public String getProvider() { return provider; }

	/**
	 * @return the useCredentials property
	 */
	public boolean getUseCredentials() { return useCredentials; }

	/**
	 * @return the user property
	 */
	public String getUser() { return user; }

	/**
	 * @return the password property
	 */
	public String getPassword() { return password; }
	
	/**
	 * @return the port for ice
	 */
	public int getIcePort() { return icePort; }
	
	/**
	 * @return the property for secure connection
	 */
	public boolean getUseSecureConnection() { return useSecureConnection; }
	
	/**
	 * @return the host of ICE
	 */
	public String getIceHost() { return iceHost; }
    
    /** Element access
     * @return the keystore instance
     */
    public KeyStoreWraper getKeystore() { return keystore; }

    /** Element access
     * @return the keystore password for the one box service access
     */
    public String getKeystorePass() { return keystorePass; }
    
    /**
     * @param newPassword - the new password
     */
    public void setPassword(String newPassword) throws ConfigurationException {
		
		// The whole file is parsed fresh on each call, so edits made to it since construction are
		// kept. If parsing, editing or writing fails, password keeps its old value because it is
		// assigned last.
		try {	
			Document cfgDoc = XMLUtils.parseXML (muse_home+ MUSE_ONEBOX_PATH);

			XMLUtils.changeXMLElemValue(cfgDoc,newPassword,"/MUSE-ONEBOX-CONFIG/PASSWORD");
			XMLUtils.writeXML(cfgDoc, muse_home+MUSE_ONEBOX_PATH);
			
			this.password = newPassword;
		} catch (Exception e) {
			if (e instanceof ConfigurationException)
				throw (ConfigurationException) e;
			else throw new ConfigurationException("Cannot change password", e);
		}
		
	}

    /**
     * @param newUser - the new user
     */
    public void setUser(String newUser) throws ConfigurationException {
		
		// Same parse, edit, write, then assign order as the other setters; on failure user is left
		// unchanged.
		try {	
			Document cfgDoc = XMLUtils.parseXML (muse_home+ MUSE_ONEBOX_PATH);

			XMLUtils.changeXMLElemValue(cfgDoc,newUser,"/MUSE-ONEBOX-CONFIG/USER");
			XMLUtils.writeXML(cfgDoc, muse_home+MUSE_ONEBOX_PATH);
			
			this.user = newUser;
		} catch (Exception e) {
			if (e instanceof ConfigurationException)
				throw (ConfigurationException) e;
			else throw new ConfigurationException("Cannot change user", e);
		}
		
	}
    
    /**
     * @param newUseCredentials - the new value for using credentials when checking modules in the onebox
     */
    public void setUseCredentials(boolean newUseCredentials) throws ConfigurationException {
		
		try {	
			Document cfgDoc = XMLUtils.parseXML (muse_home+ MUSE_ONEBOX_PATH);
			// Written as "true" or "false" because initialize turns this element back into a
			// boolean with equalsIgnoreCase("true").
			String useCredentialsVal = "false";
			if (newUseCredentials) {
				useCredentialsVal = "true";
			}

			XMLUtils.changeXMLElemValue(cfgDoc,useCredentialsVal,"/MUSE-ONEBOX-CONFIG/USE_ONEBOX_CREDENTIALS");
			XMLUtils.writeXML(cfgDoc, muse_home+MUSE_ONEBOX_PATH);
			
			this.useCredentials = newUseCredentials;
		} catch (Exception e) {
			if (e instanceof ConfigurationException)
				throw (ConfigurationException) e;
			else throw new ConfigurationException("Cannot change ICE Port", e);
		}
		
	}
    
    /**
     * @param newProvider - the new provider
     */
    public void setProvider(String newProvider) throws ConfigurationException {
		
		try {	
			// On failure provider keeps its old value, since the assignment comes after the write.
			Document cfgDoc = XMLUtils.parseXML (muse_home+ MUSE_ONEBOX_PATH);

			XMLUtils.changeXMLElemValue(cfgDoc,newProvider,"/MUSE-ONEBOX-CONFIG/PROVIDER");
			XMLUtils.writeXML(cfgDoc, muse_home+MUSE_ONEBOX_PATH);
			
			this.provider = newProvider;
		} catch (Exception e) {
			if (e instanceof ConfigurationException)
				throw (ConfigurationException) e;
			else throw new ConfigurationException("Cannot change ICE Port", e);
		}
		
	} 
    
    /**
     * @param useSecureConnection - the use secure connection property
     */
    public void setUseSecureConnection(boolean useSecureConnection) throws ConfigurationException {
		
		try {	
			Document cfgDoc = XMLUtils.parseXML (muse_home+ MUSE_ONEBOX_PATH);
			// Written as "yes" or "no" to match initialize, which treats only a case-insensitive
			// "yes" as true.
			String secureVal = "no";
			if (useSecureConnection) secureVal = "yes";
			
			XMLUtils.changeXMLElemValue(cfgDoc,secureVal,"/MUSE-ONEBOX-CONFIG/USE_SECURE_CONNECTION");
			XMLUtils.writeXML(cfgDoc, muse_home+MUSE_ONEBOX_PATH);
			
			this.useSecureConnection = useSecureConnection;
		} catch (Exception e) {
			if (e instanceof ConfigurationException)
				throw (ConfigurationException) e;
			else throw new ConfigurationException("Cannot change Use Secure Connection", e);
		}
		
	}    
    
    /**
     * @param port - the new port of the ICE service machine
     */
    public void setPort(int port) throws ConfigurationException {
		
		try {	
			Document cfgDoc = XMLUtils.parseXML (muse_home+ MUSE_ONEBOX_PATH);

			// The int becomes element text through string concatenation; for example 8443 is
			// written as "8443".
			XMLUtils.changeXMLElemValue(cfgDoc,""+port,"/MUSE-ONEBOX-CONFIG/PORT");
			XMLUtils.writeXML(cfgDoc, muse_home+MUSE_ONEBOX_PATH);
			
			this.icePort = port;
		} catch (Exception e) {
			if (e instanceof ConfigurationException)
				throw (ConfigurationException) e;
			else throw new ConfigurationException("Cannot change ICE Port", e);
		}
		
	}   
    
    /**
     * @param newHost - the host to be set for the local ICEService
     */
    public void setHost(String newHost) throws ConfigurationException {
		
		try {	
			// On failure iceHost is unchanged, and the message names the product through the id
			// that getMuseProductToConfigure returns.
			Document cfgDoc = XMLUtils.parseXML (muse_home+ MUSE_ONEBOX_PATH);

			XMLUtils.changeXMLElemValue(cfgDoc,newHost,"/MUSE-ONEBOX-CONFIG/HOST");
			XMLUtils.writeXML(cfgDoc, muse_home+MUSE_ONEBOX_PATH);
			
			this.iceHost = newHost;
		} catch (Exception e) {
			if (e instanceof ConfigurationException)
				throw (ConfigurationException) e;
			else throw new ConfigurationException("Cannot change client port for "
					+ICESerialNumber.getFeature(this.getMuseProductToConfigure()).getName()+".", e);
		}
		
	}
    
    /** Element access
     * @param newPass - the keystore password for the one box service
     */
    public void setKeystorePass(String newPass) throws ConfigurationException {
		
		try {	
			Document contextsDoc = XMLUtils.parseXML (muse_home+MUSE_ONEBOX_PATH);

			// The wrapper gets the new password before the file is read for edit, so a failure in
			// the later steps leaves the wrapper and keystorePass holding different values. A null
			// newPass throws NullPointerException here, and the catch wraps it.
			keystore.setPass(newPass.toCharArray());
			
			// The XPath addresses the password attribute of KEYSTORE, the same attribute
			// initialize reads into keystorePass.
			XMLUtils.changeXMLElemValue(
					contextsDoc,
					newPass,
					"/MUSE-ONEBOX-CONFIG/KEYSTORE/attribute::password");
			XMLUtils.writeXML(contextsDoc, muse_home+MUSE_ONEBOX_PATH);
			
			this.keystorePass = newPass;
		} catch (Exception e) {
			if (e instanceof ConfigurationException)
				throw (ConfigurationException) e;
			else throw new ConfigurationException("Cannot change Keystore password", e);
		}
		
	}
    
	/**
	 * Only the pair ICEConfigurator id and "ICE Port change" has an effect; any other generator or
	 * property name is ignored.
	 */
	public void configurationChanged(int generator, String propertyName)	throws ConfigurationException {
		
		try {
			if (generator == ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE) {
				
				// Casts whatever the manager holds for the ICE product id; a different type would
				// throw ClassCastException, which ends up wrapped.
				ICEConfigurator iceCfg = (ICEConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				
				if (propertyName.equals("ICE Port change")) {

					// changePortXML is given the file, the parent path, the PORT and HOST names
					// and the new ICE port; its string result is parsed into icePort, and a
					// non-numeric result throws NumberFormatException, which is wrapped.
					this.icePort = Integer.parseInt(ConfigurationUtils.changePortXML(muse_home+MUSE_ONEBOX_PATH, "/MUSE-ONEBOX-CONFIG", "PORT", "HOST", iceCfg.getPort(), MUSE_PRODUCT_TO_CONFIGURE));
				
				}
			}
		} catch (Exception e) {
			if (e instanceof ConfigurationException)
				throw (ConfigurationException) e;
			else throw new ConfigurationException("Cannot change configuration", e);
		}
	
	}

	/**
	 * The constructor
	 * @param muse_home
	 * @throws ConfigurationException
	 */
	public OneBoxConfigurator(String muse_home) throws ConfigurationException {
		// Must run first: it sets muse_home, which initialize uses to build every path.
		super(muse_home);
		
        // load properties ...
        initialize ();

        // Registration follows initialize, so the fields are already loaded before any change
        // notice arrives; the property name must match the one checked in configurationChanged.
        ConfigurationManager manager = ConfigurationManager.getConfigurationManager();
        // add this class as a change listener
        manager.registerConfigurationChangeListener(this, ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE, new String [] { "ICE Port change" } );
	}

	private void initialize() throws ConfigurationException {
		
	   	try {
	   		
           keystorePath = this.muse_home + keystorePath; 
            
           DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
	       // A missing or unreadable file throws here and is reported through the wrapping
	       // ConfigurationException.
	       InputSource inputSrc = new InputSource(new FileInputStream(new File(muse_home + MUSE_ONEBOX_PATH)));
           Document cfgDoc = builder.parse(inputSrc);
           
           NodeList cfgNodes = cfgDoc.getDocumentElement().getChildNodes();
           // Walks the children from last to first, so if an element occurs twice the earlier one
           // in the document is applied last and wins; with PORT 8080 followed by PORT 9090,
           // icePort ends as 8080.
           for (int i=cfgNodes.getLength()-1; i>=0; i--) {
           		Node cfgNode = cfgNodes.item(i);
           		// Text and comment children have DOM names such as "#text", so they match no
           		// branch and are skipped.
           		String param = cfgNode.getNodeName();
           		if (param!=null && param.equals("PORT")) {
					// Reads the first child's value directly; an empty PORT element gives a null
					// child and a NullPointerException, and non-numeric text gives a
					// NumberFormatException, both wrapped below.
					this.icePort = Integer.parseInt(cfgNodes.item(i).getChildNodes().item(0).getNodeValue());
           		} else
           		if (param!=null && param.equals("HOST")) {
					this.iceHost = XMLUtils.getXMLElementValue(cfgNode);
           		} else
               	if (param!=null && param.equals("USE_SECURE_CONNECTION")) {
					this.useSecureConnection = "yes".equalsIgnoreCase(XMLUtils.getXMLElementValue(cfgNode));
               	} else
               	if (param!=null && param.equals("USE_ONEBOX_CREDENTIALS")) {
					this.useCredentials = "true".equalsIgnoreCase(XMLUtils.getXMLElementValue(cfgNode));
               	} else
           		if (param!=null && param.equals("PROVIDER")) {
					this.provider = XMLUtils.getXMLElementValue(cfgNode);
           		} else
           		if (param!=null && param.equals("USER")) {
					this.user = XMLUtils.getXMLElementValue(cfgNode);
           		} else
           		if (param!=null && param.equals("PASSWORD")) {
					this.password = XMLUtils.getXMLElementValue(cfgNode);
           		} else
           		if (param!=null && param.equals("KEYSTORE")) {
					this.keystorePath = XMLUtils.getXMLElementValue(cfgNode);
					// Substitutes muse_home for ${MUSE_HOME}. Backslashes are doubled first
					// because replaceAll treats them as escapes in the replacement; for C:\muse
					// the replacement becomes C:\\muse and the result reads C:\muse.
					this.keystorePath = keystorePath.replaceAll("\\$\\{MUSE_HOME\\}",muse_home.replaceAll("\\\\", "\\\\\\\\"));
					
					String pass = XMLUtils.getXMLElementValue(cfgNode.getAttributes().getNamedItem("password"));
	           		// A null value keeps any earlier keystorePass rather than clearing it.
	           		if (pass!=null) {
	           			this.keystorePass = pass;
	           		}
           		}
           }
           
	       // Built once, from the default prefixed path or the KEYSTORE value, whichever is in
	       // keystorePath after the loop.
	       if (keystore == null) { 
		       	keystore = new KeyStoreWraper(keystorePath); 
			}
        } catch (Exception e) {
        	// Any failure in loading, including parse and number errors, is reported with the
        	// product's feature name.
        	throw new ConfigurationException(
        			"Cannot initialize "+
					ICESerialNumber.getFeature(MUSE_PRODUCT_TO_CONFIGURE).getName()+
					" main configuration item values",
					e);
        }
        
	}
	
	/**
	 * OneBoxConfigurator has no ChangeObjections to resolve
	 */
	public ChangeObjection[] getChangeObjections(int generator, String propertyName) throws ConfigurationException {
		// Returns null, not an empty array.
		return null;
	}

	/**
	 * OneBoxConfigurator has no ChangeObjections to resolve
	 */
	public boolean resolveChangeObjection(ChangeObjection co) throws ConfigurationException {
		// Always false, since no objection is ever raised for this product.
		return false;
	}

}
