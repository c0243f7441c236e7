/*
 * Keeps the ICE settings in ICECore.xml under the install home in step with this object's fields
 * and with other product configurators. Construction parses the file once to load the port, the
 * secure-connection flag, the keystore path and the keystore password, and then registers for
 * HTTP, Tomcat and XMLDB change events. Those events, and the HTTPS-disable objections this class
 * raises and resolves, are handled by asking the XMLDB configurator to rewrite database URLs in
 * both ICECore.xml and jaas.config. Each setter reparses the file, edits one element or attribute,
 * writes it back, updates its field and then announces the change through the shared
 * ConfigurationManager.
 */
package com.soldetix.muse.install.configurations;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.soldetix.muse.install.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

public class ICEConfigurator extends ProductConfigurator
{
    /**
     * Product id used as the generator of the events this class fires and to look up its feature
     * name for error messages; listeners such as LexsConfigurator compare incoming generators
     * against it.
     */
    public static int MUSE_PRODUCT_TO_CONFIGURE = 0;


    /**
     * Event names fired to the ConfigurationManager after the port, the secure flag or the
     * keystore password has been written; listeners match on these exact strings.
     */
    public static final String ICE_PORT_CHANGE = "ICE Port change";
    public static final String ICE_USE_SECURE_CONNECTION_CHANGED = "ICE USE_SECURE_CONNECTION_CHANGED Changed";
    public static final String ICE_KEYSTORE_PASSWORD_CHANGED = "ICE Keystore Password Changed";
    public static final String ICE_CORE_PATH = "/use/ice/ICECore.xml";
    public static final String JAAS_CONFIG_PATH = "/use/ice/jaas.config";

    /**
     * Relative default, prefixed with the install home during initialization and replaced entirely
     * when ICECore.xml has a KEYSTORE element.
     */
    protected String keystorePath = "/use/ice/ice.keystore";

