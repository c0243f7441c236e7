/*
 * Mirrors the LEXS bridge settings kept in MuseLEXSBridge.xml under the install home: the ICE host
 * and port, credentials, default targets, and organization name and id. Construction loads the
 * values from the root's child elements and then registers for the ICE port change event, so that
 * the bridge's PORT follows ICEConfigurator's port. Each setter reparses the file, changes one
 * child of the MUSE-LEXS-CONFIG root, writes the file back and only then updates its field, so a
 * failed write leaves the field as it was. No change objections are raised and no events of its
 * own are fired.
 */
package com.soldetix.muse.install.configurations;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LexsConfigurator extends ProductConfigurator
{
    /**
     * Root path that each setter joins with a child name to address its element, for example
     * MUSE-LEXS-CONFIG/PORT; it is also passed to changePortXML.
     */
    protected String xpathToCfgRoot = "MUSE-LEXS-CONFIG";

    /**
     * Product id passed to changePortXML when the ICE port changes.
     */
    public static int MUSE_PRODUCT_TO_CONFIGURE = 43;
    public static final String MUSE_LEXS_BRIDGE_PATH = "/lexs/MuseLEXSBridge.xml";

    public static final String PORT_CHANGED                       = "Port Changed";
    public static final String ICE_PORT_CHANGING= "ICE Port change";
    public static final String ICE_HOST_CHANGING= "ICE Host change";


    protected String newICEHost = null;
    /**
     * Loaded from HOST by initialize; stays null when there is no HOST element, while the other
     * loaded fields default to the empty string.
     */
    protected String iceHost    = null;
    protected String newICEPort = "";
    /**
     * Held as text as read from PORT; after an ICE port change it holds whatever changePortXML
     * returns.
     */
    protected String icePort    = "";
    protected String username = "";
    protected String password = "";
    protected String defaultTargets = "";
    protected String museOrgName = "";
    protected String museOrgId = "";

    public void configurationChanged(int generator, String propertyName) throws ConfigurationException
    {
        // Reacts only to ICEConfigurator's port change. The new port is read from the ICE
        // configurator, which sets its field before firing the event, and changePortXML is given
        // the bridge file, the root path, the PORT and HOST element names, that port and this
        // product id; its result replaces icePort. Any other event is ignored.
        try
        {
            if(generator == ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
            {
                if(propertyName.equals(ICEConfigurator.ICE_PORT_CHANGE))
                {
                    ICEConfigurator iceCfg = (ICEConfigurator) ConfigurationManager.getConfigurationManager().getProductConfigurator(ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                    icePort = ConfigurationUtils.changePortXML(muse_home + MUSE_LEXS_BRIDGE_PATH, xpathToCfgRoot, "PORT", "HOST", iceCfg.getPort(), MUSE_PRODUCT_TO_CONFIGURE);
                }
            }
        }
        catch(Exception e)
        {
            // A ConfigurationException passes through unchanged; any other failure is wrapped.
            if(e instanceof ConfigurationException)
                throw (ConfigurationException) e;
            else
                throw new ConfigurationException("Cannot change configuration",e);
        }
    }

    /**
     * Loads the file before registering, so a read failure leaves the constructor with no listener
     * registered.
     */
    public LexsConfigurator(String muse_home) throws ConfigurationException
    {
        super(muse_home);
        initialize();
        ConfigurationManager manager = ConfigurationManager.getConfigurationManager();
        manager.registerConfigurationChangeListener(this,ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE,new String [] { ICEConfigurator.ICE_PORT_CHANGE });
    }


    /**
     * Returns null, not an array, because this product raises no objections to other products'
     * changes.
     */
    public ChangeObjection[] getChangeObjections(int generator, String propertyName) throws ConfigurationException
    {
        return null;
    }


    /**
     * No objection is resolved here; false is returned for any input.
     */
    public boolean resolveChangeObjection(ChangeObjection co) throws ConfigurationException
    {
        return false;
    }


    /**
     * Called from the constructor before registration; being protected, a subclass may replace it.
     */
    protected void initialize() throws ConfigurationException
    {
        try
        {
            Document sesBridgeXML = XMLUtils.parseXML(muse_home + this.MUSE_LEXS_BRIDGE_PATH);

            NodeList cfgNodes = sesBridgeXML.getDocumentElement().getChildNodes();
            // Walks the children backwards, so for a repeated element the first one in document
            // order is applied last and wins. Unknown names, including DOM text nodes, set
            // nothing.
            for(int i= cfgNodes.getLength()-1; i >= 0; i--)
            {
                Node cfgNode = cfgNodes.item(i);
                String param = cfgNode.getNodeName();
                // The value is read for every child, whitespace text nodes included, before the
                // name is checked.
                String val = XMLUtils.getXMLElementValue(cfgNode);
                if(param != null)
                {
                    if (param.equals("PORT"))
                    {
                        icePort = val;
                    }
                    else if (param.equals("HOST"))
                    {
                        iceHost = val;
                    }
                    else if (param.equals("USERNAME"))
                    {
                        username = val;
                    }
                    else if (param.equals("PASSWORD"))
                    {
                        password = val;
                    }
                    else if (param.equals("DEFAULT_TARGETS"))
                    {
                        defaultTargets = val;
                    }
                    else if (param.equals("MUSE_ORG_NAME"))
                    {
                        museOrgName  = val;
                    }
                    else if (param.equals("MUSE_ORG_ID"))
                    {
                        museOrgId  = val;
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any failure while parsing or reading becomes one ConfigurationException that names
            // this product's feature.
            throw new ConfigurationException("Cannot initialize " + ICESerialNumber.getFeature(this.getMuseProductToConfigure()).getName() + " main configuration item values",e);
        }
    }


    /**
     * Writes the new port into configuration file.
     * @param newPort new server port number
     * @return always null
     * @throws ConfigurationException thrown with all inner exceptions
     */
    public ChangeObjection[] setIcePort(int newPort) throws ConfigurationException
    {
        try
        {
            Document contextsDoc = XMLUtils.parseXML(muse_home + this.MUSE_LEXS_BRIDGE_PATH);
            // The port is stored as text, for example 9000 becomes "9000", both in the file and in
            // icePort. No event is fired, and the ICE configurator's own port is not touched.
            XMLUtils.changeXMLElemValue(contextsDoc,"" + newPort,xpathToCfgRoot + "/PORT");
            XMLUtils.writeXML(contextsDoc,muse_home + this.MUSE_LEXS_BRIDGE_PATH);
            this.icePort = String.valueOf(newPort);

            return null;
        }
        catch(Exception e)
        {
            if(e instanceof ConfigurationException)
                throw (ConfigurationException) e;
            else
                throw new ConfigurationException("Cannot change Ses Bridge Port",e);
        }
    }

    /**
     * Writes the new host name into configuration file.
     * @param newHost new ICE host name
     * @throws ConfigurationException thrown with all inner exceptions
     */
    public void setIceHost(String newHost) throws ConfigurationException
    {
        try
        {

            Document cfgDoc = XMLUtils.parseXML(muse_home + this.MUSE_LEXS_BRIDGE_PATH);
            // The host is written exactly as given; nothing here checks it or touches the PORT
            // element.
            XMLUtils.changeXMLElemValue(cfgDoc,newHost,xpathToCfgRoot + "/HOST");

            XMLUtils.writeXML(cfgDoc,muse_home + this.MUSE_LEXS_BRIDGE_PATH);
            this.iceHost = newHost;
        }
        catch(Exception e)
        {
            if(e instanceof ConfigurationException)
                throw (ConfigurationException) e;
            else
                throw new ConfigurationException("Cannot change client port for " + ICESerialNumber.getFeature(this.getMuseProductToConfigure()).getName() + ".",e);
        }
    }

    /**
     * Returns current configuration ICE host name/IP
     * @return String host name/IP
     */
    public String getIceHost()
    {
        return iceHost;
    }

    /**
     * Returns current base ICE port number
     * @return String base port number
     */
    public String getIcePort()
    {
        return icePort;
    }

    /**
     * Returns current base ICE username
     * @return String base username
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * Writes the new username into configuration file.
     * @param newUsername new  username
     * @throws ConfigurationException thrown with all inner exceptions
     */
    public void setUsername(String newUsername) throws ConfigurationException
    {
        try
        {
            Document cfgDoc = XMLUtils.parseXML(muse_home + this.MUSE_LEXS_BRIDGE_PATH);
            // USERNAME text is replaced as given; the field follows only after the file has been
            // written.
            XMLUtils.changeXMLElemValue(cfgDoc,newUsername,xpathToCfgRoot + "/USERNAME");

            XMLUtils.writeXML(cfgDoc,muse_home + this.MUSE_LEXS_BRIDGE_PATH);
            this.username = newUsername;
        }
        catch(Exception e)
        {
            if(e instanceof ConfigurationException)
                throw (ConfigurationException) e;
            else
                throw new ConfigurationException("Cannot change client port for " + ICESerialNumber.getFeature(this.getMuseProductToConfigure()).getName() + ".",e);
        }
    }

    /**
     * Returns current base ICE password
     * @return String password
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Writes the new password into configuration file.
     * @param newPassword new  password
     * @throws ConfigurationException thrown with all inner exceptions
     */
    public void setPassword(String newPassword) throws ConfigurationException
    {
        try
        {
            Document cfgDoc = XMLUtils.parseXML(muse_home + this.MUSE_LEXS_BRIDGE_PATH);
            // The password is written as plain element text and kept as given in the field.
            XMLUtils.changeXMLElemValue(cfgDoc,newPassword,xpathToCfgRoot + "/PASSWORD");

            XMLUtils.writeXML(cfgDoc,muse_home + this.MUSE_LEXS_BRIDGE_PATH);
            this.password = newPassword;
        }
        catch(Exception e)
        {
            if(e instanceof ConfigurationException)
                throw (ConfigurationException) e;
            else
                throw new ConfigurationException("Cannot change client port for " + ICESerialNumber.getFeature(this.getMuseProductToConfigure()).getName() + ".",e);
        }
    }

    /**
     * Returns current ICE default targets
     * @return String default targets
     */
    public String getDefaultTargets()
    {
        return  defaultTargets;
    }

    /**
     * Writes the new default targets into configuration file.
     * @param newDefaultTargets new default targets value
     * @throws ConfigurationException thrown with all inner exceptions
     */
    public void setDefaultTargets(String newDefaultTargets) throws ConfigurationException
    {
        try
        {
            Document cfgDoc = XMLUtils.parseXML(muse_home + this.MUSE_LEXS_BRIDGE_PATH);
            // The whole value replaces the DEFAULT_TARGETS text; no format is checked here.
            XMLUtils.changeXMLElemValue(cfgDoc,newDefaultTargets,xpathToCfgRoot + "/DEFAULT_TARGETS");

            XMLUtils.writeXML(cfgDoc,muse_home + this.MUSE_LEXS_BRIDGE_PATH);
            this.defaultTargets = newDefaultTargets;
        }
        catch(Exception e)
        {
            if(e instanceof ConfigurationException)
                throw (ConfigurationException) e;
            else
                throw new ConfigurationException("Cannot change client port for " + ICESerialNumber.getFeature(this.getMuseProductToConfigure()).getName() + ".",e);
        }
    }

    /**
     * Returns MUSE organization name
     * @return String organization name
     */
    public String getMuseOrgName()
    {
        return museOrgName;
    }

    /**
     * Writes the new MUSE organization name into configuration file.
     * @param newMuseOrgName new organization name value
     * @throws ConfigurationException thrown with all inner exceptions
     */
    public void setMuseOrgName(String newMuseOrgName) throws ConfigurationException
    {
        try
        {
            Document cfgDoc = XMLUtils.parseXML(muse_home + this.MUSE_LEXS_BRIDGE_PATH);
            // MUSE_ORG_NAME text is replaced as given, and the field changes only once the write
            // succeeds.
            XMLUtils.changeXMLElemValue(cfgDoc,newMuseOrgName,xpathToCfgRoot + "/MUSE_ORG_NAME");

            XMLUtils.writeXML(cfgDoc,muse_home + this.MUSE_LEXS_BRIDGE_PATH);
            this.museOrgName = newMuseOrgName;
        }
        catch(Exception e)
        {
            if(e instanceof ConfigurationException)
                throw (ConfigurationException) e;
            else
                throw new ConfigurationException("Cannot change client port for " + ICESerialNumber.getFeature(this.getMuseProductToConfigure()).getName() + ".",e);
        }
    }

    /**
     * Returns MUSE organization id
     * @return String organization id
     */
    public String getMuseOrgId()
    {
        return museOrgId;
    }

    /**
     * Writes the new MUSE organization id into configuration file.
     * @param newMuseOrgId new organization id value
     * @throws ConfigurationException thrown with all inner exceptions
     */
    public void setMuseOrgId(String newMuseOrgId) throws ConfigurationException
    {
        try
        {
            Document cfgDoc = XMLUtils.parseXML(muse_home + this.MUSE_LEXS_BRIDGE_PATH);
            // MUSE_ORG_ID text is replaced as given, and the field changes only once the write
            // succeeds.
            XMLUtils.changeXMLElemValue(cfgDoc,newMuseOrgId,xpathToCfgRoot + "/MUSE_ORG_ID");

            XMLUtils.writeXML(cfgDoc,muse_home + this.MUSE_LEXS_BRIDGE_PATH);
            this.museOrgId = newMuseOrgId;
        }
        catch(Exception e)
        {
            if(e instanceof ConfigurationException)
                throw (ConfigurationException) e;
            else
                throw new ConfigurationException("Cannot change client port for " + ICESerialNumber.getFeature(this.getMuseProductToConfigure()).getName() + ".",e);
        }
    }

}
