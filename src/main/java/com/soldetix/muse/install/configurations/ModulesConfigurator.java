package com.soldetix.muse.install.configurations;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.soldetix.muse.install.utils.XMLUtils;

import java.util.ArrayList;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * This class keeps the main configuration for Muse modules.
 * It keeps track of the modules Suite keystore.
 *
 */
public class ModulesConfigurator extends ProductConfigurator {

   public static int MUSE_PRODUCT_TO_CONFIGURE = 1;
   public static final String ICE_PORT_CHANGE = "ICE Port change";
   public static final String ICE_USE_SECURE_CONNECTION_CHANGED = "ICE USE_SECURE_CONNECTION_CHANGED Changed" ;
   public static final String ICE_KEYSTORE_PASSWORD_CHANGED = "ICE Keystore Password Changed" ;

   public static final String ICE_CORE_PATH = "/use/ice/ICECore.xml";
   public static final String JAAS_CONFIG_PATH = "/use/ice/jaas.config";

   protected String keystorePath = "/use/modules/jssecacerts";

   private int port=-1;

   protected KeyStoreWraper keystore = null;
   protected String keystorePass = "";

   private boolean useSecureConnection = false;

   /**
    * The constructor of this class. Initializes the modules keystore.
    * @param muse_home the home folder for Muse product.
    *
    * @throws ConfigurationException if the initialization fails
    */
   public ModulesConfigurator(String muse_home) throws ConfigurationException {

        super(muse_home);
        // load properties ...
        initialize ();

        // The manager is fetched here only for its side effect; this configurator does not
        // register itself as a change listener.
        ConfigurationManager.getConfigurationManager();
    }

   /**
    * This method loads the configurations
    * @throws ConfigurationException in case it cannot load all the necessary configurations
    * */
   private void initialize() throws ConfigurationException {
   	
   	try {
           // The relative keystore path is resolved against muse_home here, so running initialize
           // a second time would prepend the home folder twice.
           keystorePath = this.muse_home + keystorePath;
           
           // the ICE's keystore initialization
	       keystorePass = "changeit"; // the default ICE's keystore password
	       // The keystore is only created when none exists yet, so a keystore set before this
	       // point is kept as it is.
	       if (keystore == null) { 
	       	keystore = new KeyStoreWraper(keystorePath); 
	       }
        } catch (Exception e) {
        	throw new ConfigurationException(
        			"Cannot initialize "+
					ICESerialNumber.getFeature(MUSE_PRODUCT_TO_CONFIGURE).getName()+
					" main configuration item values",
					e);
        }
   }

   /**
    * Does nothing; this configurator reacts to no configuration changes.
    */
   public void configurationChanged(int generator, String propertyName) throws ConfigurationException {
       
   }

    public ChangeObjection [] getChangeObjections(int generator, String propertyName) throws ConfigurationException {
		
		ArrayList cos = new ArrayList();
		   
		// Objections are raised only when the HTTP product disables HTTPS; every other generator
		// and property gets an empty array, never null.
		if (generator == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE && propertyName.equals("HTTPS Disable")) {   
	            ChangeObjection co = XmldbConfigurator.getHTTPSDisableChangeObjection(generator, propertyName, 
                                                                                                                                  MUSE_PRODUCT_TO_CONFIGURE, muse_home+ICE_CORE_PATH);
                if (co!=null) {
                       cos.add(co);
                }

                co = XmldbConfigurator.getHTTPSDisableChangeObjection(generator, propertyName, 
                                                                                                  MUSE_PRODUCT_TO_CONFIGURE, muse_home+JAAS_CONFIG_PATH);
                if (co!=null) {
                       cos.add(co);
                }

		}
		// The array passed in has exactly the list's size, so toArray fills it and returns that
		// same array.
		return (ChangeObjection [])cos.toArray(new ChangeObjection[cos.size()]);

	}