    /**
     * Stays -1 until a PORT element is read; changeLocalPort writes whatever value it holds.
     */
    private int port = -1;
    protected KeyStoreWraper keystore = null;
    /**
     * Empty until the KEYSTORE element carries a password attribute.
     */
    protected String keystorePass = "";
    private boolean useSecureConnection = false;

//---------------- Configuration listener interface implementation-----------------------------------------------------
    public void configurationChanged(int generator, String propertyName) throws ConfigurationException
    {
        // Dispatches on the product that fired the event. HTTP or Tomcat port changes pass their
        // own id as the source, while XMLDB protocol or host changes pass
        // XmldbConfigurator.getTriggerSource(). Every handled case applies the same rewrite to
        // ICECore.xml and then to jaas.config. The HTTPS-disable events registered in the
        // constructor match no branch here and are handled through the objection methods instead.
        XmldbConfigurator xmldbCfg = null;
        if(generator == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
        {
            if(propertyName.equals("HTTP Port change") || propertyName.equals("HTTPS Port change"))
            {
                xmldbCfg = (XmldbConfigurator) ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                xmldbCfg.changeXmldbUrls(muse_home + ICE_CORE_PATH,XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG,HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                xmldbCfg.changeXmldbUrls(muse_home + JAAS_CONFIG_PATH,XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG,HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
            }
        }
        else
        if(generator == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
        {
            if(propertyName.equals("Tomcat Port change") || propertyName.equals("Tomcat HTTPS Port change"))
            {
                xmldbCfg = (XmldbConfigurator) ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                xmldbCfg.changeXmldbUrls(muse_home + ICE_CORE_PATH,XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG,TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                xmldbCfg.changeXmldbUrls(muse_home + JAAS_CONFIG_PATH,XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG,TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
            }
        }
        else
        if(generator == XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
        {
            xmldbCfg = (XmldbConfigurator) ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
            if(propertyName.equals("XMLDB Protocol Changed"))
            {
                xmldbCfg.changeXmldbUrls(muse_home + ICE_CORE_PATH, XmldbConfigurator.XMLDB_PROTOCOL_CHANGED_FLAG, XmldbConfigurator.getTriggerSource());
                xmldbCfg.changeXmldbUrls(muse_home + JAAS_CONFIG_PATH, XmldbConfigurator.XMLDB_PROTOCOL_CHANGED_FLAG, XmldbConfigurator.getTriggerSource());
            }
            // Not an else branch, but the two names differ, so at most one of the two blocks runs
            // for a given event.
            if(propertyName.equals("XMLDB Host Changed"))
            {
                xmldbCfg.changeXmldbUrls(muse_home + ICE_CORE_PATH, XmldbConfigurator.XMLDB_HOST_CHANGED_FLAG, XmldbConfigurator.getTriggerSource());
                xmldbCfg.changeXmldbUrls(muse_home + JAAS_CONFIG_PATH, XmldbConfigurator.XMLDB_HOST_CHANGED_FLAG, XmldbConfigurator.getTriggerSource());
            }
        }
    }

    /**
     * Initialization runs before registration, so if ICECore.xml cannot be read, the exception
     * leaves the constructor and no listener is registered for this instance.
     */
    public ICEConfigurator(String muse_home) throws ConfigurationException
    {
        super(muse_home);
        initialize();
        // register yourself as configuration change listener for
        // the events you are interested
        ConfigurationManager manager = ConfigurationManager.getConfigurationManager();
        manager.registerConfigurationChangeListener(this,HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE,new String [] { "HTTP Port change", "HTTPS Port change", "HTTPS Disable"});
        manager.registerConfigurationChangeListener(this,XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE,new String [] { "XMLDB Protocol Changed", "XMLDB Host Changed" });
        manager.registerConfigurationChangeListener(this,TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE, new String [] { "Tomcat Port change", "Tomcat HTTPS Port change", "Tomcat HTTPS Disable" });
    }


    private void initialize() throws ConfigurationException
    {
        try
        {
            DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
            // A missing or malformed ICECore.xml ends in the ConfigurationException thrown below.
            InputSource inputSrc = new InputSource(new FileInputStream(new File(muse_home + ICE_CORE_PATH)));
            Document contextsDoc = builder.parse(inputSrc);

            // The default path is made absolute first so that it still applies when there is no
            // KEYSTORE element.
            keystorePath = muse_home + keystorePath;
            NodeList cfgNodes = contextsDoc.getDocumentElement().getChildNodes();
            // Walks the root's children backwards, so when an element name appears twice, the one
            // earliest in the document is applied last and wins. DOM text and comment nodes have
            // names beginning with '#' and match no branch.
            for(int i= cfgNodes.getLength()-1; i >= 0; i--)
            {
                Node cfgNode = cfgNodes.item(i);
                String param = cfgNode.getNodeName();
                if(param != null && param.equals("PORT"))
                {
                    // Parses the first child's text as an integer; an empty PORT element or
                    // non-numeric text throws, and the exception is wrapped below.
                    this.port = Integer.parseInt(cfgNodes.item(i).getChildNodes().item(0).getNodeValue());
                }
                else if(param != null && param.equals("USE_SECURE_CONNECTION"))
                {
                    // Prefixing with "" turns a null value into the text "null", so only a
                    // case-insensitive "yes" enables the flag; "no" or anything else disables it.
                    this.useSecureConnection = "yes".equalsIgnoreCase("" + cfgNodes.item(i).getChildNodes().item(0).getNodeValue());
                }
                else if(param != null && param.equals("KEYSTORE"))
                {
                    this.keystorePath = XMLUtils.getXMLElementValue(cfgNode);
                    String iceHome = muse_home + File.separator + "use" + File.separator + "ice";
                    iceHome = iceHome.replaceAll("\\\\","\\\\\\\\");
                    // Replaces every literal ${ICE_HOME} token in the element text with the ICE
                    // home directory.
                    this.keystorePath = this.keystorePath.replaceAll("\\$\\{ICE_HOME\\}",iceHome);

                    // The password is taken from the KEYSTORE element's password attribute and is
                    // kept only when a non-null value comes back, so otherwise the empty default
                    // remains.
                    String pass = XMLUtils.getXMLElementValue(cfgNode.getAttributes().getNamedItem("password"));
                    if(pass != null)
                    {
                        this.keystorePass = pass;
                    }
                }
            }
            // The wrapper is built after the loop from the fully resolved path, so a KEYSTORE
            // element in any position among the children is honoured.
            if (keystore == null)
              keystore = new KeyStoreWraper(keystorePath);
        }
        catch(Exception e)
        {
            // Every failure while reading, including a failed number parse, is reported as one
            // ConfigurationException that names the product feature.
            throw new ConfigurationException("Cannot initialize " + ICESerialNumber.getFeature(MUSE_PRODUCT_TO_CONFIGURE).getName() + " main configuration item values",e);
        }
    }

//============================ Conflict resolution interface implementation ============================================

    /**
     * Collects the change objections this configuration raises in response to a change made by another
     * configuration (product).
     *
     * @param generator - a product identifier of the configuration which generated the change
     * @param propertyName a literal identifying change
     *
     * @throws ConfigurationException ex
     * @return an array of change objection instances
     */
    public ChangeObjection[] getChangeObjections(int generator, String propertyName) throws ConfigurationException
    {
        // Only the HTTP and Tomcat HTTPS-disable events raise objections. For each one, the XMLDB
        // configurator is asked separately about ICECore.xml and jaas.config, and null answers are
        // skipped, so the result holds zero to two objections and is an empty array rather than
        // null when there are none.
        ArrayList cos = new ArrayList();
        if(generator == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
        {
            if(propertyName.equals("HTTPS Disable"))
            {
                ChangeObjection co = XmldbConfigurator.getHTTPSDisableChangeObjection(generator,propertyName,MUSE_PRODUCT_TO_CONFIGURE,muse_home + ICE_CORE_PATH);
                if(co != null)
                    cos.add(co);
                co = XmldbConfigurator.getHTTPSDisableChangeObjection(generator,propertyName,MUSE_PRODUCT_TO_CONFIGURE,muse_home + JAAS_CONFIG_PATH);
                if(co != null)
                    cos.add(co);
            }
        }
        else if(generator == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
        {
            if(propertyName.equals("Tomcat HTTPS Disable"))
            {
                ChangeObjection co = XmldbConfigurator.getHTTPSDisableChangeObjection(generator,propertyName,MUSE_PRODUCT_TO_CONFIGURE,muse_home + ICE_CORE_PATH);
                if(co != null)
                    cos.add(co);
                co = XmldbConfigurator.getHTTPSDisableChangeObjection(generator,propertyName,MUSE_PRODUCT_TO_CONFIGURE,muse_home + JAAS_CONFIG_PATH);
                if(co != null)
                    cos.add(co);
            }
        }
        return (ChangeObjection[]) cos.toArray(new ChangeObjection[cos.size()]);
    }

    /**
     * Resolves only the HTTPS-disable objections raised above. The XMLDB configurator's temporary
     * HTTPS setting is set to false before each of the two file rewrites, and each rewrite gets
     * the flag value 9 and the originating product id. Returns true when one of these objections
     * was handled and false for any other.
     */
    public boolean resolveChangeObjection(ChangeObjection co) throws ConfigurationException
    {
        if(co.getGenerator() == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
        {
            if(co.getChangedProperty().equals("HTTPS Disable"))
            {
                XmldbConfigurator xmldbCfg = (XmldbConfigurator) ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                xmldbCfg.setHttpsTempSetting(false);
                xmldbCfg.changeXmldbUrls(muse_home + ICE_CORE_PATH, 9, HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                xmldbCfg.setHttpsTempSetting(false);
                xmldbCfg.changeXmldbUrls(muse_home + JAAS_CONFIG_PATH, 9,HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                return true;
            }
        }
        else if(co.getGenerator() == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
        {
            if(co.getChangedProperty().equals("Tomcat HTTPS Disable"))
            {
                XmldbConfigurator xmldbCfg = (XmldbConfigurator) ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                xmldbCfg.setHttpsTempSetting(false);
                xmldbCfg.changeXmldbUrls(muse_home + ICE_CORE_PATH, 9, TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                xmldbCfg.setHttpsTempSetting(false);
                xmldbCfg.changeXmldbUrls(muse_home + JAAS_CONFIG_PATH, 9,TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                return true;
            }
        }
        return false;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * The file is written and the field updated before the change event fires outside the try
     * block, so a listener that calls getPort, such as LexsConfigurator, sees the new value. A
     * failed write throws before the event fires.
     */
    public void setPort(int port) throws ConfigurationException
    {
        try
        {
            Document contextsDoc = XMLUtils.parseXML(muse_home + ICE_CORE_PATH);
            XMLUtils.changeXMLElemValue(contextsDoc, "" + port, "/ICE-CONFIG/PORT");
            XMLUtils.writeXML(contextsDoc, muse_home + ICE_CORE_PATH);
            this.port = port;
        }
        catch(Exception e)
        {
            // A ConfigurationException from the XML helpers passes through unchanged; any other
            // exception is wrapped.
            if(e instanceof ConfigurationException)
                throw (ConfigurationException) e;
            else
                throw new ConfigurationException("Cannot change Proxy Port",e);
        }
        ConfigurationManager.getConfigurationManager().configurationChanged(MUSE_PRODUCT_TO_CONFIGURE, ICE_PORT_CHANGE);
    }


    /**
     * Edits only the given document in memory, and the caller writes it out. The first node
     * matching parent/host is read, either directly as a text node or through its first child.
     * Only when that host counts as local is the port element under the same parent set to this
     * configurator's port. With no match, the document is left unchanged.
     */
    public void changeLocalPort(Document cfgDoc, String xPathToParent, String portElemName, String hostElemName) throws ConfigurationException
    {
        try
        {
            NodeIterator nl = XPathAPI.selectNodeIterator(cfgDoc,xPathToParent + "/" +  hostElemName);
            Node n;
            if ((n = nl.nextNode()) != null)
            {
                String host = null;

                if(XMLUtils.isTextNode(n))
                {
                    host = n.getNodeValue();
                }
                else
                {
                    Node child = n.getFirstChild();
                    // A host element with no child leaves host null, and that null is passed to
                    // isHostLocal.
                    if(child != null)
                        host = child.getNodeValue();
                }
                if (ConfigurationUtils.isHostLocal(host))
                {
                    XMLUtils.changeXMLElemValue(cfgDoc,"" + port,xPathToParent + "/" + portElemName);
                }
            }
        }
        catch(Exception e)
        {
            if(e instanceof ConfigurationException)
                throw (ConfigurationException) e;
            else
                throw new ConfigurationException("Cannot change Proxy Port",e);
        }
    }

    public boolean getUseSecureConnection()
    {
        return useSecureConnection;
    }

    /**
     * Writes "yes" or "no", the values initialize reads back case-insensitively, and fires the
     * secure-connection event only after the file is written and the field is set.
     */
    public void setUseSecureConnection(boolean useSecureConnection) throws ConfigurationException
    {
        try
        {
            Document contextsDoc = XMLUtils.parseXML(muse_home + ICE_CORE_PATH);
            String secureVal = "no";
            if(useSecureConnection)
                secureVal = "yes";
            XMLUtils.changeXMLElemValue(contextsDoc, secureVal, "/ICE-CONFIG/USE_SECURE_CONNECTION");
            XMLUtils.writeXML(contextsDoc, muse_home + ICE_CORE_PATH);
            this.useSecureConnection = useSecureConnection;
        }
        catch(Exception e)
        {
            if(e instanceof ConfigurationException)
                throw (ConfigurationException) e;
            else
                throw new ConfigurationException("Cannot change Proxy Port",e);
        }
        ConfigurationManager.getConfigurationManager().configurationChanged(MUSE_PRODUCT_TO_CONFIGURE, ICE_USE_SECURE_CONNECTION_CHANGED);
    }




    /**
     * Wrapper created during initialization for the resolved keystore path.
     */
    public KeyStoreWraper getKeystore()
    {
        return keystore;
    }


    public String getKeystorePass()
    {
        return this.keystorePass;
    }

    /**
     * Changes the keystore password and writes it into config file.
     * @param newPass string to be set
     * @throws ConfigurationException when password could not be changed
     */
    public void setKeystorePass(String newPass) throws ConfigurationException
    {
        try
        {
            Document contextsDoc = XMLUtils.parseXML(muse_home + ICE_CORE_PATH);

            // The keystore wrapper takes the new password first; the password attribute of
            // KEYSTORE in ICECore.xml is then changed, and the field is set last.
            keystore.setPass(newPass.toCharArray());
            XMLUtils.changeXMLElemValue(contextsDoc, newPass, "/ICE-CONFIG/KEYSTORE/attribute::password");
            XMLUtils.writeXML(contextsDoc, muse_home + ICE_CORE_PATH);
            this.keystorePass = newPass;
            // Fired inside the try block, unlike in setPort, so a listener's non-configuration
            // exception is wrapped as a keystore password failure.
            ConfigurationManager.getConfigurationManager().configurationChanged(MUSE_PRODUCT_TO_CONFIGURE, ICE_KEYSTORE_PASSWORD_CHANGED);
        }
        catch(Exception e)
        {
            if(e instanceof ConfigurationException)
                throw (ConfigurationException) e;
            else
                throw new ConfigurationException("Cannot change Keystore password",e);
        }
    }

}
