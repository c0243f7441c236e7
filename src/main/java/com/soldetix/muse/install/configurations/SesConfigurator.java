package com.soldetix.muse.install.configurations;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Installer configurator for the SES bridge; mirrors the ICE port, host, credentials, targets and
 * query from MuseSESBridge.xml and follows ICE port changes.
 */
public class SesConfigurator extends ProductConfigurator {

    /**
     * Root element name used in XPath expressions for every setter and for port updates.
     */
    protected String xpathToCfgRoot = "MUSE-SES-CONFIG";

    public static int MUSE_PRODUCT_TO_CONFIGURE = 42;
    public final static String MUSE_SES_BRIDGE_PATH = "/ses/MuseSESBridge.xml";

    public final static String PORT_CHANGED = "Port Changed";
    public final static String ICE_PORT_CHANGING = "ICE Port change";
    public final static String ICE_HOST_CHANGING = "ICE Host change";

    protected String newICEHost = null;
    protected String iceHost = null;
    /**
     * Empty strings, not null, until read; iceHost and newICEHost stay null when no HOST element
     * exists.
     */
    protected String newICEPort = "";
    protected String icePort = "";
    protected String username = "";
    protected String password = "";
    protected String targets = "";
    protected String query = "";
    private int cfgDocType = -1;

    private static int xmlDocType = 1;
    private static int propertiesDocType = 2;

