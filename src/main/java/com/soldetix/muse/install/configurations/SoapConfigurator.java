package com.soldetix.muse.install.configurations;

import com.soldetix.ice.util.serial.ICESerialNumber;

import java.util.ArrayList;

/**
 * Installer configurator for the SOAP bridge; holds no state and only rewrites the ICE port in
 * MuseSOAPBridge.xml.
 */
public class SoapConfigurator extends ProductConfigurator {

    public static int MUSE_PRODUCT_TO_CONFIGURE = 6;
    public final static String MUSE_SOAP_BRIDGE_PATH = "/soap/MuseSOAPBridge.xml";
    
    /**
     * react to watched configuration changes
     *
     * @exception  ConfigurationException  if could not handle configuration changes
     */
    public void configurationChanged(int generator, String propertyName) throws ConfigurationException {
    	try{
    		// The ICE configurator is looked up for any ICE event, but only "ICE Port change"
    		// leads to a file change.
    		if (generator == ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE){
    			ICEConfigurator iceCfg = (ICEConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
    			if (propertyName.equals("ICE Port change")){ //Port change
    				//set the ICE Port
    				ConfigurationUtils.changePortXML(muse_home+MUSE_SOAP_BRIDGE_PATH, "/MUSE-SOAP-CONFIG", "PORT", "HOST", iceCfg.getPort(), MUSE_PRODUCT_TO_CONFIGURE);
    			}
    		}
    	}catch(Exception e){
			if (e instanceof ConfigurationException){
				throw (ConfigurationException)e;  
			}else
				throw new ConfigurationException ("Cannot change configuration: "+ICESerialNumber.getFeature(MUSE_PRODUCT_TO_CONFIGURE).getName(), e);				
		}
    }
	
	/**
	 *  Constructor for the SoapConfigurator object
	 *
	 * @param  muse_home  home directory
	 */
	public SoapConfigurator(String muse_home){
		super(muse_home);
		
		//initialization
		initialize();
		
		//register for changes
		ConfigurationManager manager = ConfigurationManager.getConfigurationManager();
		manager.registerConfigurationChangeListener(this, ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE, new String[]{"ICE Port change"});
		
	}
	
	/**
	 *  no configuration elements need to be read for this installation
	 */
	private void initialize(){
	
	}
	
	/**
	 *  retrieve object identifying the changes that can occur under some configuration changes to the current product under other results
	 *
	 * @param  generator     generator of the watched changes
	 * @param  propertyName  watched changes
	 * @return               configuration change objections
	 */
	public ChangeObjection[] getChangeObjections(int generator, String propertyName){
		// Never objects; always returns an empty array, unlike SesConfigurator which returns null.
		ArrayList cos = new ArrayList();
		
		
		return (ChangeObjection[])cos.toArray(new ChangeObjection[cos.size()]);
	}
	
	
	/**
	 *  resolve a given objection to changes in some other product's configuration
	 *
	 * @param  co                       objection to configuration changes in some other product's configuration
	 * @return                          true if the co was successfully resolved
	 */
	public boolean resolveChangeObjection(ChangeObjection co){
		return false;
	}
	
	
}
