/*
 * Keeps the ICE client settings file under use/tools in line with the ICE configuration. The
 * constructor reads the current PORT from ICEClient.xml and then registers for three ICE change
 * events with ConfigurationManager. When one of those events arrives, configurationChanged fetches
 * the ICE configurator and rewrites the matching part of the file: the port, the keystore password
 * attribute or the secure-connection flag.
 */
package com.soldetix.muse.install.configurations;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class UseToolsConfigurator extends ProductConfigurator{
    public static int MUSE_PRODUCT_TO_CONFIGURE = 2;
    protected static final String ICECLIENT_FILE="/use/tools/ICEClient.xml";
    
    /**
     * Remains -1 until a PORT element is read or a port change is applied.
     */
    protected int icePort = -1;
    public UseToolsConfigurator(String muse_home) throws ConfigurationException {
        super(muse_home);
        initialize();
        // Registration happens only after the file has been read, so a failed read leaves this
        // configurator unregistered.
        ConfigurationManager manager=ConfigurationManager.getConfigurationManager();
        //register ICE listener
        manager.registerConfigurationChangeListener(this, ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE, new String[]{"ICE Port change","ICE USE_SECURE_CONNECTION_CHANGED Changed","ICE Keystore Password Changed"});
    }
    
    private void initialize() throws ConfigurationException{
        try{
            Document brodartClientXML = XMLUtils.parseXML(muse_home+ ICECLIENT_FILE);
            NodeList cfgNodes=brodartClientXML.getDocumentElement().getChildNodes();
            String param=null;
            // Walks the children backwards, so with several PORT elements the first one in
            // document order wins; for PORT 9000 followed by PORT 9001, icePort ends as 9000.
            for (int i=cfgNodes.getLength()-1;i>=0;i--){
                param=cfgNodes.item(i).getNodeName();
                if(param!=null){
                    // Takes the text of PORT's first child; a missing or non-numeric value throws
                    // and is wrapped in a ConfigurationException.
                    if(param.equals("PORT")) icePort=Integer.parseInt(cfgNodes.item(i).getChildNodes().item(0).getNodeValue());
                }
            }
        }catch (Exception e){
            throw new ConfigurationException("Cannot initialize "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName()+" main configuration item values",e);
        }
    }
    
    public void configurationChanged(int generator, String propertyName) throws ConfigurationException {
        try{
            
            // Events from any other generator are ignored.
            if(generator==ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE){
                ICEConfigurator iceCfg=(ICEConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
                if(propertyName.equals("ICE Port change")){
                    // The string returned by ConfigurationUtils.changePortXML is parsed and stored
                    // as icePort.
                    int oldPort=Integer.parseInt(ConfigurationUtils.changePortXML(muse_home+ICECLIENT_FILE,"/ICE-CONFIG","PORT","HOST",iceCfg.getPort(),getMuseProductToConfigure()));
                    icePort=oldPort;
                }
                
                Document iceClientDoc=null;
                String usePassword=null;
                // Each event re-parses the file and writes it back, so one event's edits never
                // depend on another's in-memory document.
                if(propertyName.equals("ICE Keystore Password Changed")){
                    usePassword=iceCfg.getKeystorePass();
                    iceClientDoc=XMLUtils.parseXML(muse_home+ICECLIENT_FILE);
                    XMLUtils.changeXMLElemValue(iceClientDoc,usePassword,"/ICE-CONFIG/KEYSTORE/attribute::password");
                    XMLUtils.writeXML(iceClientDoc, muse_home+ICECLIENT_FILE);
                    
                }
                if(propertyName.equals("ICE USE_SECURE_CONNECTION_CHANGED Changed")){
                    // The boolean from the ICE configurator is written as the text "yes" or "no".
                    String secureVal="no";
                    if(iceCfg.getUseSecureConnection()){
                        secureVal="yes";
                    }
                    iceClientDoc=XMLUtils.parseXML(muse_home+ICECLIENT_FILE);
                    XMLUtils.changeXMLElemValue(iceClientDoc,secureVal,"/ICE-CONFIG/USE_SECURE_CONNECTION");
                    XMLUtils.writeXML(iceClientDoc, muse_home+ICECLIENT_FILE);
                }
            }
            
            
        }catch (Exception e) {
            if (e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            else
                throw new ConfigurationException("Cannot change configuration: "+ICESerialNumber.getFeature(getMuseProductToConfigure()).getName(),e);
        }
    }
    
    
    public ChangeObjection[] getChangeObjections(int generator, String propertyName) throws ConfigurationException {
        return null;
    }
    
    
    public boolean resolveChangeObjection(ChangeObjection co) throws ConfigurationException {
        return false;
    }
}