    /**
     * react to watched configuration changes
     *
     * @exception  ConfigurationException  if could not handle configuration changes
     */
    public void configurationChanged(int generator, String propertyName) throws ConfigurationException {
        try{
            //for ICE Port change
            if (generator == ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE && propertyName.equals(SesConfigurator.ICE_PORT_CHANGING)){ //ICE Port change
                //set the ICE Port
                ICEConfigurator iceCfg = (ICEConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                // Keeps icePort in step with whatever changePortXML returns for the file it just
                // rewrote.
                icePort = ConfigurationUtils.changePortXML(muse_home+MUSE_SES_BRIDGE_PATH, xpathToCfgRoot, "PORT", "HOST", iceCfg.getPort(), MUSE_PRODUCT_TO_CONFIGURE);
            }
        }catch(Exception e){
            if (e instanceof ConfigurationException){
                throw (ConfigurationException)e;
            }else
                throw new ConfigurationException("Cannot change configuration", e);
        }
      }

    /**
     *  Constructor for the SesConfigurator object
     *
     * @param  muse_home  home directory
     */
    public SesConfigurator(String muse_home) throws ConfigurationException{
        super(muse_home);

        //initialization
        initialize();

        //register for changes
        ConfigurationManager manager = ConfigurationManager.getConfigurationManager();
        // Only ICE port changes are watched; ICE host changes are not registered and are ignored
        // in configurationChanged.
        manager.registerConfigurationChangeListener(this, ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE, new String[]{SesConfigurator.ICE_PORT_CHANGING});
    }

    /**
     *  retrieve object identifying the changes that can occur under some configuration changes to the current product under other results
     *
     * @param  generator     generator of the watched changes
     * @param  propertyName  watched changes
     * @return               configuration change objections
     */
    public ChangeObjection[] getChangeObjections(int generator, String propertyName) throws ConfigurationException {
        // Returns null rather than an empty array, so callers must handle a null result.
        return null;
    }

    /**
     *  resolve a given objection to changes in some other product's configuration
     *
     * @param  co                       objection to configuration changes in some other product's configuration
     * @return                          true if the co was successfully resolved
     */
    public boolean resolveChangeObjection(ChangeObjection co) throws ConfigurationException{
        return false;
    }


    /**
     *  read the configuration elements of interest for this installation
     *
     * @exception  ConfigurationException  if the configuration file could not be read
     */
    protected void initialize() throws ConfigurationException{
        Document sesBridgeXML;
        try{
            sesBridgeXML = XMLUtils.parseXML(muse_home + MUSE_SES_BRIDGE_PATH);

            //extract parameters
            String param, val;
            Node cfgNode;
            NodeList cfgNodes = sesBridgeXML.getDocumentElement().getChildNodes(); //get the roots's list of children

            // Walks children in reverse, so for a repeated element the first occurrence in the
            // file is kept.
            for(int i=cfgNodes.getLength()-1;i>=0;i--)
            {
                cfgNode = cfgNodes.item(i);
                param = cfgNode.getNodeName();
                // The value is read before the null name check; the check only skips nodes with no
                // name.
                val = XMLUtils.getXMLElementValue(cfgNode);
                if(param==null)continue;

                if(param.equals("PORT")){
                    icePort = val;
                }else if(param.equals("HOST")){
                    iceHost = val;
                }else if(param.equals("USERNAME")){
                    username = val;
                }else if(param.equals("PASSWORD")){
                    password = val;
                }else if(param.equals("TARGETS")){
                    targets = val;
                }else if(param.equals("QUERY")){
                    query = val;
                }
            }

        }catch(Exception e){
            throw new ConfigurationException("Cannot initialize "+ ICESerialNumber.getFeature(getMuseProductToConfigure()).getName() +" main configuration item values", e);
        }
    }


    /**
     *  set the port
     *
     * @param  newPort                  new port value
     * @exception  ConfigurationException  if could not acomplish the change
     */
    public ChangeObjection[] setIcePort(int newPort) throws ConfigurationException{
        try{
            //load the DOM doc
            Document contextsDoc = XMLUtils.parseXML(muse_home + MUSE_SES_BRIDGE_PATH);

            //set the ICE port value
            XMLUtils.changeXMLElemValue(contextsDoc, ""+newPort, xpathToCfgRoot + "/PORT");

            //update file
            XMLUtils.writeXML(contextsDoc, muse_home+MUSE_SES_BRIDGE_PATH);

            //update property value
            icePort = String.valueOf(newPort);

            return null;

        }catch(Exception e){
            if (e instanceof ConfigurationException){
                throw (ConfigurationException)e;
            }else{
                throw new ConfigurationException("Cannot change Ses Bridge Port", e);
            }
        }
    }


    /**
     *  Sets the iceHost attribute of the SesConfigurator object
     *
     * @param  newHost                  The new iceHost value
     * @exception  ConfigurationException  if could not acomplish the change
     */
    public void setIceHost(String newHost) throws ConfigurationException{
        try{
            //load the DOM doc
            Document cfgDoc = XMLUtils.parseXML(muse_home + MUSE_SES_BRIDGE_PATH);

            //perform path changes
            XMLUtils.changeXMLElemValue(cfgDoc, newHost, xpathToCfgRoot + "/HOST");

            //update file
            XMLUtils.writeXML(cfgDoc, muse_home+MUSE_SES_BRIDGE_PATH);

            //set property
            this.iceHost = newHost;

        }catch(Exception e){
            if (e instanceof ConfigurationException){
                throw (ConfigurationException)e;
            }else
                throw new ConfigurationException("Cannot change client port for "+ ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+".", e);
        }
    }

    /**
     *  Gets the iceHost attribute of the SesConfigurator object
     *
     * @return    The iceHost value
     */
    public String getIceHost(){
        return iceHost;
    }

    /**
     *  Gets the iceport attribute of the SesConfigurator object
     *
     * @return    The iceport value
     */
    public String getIcePort(){
        return icePort;
    }
    
    /**
     * Reports that this product has no client component to configure.
     */
    public boolean getImplementsClient(){
        return false;
    }
    
    
    
    /**
     *  Gets the username attribute of the SesConfigurator object
     *
     * @return    The username value
     */
    public String getUsername(){
        return username;
    }
    
    
    /**
     *  Sets the username attribute of the SesConfigurator object
     *
     * @param  newUsername  The new username value
     * @exception  ConfigurationException  if could not acomplish the change
     */
    public void setUsername(String newUsername) throws ConfigurationException {
        try{
            //load the DOM doc
            Document cfgDoc = XMLUtils.parseXML(muse_home + MUSE_SES_BRIDGE_PATH);

            //perform path changes
            XMLUtils.changeXMLElemValue(cfgDoc, newUsername, xpathToCfgRoot + "/USERNAME");

            //update file
            XMLUtils.writeXML(cfgDoc, muse_home+MUSE_SES_BRIDGE_PATH);

            //set property
            this.username = newUsername;
            
        }catch(Exception e){
            if (e instanceof ConfigurationException){
                throw (ConfigurationException)e;
            }else
                throw new ConfigurationException("Cannot change client port for "+ ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+".", e);
        }
    }

    
    /**
     *  Gets the password attribute of the SesConfigurator object
     *
     * @return    The password value
     */
    public String getPassword(){
        return password;
    }


    /**
     *  Sets the password attribute of the SesConfigurator object
     *
     * @param  newPassword  The new password value
     * @exception  ConfigurationException  if could not acomplish the change
     */
    public void setPassword(String newPassword) throws ConfigurationException {
        try{
            //load the DOM doc
            Document cfgDoc = XMLUtils.parseXML(muse_home + MUSE_SES_BRIDGE_PATH);

            //perform path changes
            XMLUtils.changeXMLElemValue(cfgDoc, newPassword, xpathToCfgRoot + "/PASSWORD");

            //update file
            XMLUtils.writeXML(cfgDoc, muse_home+MUSE_SES_BRIDGE_PATH);

            //set property
            this.password = newPassword;

        }catch(Exception e){
            if (e instanceof ConfigurationException){
                throw (ConfigurationException)e;
            }else
                throw new ConfigurationException("Cannot change client port for "+ ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+".", e);
        }
    }


    /**
     *  Gets the targets attribute of the SesConfigurator object
     *
     * @return    The targets value
     */
    public String getTargets(){
        return targets;
    }


    /**
     *  Sets the targets attribute of the SesConfigurator object
     *
     * @param  newTargets                  The new targets value
     * @exception  ConfigurationException  if could not acomplish the chage
     */
    public void setTargets(String newTargets) throws ConfigurationException {
        try{
            //load the DOM doc
            Document cfgDoc = XMLUtils.parseXML(muse_home + MUSE_SES_BRIDGE_PATH);

            //perform path changes
            XMLUtils.changeXMLElemValue(cfgDoc, newTargets, xpathToCfgRoot + "/TARGETS");

            //update file
            XMLUtils.writeXML(cfgDoc, muse_home+MUSE_SES_BRIDGE_PATH);

            //set property
            this.targets = newTargets;

        }catch(Exception e){
            if (e instanceof ConfigurationException){
                throw (ConfigurationException)e;
            }else
                throw new ConfigurationException("Cannot change client port for "+ ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+".", e);
        }
    }


    /**
     *  Gets the query attribute of the SesConfigurator object
     *
     * @return    The query value
     */
    public String getQuery(){
        return query;
    }


    /**
     *  Sets the query attribute of the SesConfigurator object
     *
     * @param  newQuery                    The new query value
     * @exception  ConfigurationException  if could not acomplish the change
     */
    public void setQuery(String newQuery) throws ConfigurationException {
        try{
            //load the DOM doc
            Document cfgDoc = XMLUtils.parseXML(muse_home + MUSE_SES_BRIDGE_PATH);

            //perform path changes
            XMLUtils.changeXMLElemValue(cfgDoc, newQuery, xpathToCfgRoot + "/QUERY");

            //update file
            XMLUtils.writeXML(cfgDoc, muse_home+MUSE_SES_BRIDGE_PATH);

            //set property
            this.query = newQuery;

        }catch(Exception e){
            if (e instanceof ConfigurationException){
                throw (ConfigurationException)e;
            }else
                throw new ConfigurationException("Cannot change client port for "+ ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+".", e);
        }
    }
}
