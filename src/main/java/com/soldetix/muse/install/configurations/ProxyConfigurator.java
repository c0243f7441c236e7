/*
 * Keeps the proxy's listening port and its XMLDB location in step with the rest of the
 * installation. Construction reads the port from MuseProxy.xml and the xmldbLocation URL from
 * jaas.config, then subscribes to HTTP, Tomcat and XMLDB change events. Port, protocol and host
 * changes elsewhere are passed to the XMLDB configurator, which rewrites jaas.config. Attempts to
 * disable HTTPS are vetoed through objections while the stored XMLDB URL uses https, and resolving
 * such an objection rewrites the URLs and re-reads state. setPort saves a new port and then
 * announces it, and the changePort overloads copy the stored port into other configurations whose
 * host is local.
 */
package com.soldetix.muse.install.configurations;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

public class ProxyConfigurator extends ProductConfigurator {
    /**
     * Identifier of this product: it is the generator passed when announcing proxy port changes,
     * the owner recorded on raised objections, and the key for the feature name in error messages.
     */
    public static int MUSE_PRODUCT_TO_CONFIGURE = 7;

    public static String JAAS_CONFIG_PATH = "/proxy/jaas.config";
    public static String MUSE_PROXY_PATH = "/proxy/MuseProxy.xml";

    /**
     * Property name announced by setPort; listeners of this product match on this exact string.
     */
    public final static String PROXY_PORT_CHANGE = "Proxy Port change";

    /**
     * Stays -1 until initialize finds a PORT element; the changePort overloads write this value,
     * not any argument.
     */
    private int port = -1;
    /**
     * Stays null when jaas.config has no non-blank xmldbLocation, and while null no HTTPS
     * objection is ever raised.
     */
    private XMLDBURL xmldbUrl = null;

    public ProxyConfigurator(String muse_home) throws ConfigurationException{
        super(muse_home);

        //initialization
        initialize();

        //register for changes
        ConfigurationManager manager = ConfigurationManager.getConfigurationManager();
        // Registration comes after initialize, so a failed read aborts construction before this
        // object is subscribed. The disable events listed here do nothing in configurationChanged;
        // they take effect only through getChangeObjections.
        manager.registerConfigurationChangeListener(this, HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE,
                new String[]{"HTTP Port change", "HTTPS Port change", "HTTPS Disable"});
        manager.registerConfigurationChangeListener(this, XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE,
                new String[]{"XMLDB Protocol Changed", "XMLDB Host Changed"});
        manager.registerConfigurationChangeListener(this, TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE, 
                new String []{"Tomcat Port change", "Tomcat HTTPS Port change",
                        "Tomcat HTTPS Disable"});
    }