	public boolean resolveChangeObjection(ChangeObjection co) throws ConfigurationException {
		

		// Both branches rewrite ICECore.xml and then jaas.config, resetting the temporary HTTPS
		// setting to false before each rewrite; the two calls differ only in the generator id
		// passed on.
		if (co.getGenerator() == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE) {
                    if (co.getChangedProperty().equals("HTTPS Disable")) {	            
	                XmldbConfigurator xmldbCfg = 
	                        (XmldbConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
			xmldbCfg.setHttpsTempSetting(false);
			xmldbCfg.changeXmldbUrls(muse_home+ICE_CORE_PATH, 9, HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);

			xmldbCfg.setHttpsTempSetting(false);
			xmldbCfg.changeXmldbUrls(muse_home+JAAS_CONFIG_PATH, 9, HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
			
			return true;
                    }
		} else if (co.getGenerator() == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE && co.getChangedProperty().equals("Tomcat HTTPS Disable")) {
			
			XmldbConfigurator xmldbCfg = 
				(XmldbConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
			xmldbCfg.setHttpsTempSetting(false);
			xmldbCfg.changeXmldbUrls(muse_home+ICE_CORE_PATH, 9, TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);

			xmldbCfg.setHttpsTempSetting(false);
			xmldbCfg.changeXmldbUrls(muse_home+JAAS_CONFIG_PATH, 9, TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);

			return true;
			
		}
		return false;
	}
    
    /**
     * Method to access the ICE Port property
     * @return the ICE port
     */
    public int getPort() { return port; }
    
    /**
     * Method to change the ICE's Port property
     * @param port - the new port to be set
     * @throws ConfigurationException - if the new port cannot be set
     */
    public void setPort(int port) throws ConfigurationException {
		
		try {	
			Document contextsDoc = XMLUtils.parseXML (muse_home+ICE_CORE_PATH);

			XMLUtils.changeXMLElemValue(contextsDoc,""+port,"/ICE-CONFIG/PORT");
			XMLUtils.writeXML(contextsDoc, muse_home+ICE_CORE_PATH);
			
			// The cached port changes only after the file is written, so a failed write leaves the
			// field matching the file.
			this.port = port;
		} catch (Exception e) {
			if (e instanceof ConfigurationException)
				throw (ConfigurationException) e;
			else throw new ConfigurationException("Cannot change Proxy Port", e);
		}
		
		// Listeners are told about the change only on success, because any failure above has
		// already thrown.
		ConfigurationManager.getConfigurationManager().configurationChanged(MUSE_PRODUCT_TO_CONFIGURE, ICE_PORT_CHANGE);
		
	}
    
    /**
     * Will change the value of the given port elem with the current port value
     * if the host elem under the same parent names a local host 
     * @param cfgDoc
     * @param xPathToParent
     * @param portElemName
     * @param hostElemName
     * @throws ConfigurationException
     */
    public void changeLocalPort(Document cfgDoc, String xPathToParent, String portElemName, String hostElemName) throws ConfigurationException {
		
		try {	
			// Only the first matching host element is checked; when the host element is missing,
			// nothing changes.
			NodeIterator nl = XPathAPI.selectNodeIterator(cfgDoc, xPathToParent+"/"+hostElemName);
			Node n;
			if ((n=nl.nextNode())!=null) {
				//found the element
				String host = null;
				// The host may be given either as a text node or as an element whose first child
				// holds the text; an empty element leaves host null.
				if (XMLUtils.isTextNode(n)) host = n.getNodeValue();
				else {
					Node child = n.getFirstChild();
					if (child!=null) host = child.getNodeValue();
				}
		
				if (ConfigurationUtils.isHostLocal(host)) {
					//change the old port with the new
					XMLUtils.changeXMLElemValue(cfgDoc,""+port,xPathToParent+"/"+portElemName);
				}
			}
		} catch (Exception e) {
			if (e instanceof ConfigurationException)
				throw (ConfigurationException) e;
			else throw new ConfigurationException("Cannot change Proxy Port", e);
		}
		
	}
    
    /**
     * Element access
     * @return the use secure connection property
     */
    public boolean getUseSecureConnection() { return useSecureConnection; }
    
    /**
     * Element access
     * @param useSecureConnection the new use secure connection property
     */
    public void setUseSecureConnection(boolean useSecureConnection) throws ConfigurationException { 
		
    	try {	
			Document contextsDoc = XMLUtils.parseXML (muse_home+ICE_CORE_PATH);
			String secureVal = "no";
			if (useSecureConnection) secureVal = "yes";

			XMLUtils.changeXMLElemValue(contextsDoc,secureVal,"/ICE-CONFIG/USE_SECURE_CONNECTION");
			XMLUtils.writeXML(contextsDoc, muse_home+ICE_CORE_PATH);
			
			// The XML stores this flag as "yes" or "no" rather than true or false.
			this.useSecureConnection = useSecureConnection;
		} catch (Exception e) {
			if (e instanceof ConfigurationException)
				throw (ConfigurationException) e;
			else throw new ConfigurationException("Cannot change Proxy Port", e);
		}
		
		ConfigurationManager.getConfigurationManager().configurationChanged(MUSE_PRODUCT_TO_CONFIGURE, ICE_USE_SECURE_CONNECTION_CHANGED);

    }
    
    /**
     * Access method
     *
     * @return the keystore instance
     */
    public KeyStoreWraper getKeystore() { return keystore; }
    
    /**
     * Access method
     *
     * @return the password for the keystore
     */
    public String getKeystorePass() { return keystorePass; }
    
    /**
     * Does nothing; the keystore password is not changed here.
     *
     * @param newPass the new password for the keystore
     */
    public void setKeystorePass(String newPass) throws ConfigurationException { 
    	
    }
    
}
