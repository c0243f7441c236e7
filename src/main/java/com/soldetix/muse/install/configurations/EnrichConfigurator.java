/*
 * Keeps the enrichment service and index XML files in step with the proxy settings. The
 * constructor registers this object with ConfigurationManager for the proxy product's "Proxy Port
 * change" events. configurationChanged then rewrites the proxy port in both files through
 * ProxyConfigurator.changePort. No change objections are ever raised.
 */
package com.soldetix.muse.install.configurations;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.utils.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class EnrichConfigurator extends ProductConfigurator {
	
	public static int MUSE_PRODUCT_TO_CONFIGURE = 9;
	
	public static final String MUSE_ENRICHMENT_SERVICE_PATH = "/enrich/MuseEnrichmentService.xml";
	public static final String INDEX_PATH = "/enrich/index/index.xml";

	
	private void initialize(){
	}
	
	@Override
	public ChangeObjection[] getChangeObjections(int muse_feature, String changeProperty) {
		ArrayList cos = new ArrayList();
		return (ChangeObjection[]) cos.toArray(new ChangeObjection[cos.size()]);
	}
	
	@Override
	public boolean resolveChangeObjection(ChangeObjection objection) throws ConfigurationException {
		return false;
	}

	@Override
	public void configurationChanged(int muse_feature, String changeProperty) throws ConfigurationException {

		try{
			if (muse_feature == ProxyConfigurator.MUSE_PRODUCT_TO_CONFIGURE){
				ProxyConfigurator proxyCfg = (ProxyConfigurator)(ConfigurationManager.getConfigurationManager().getProductConfigurator(ProxyConfigurator.MUSE_PRODUCT_TO_CONFIGURE));
				// The string must match the one registered in the constructor; all other proxy
				// changes are ignored.
				if (changeProperty.equals("Proxy Port change")){
					Document cfgDoc = XMLUtils.parseXML(muse_home + MUSE_ENRICHMENT_SERVICE_PATH);
					proxyCfg.changePort(cfgDoc, "/ISBN-CONFIG", "PROXY_PORT", "PROXY_HOST");
					XMLUtils.writeXML(cfgDoc, muse_home + MUSE_ENRICHMENT_SERVICE_PATH);

					// Each file is written before the next one is parsed, so a failure on the
					// index file leaves the service file already changed.
					cfgDoc = XMLUtils.parseXML(muse_home + INDEX_PATH);
					proxyCfg.changePort(cfgDoc, "/INDEX-CONFIG", "PROXY_PORT", "PROXY_HOST");
					XMLUtils.writeXML(cfgDoc, muse_home + INDEX_PATH);
				}
			}
		} catch (Exception e) {
			if (e instanceof ConfigurationException)    			// don't want to wrap configuration exceptions...
				throw (ConfigurationException)e;

			throw new ConfigurationException("Cannot change configuration: " + ICESerialNumber.getFeature(MUSE_PRODUCT_TO_CONFIGURE).getName(), e);
		}

	}

	public EnrichConfigurator(String muse_home) {
		super(muse_home);

		initialize();

		ConfigurationManager manager = ConfigurationManager.getConfigurationManager();
		manager.registerConfigurationChangeListener(this, ProxyConfigurator.MUSE_PRODUCT_TO_CONFIGURE, new String[]{"Proxy Port change"});

	}

}