    /**
     * Routes each watched change to XmldbConfigurator.changeXmldbUrls on jaas.config; the change
     * flag (port, protocol or host) selects the kind of rewrite.
     */
    public  void configurationChanged(int generator, String propertyName) throws ConfigurationException {

        if (generator == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE){
            if (propertyName.equals("HTTP Port change")
                    || propertyName.equals("HTTPS Port change")){
                XmldbConfigurator xmldbCfg = (XmldbConfigurator)
                        ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                
                xmldbCfg.changeXmldbUrls(muse_home+JAAS_CONFIG_PATH, XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG, HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
            }
        }else
            if (generator == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE){
                if (propertyName.equals("Tomcat Port change") || propertyName.equals("Tomcat HTTPS Port change")){
                    XmldbConfigurator xmldbCfg = (XmldbConfigurator)
                            ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                    
                    xmldbCfg.changeXmldbUrls(muse_home+JAAS_CONFIG_PATH, XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG, TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                }
            }
            else if (generator == XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE){
                XmldbConfigurator xmldbCfg = (XmldbConfigurator)
                        ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);

                // The two names are distinct, so at most one rewrite runs per event. Here the
                // trigger source comes from XmldbConfigurator rather than from the generator id.
                if (propertyName.equals("XMLDB Protocol Changed")){
                    xmldbCfg.changeXmldbUrls(muse_home+JAAS_CONFIG_PATH, XmldbConfigurator.XMLDB_PROTOCOL_CHANGED_FLAG, XmldbConfigurator.getTriggerSource());
                }
                if (propertyName.equals("XMLDB Host Changed")){
                     xmldbCfg.changeXmldbUrls(muse_home+JAAS_CONFIG_PATH, XmldbConfigurator.XMLDB_HOST_CHANGED_FLAG, XmldbConfigurator.getTriggerSource());

                }
            }

    }

     public void initialize() throws ConfigurationException{
        try{
            //create a document builder
            DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
            InputSource inputSrc = new InputSource(new FileInputStream(new File(muse_home+MUSE_PROXY_PATH)));

            //load the document
            Document contextsDoc = builder.parse(inputSrc);

            //extract parameters
            NodeList cfgNodes = contextsDoc.getDocumentElement().getChildNodes();
            String param;
            Node cfgNode;

            // Walks the root's children from last to first, so when several PORT elements exist,
            // the one earliest in the document is assigned last and wins.
            for(int i=cfgNodes.getLength()-1; i>=0; i--){
                cfgNode = cfgNodes.item(i);
                param = cfgNode.getNodeName();
                if(param==null)continue;

                if(param.equals("PORT")){
                    // The PORT element's first child must be numeric text; an empty element or a
                    // non-numeric value throws and surfaces as a ConfigurationException. If no
                    // PORT element exists, port keeps its previous value.
                    port = Integer.parseInt(cfgNodes.item(i).getChildNodes().item(0).getNodeValue());
                }
            }

            String url = XmldbConfigurator.getXMLDBUrl(muse_home+JAAS_CONFIG_PATH, "xmldbLocation");
            // A missing or blank location leaves xmldbUrl as it was, null on the first run,
            // instead of building an XMLDBURL from an empty string.
            if (url != null){
                url = url.trim();
                if (url.length() > 0){
                    xmldbUrl = new XMLDBURL(url);
                }
            }

        }catch(Exception e){
            // Every failure, including parse and number errors, is wrapped with the product's
            // feature name.
            throw new ConfigurationException("Cannot initialize "+ ICESerialNumber.getFeature(MUSE_PRODUCT_TO_CONFIGURE).getName() +" main configuration item values", e);
        }
    }

    public ChangeObjection[] getChangeObjections(int generator, String propertyName) {
        ArrayList cos = new ArrayList();

        if (generator == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE){
            // Objects only when HTTPS is being disabled and the stored XMLDB URL's protocol is
            // https, compared case-insensitively, so a protocol of "HTTPS" also triggers it and
            // "http" does not.
            if (propertyName.equals("HTTPS Disable")
                    && xmldbUrl != null && xmldbUrl.getProtocol().equalsIgnoreCase("https")){
                cos.add(new ChangeObjection(generator, propertyName, ProxyConfigurator.MUSE_PRODUCT_TO_CONFIGURE, "XMLDB uses HTTPS protocol","Use HTTP protocol from XMLDB"));
            }
        }else
            if (generator == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE){
                if (propertyName.equals("Tomcat HTTPS Disable")
                        && xmldbUrl != null && xmldbUrl.getProtocol().equalsIgnoreCase("https")){
                    cos.add(new ChangeObjection(generator, propertyName, ProxyConfigurator.MUSE_PRODUCT_TO_CONFIGURE, "XMLDB uses Tomcat HTTPS protocol","Use Tomcat protocol from XMLDB"));
                }
            }

        // Returns an empty array, never null, when no objection applies.
        return (ChangeObjection[]) cos.toArray(new ChangeObjection[cos.size()]);
    }

    public boolean resolveChangeObjection(ChangeObjection co) throws ConfigurationException{
        if (co.getGenerator() == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE){
            if (co.getChangedProperty().equals("HTTPS Disable")){
                XmldbConfigurator xmldbCfg = (XmldbConfigurator)
                        ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                // Turns the XMLDB HTTPS setting off before the rewrite. Re-running initialize
                // afterwards reloads xmldbUrl from the rewritten jaas.config, so later objection
                // checks see the new protocol.
                xmldbCfg.setHttpsTempSetting(false);
                xmldbCfg.changeXmldbUrls(muse_home+JAAS_CONFIG_PATH, 9, HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                initialize();
                return true;
            }
        }else if (co.getGenerator() == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE){
            if (co.getChangedProperty().equals("Tomcat HTTPS Disable")){
                XmldbConfigurator xmldbCfg = (XmldbConfigurator)
                        ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                xmldbCfg.setHttpsTempSetting(false);
                xmldbCfg.changeXmldbUrls(muse_home+JAAS_CONFIG_PATH, 9, TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                initialize();
                return true;
            }
        }
        // False for any other generator or property, meaning this configurator did not resolve the
        // objection.
        return false;
    }

    public int getPort(){
        return port;
    }

    public void setPort(int port) throws ConfigurationException{
        try{
            //create a document builder
            DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
            InputSource inputSrc = new InputSource(new FileInputStream(new File(muse_home+MUSE_PROXY_PATH)));

            //load the document
            Document contextsDoc = builder.parse(inputSrc);

            //set the client port value
            XMLUtils.changeXMLElemValue(contextsDoc, ""+port, "/ICE-CONFIG/PORT");

            //update the file
            XMLUtils.writeXML(contextsDoc, muse_home+MUSE_PROXY_PATH);

            // The field changes only after the file is written, so a failed parse or write leaves
            // it at the old value and sends no notification.
            this.port = port;

        }catch(Exception e){
            // ConfigurationExceptions from the helpers are rethrown unchanged; only other
            // exceptions are wrapped.
            if (e instanceof ConfigurationException){
                throw (ConfigurationException)e;
            }else{
                throw new ConfigurationException("Cannot change Proxy Port", e);
            }
        }

        // Sits outside the try, so it fires only after a successful save, and exceptions from
        // listeners propagate without the "Cannot change Proxy Port" wrapper.
        ConfigurationManager.getConfigurationManager().configurationChanged(MUSE_PRODUCT_TO_CONFIGURE, PROXY_PORT_CHANGE);
    }

    /**
     * Writes the stored port into cfgDoc only when the host element names a local host. It returns
     * -1 when the host is not local or no host element matches, and the document is then left
     * untouched; the caller must save cfgDoc.
     */
    public int changePort(Document cfgDoc, String xPathToParent, String portElemName, String hostElemName) throws ConfigurationException{
        try{
            Node n;
            NodeIterator nl = XPathAPI.selectNodeIterator(cfgDoc, xPathToParent+"/"+hostElemName);
            if ((n = nl.nextNode()) == null){
                return -1;
            }else{
                String host=null;
                // The XPath may select a text node directly or an element. For an element, its
                // first child's value is read, and an empty element yields a null host.
                if (XMLUtils.isTextNode(n))
                    host = n.getNodeValue();
                else{
                    n = n.getFirstChild();
                    if (n!= null){
                        host = n.getNodeValue();
                    }
                }
                if (!ConfigurationUtils.isHostLocal(host)){
                    return -1;
                }else{
                    XMLUtils.changeXMLElemValue(cfgDoc, ""+port, xPathToParent+"/"+portElemName);
                    return port;
                }
            }
        }catch(Exception e){
            if (e instanceof ConfigurationException){
                throw (ConfigurationException)e;
            }else
                throw new ConfigurationException("Cannot change Proxy Port", e);
        }
    }

    /**
     * Applies the same rule to a Properties source, where a missing host property gives a null
     * host. On a local host, the port property is set to the stored port as decimal text, so 8080
     * becomes "8080". The caller must persist the Properties.
     */
    public int changePort(Properties cfgDoc, String portElemName, String hostElemName) throws ConfigurationException{
        try{
            String host = cfgDoc.getProperty(hostElemName);
            if (!ConfigurationUtils.isHostLocal(host)){
                return -1;
            }else{
                cfgDoc.setProperty(portElemName, port+"");
                return port;
            }

        }catch(Exception e){
            if (e instanceof ConfigurationException){
                throw (ConfigurationException)e;
            }else
                throw new ConfigurationException("Cannot change Proxy Port", e);
        }
     }

}
