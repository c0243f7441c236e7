/*
 * Keeps the XMLDB URLs in the web peer file (muse_home plus MUSE_PEER_PATH) in step with HTTP
 * server, Tomcat and XMLDB settings. The constructor subscribes this configurator to port, HTTPS
 * and XMLDB host/protocol events. configurationChanged turns each relevant event into an
 * XmldbConfigurator.changeXmldbUrls call with the matching change flag. getChangeObjections
 * objects to disabling HTTPS while a local XMLDB URL in the file still uses https, and
 * resolveChangeObjection answers such an objection by rewriting the URLs. Each of the three
 * methods then also runs the BridgeConfigurator version, so bridge handling stays in force.
 */
package com.soldetix.muse.install.configurations;

import java.util.ArrayList;

public class WebConfigurator extends BridgeConfigurator
{
	/**
	 * Product id of this configurator; it is passed as the objecting product when
	 * XmldbConfigurator builds an HTTPS-disable objection.
	 */
	public static int MUSE_PRODUCT_TO_CONFIGURE = 3;
	public static final String MUSE_PEER_PATH  = "/web/MusePeer.xml";
	public WebConfigurator(String muse_home) throws ConfigurationException
	{
		super(muse_home, MUSE_PEER_PATH, null,"ICE-CONFIG", "NAVIGATION_MANAGER_PORT", "NAVIGATION_MANAGER_HOST", "");
		initialize();
		//subscribe to HTTPServer changes
		ConfigurationManager manager=ConfigurationManager.getConfigurationManager();
		// Only "HTTP Port change" is acted on in configurationChanged; "HTTPS Port change" goes
		// straight to the superclass, and "HTTPS Disable" is handled through the change-objection
		// methods.
		manager.registerConfigurationChangeListener(this,HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE,
											new String[] { "HTTP Port change","HTTPS Port change","HTTPS Disable"});
		manager.registerConfigurationChangeListener(this,XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE,
											new String[] { XmldbConfigurator.XMLDB_PROTOCOL_CHANGED,XmldbConfigurator.XMLDB_HOST_CHANGED});
		// The Tomcat configurator's event names carry a "Tomcat" prefix and differ from the HTTP ones.
		manager.registerConfigurationChangeListener(this,TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE,
											new String[] { "Tomcat Port change","Tomcat HTTPS Port change","Tomcat HTTPS Disable"});
	}
	/**
	 * HTTP and Tomcat port changes rewrite only the port of local URLs, using that server's ports.
	 * XMLDB protocol and host events pass getTriggerSource() as the product, which is whatever
	 * setProtocol last stored, or -1 if setProtocol was never called.
	 */
	public void configurationChanged(int generator, String propertyName) throws ConfigurationException
	{
		try
		{
			//when the port changes, we also have to change the port in XMLDB URL
			if(generator == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
			{
				// Tomcat events reach the next branch instead, because their names carry the
				// "Tomcat" prefix and would not match here.
				if(propertyName.equals("HTTP Port change"))
				{
					XmldbConfigurator xmldbCfg=(XmldbConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
					xmldbCfg.changeXmldbUrls(muse_home + MUSE_PEER_PATH, XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG , HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				}
			}
			else if(generator == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
			{
				if(propertyName.equals("Tomcat Port change"))
				{
					XmldbConfigurator xmldbCfg=(XmldbConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
					xmldbCfg.changeXmldbUrls(muse_home + MUSE_PEER_PATH, XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG , TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				}
			}
			else if(generator == XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
			{
				XmldbConfigurator xmldbCfg=(XmldbConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				// The two checks are independent ifs, but a single event name can match at most
				// one of them.
				if(propertyName.equals(XmldbConfigurator.XMLDB_PROTOCOL_CHANGED))
				xmldbCfg.changeXmldbUrls(muse_home + MUSE_PEER_PATH,XmldbConfigurator.XMLDB_PROTOCOL_CHANGED_FLAG,XmldbConfigurator.getTriggerSource());
				if(propertyName.equals(XmldbConfigurator.XMLDB_HOST_CHANGED))
				xmldbCfg.changeXmldbUrls(muse_home + MUSE_PEER_PATH,XmldbConfigurator.XMLDB_HOST_CHANGED_FLAG,XmldbConfigurator.getTriggerSource());
			}
			// Runs after this class's own handling for every event, including events that matched
			// no branch above.
			super.configurationChanged(generator, propertyName);
		}
		catch(Exception e)
		{
			// A ConfigurationException is passed on unchanged; any other exception is wrapped so
			// callers only ever see ConfigurationException.
			if( e instanceof ConfigurationException)
				throw (ConfigurationException )e;

			throw new ConfigurationException("Cannot change configuration", e);
		}
	}
	/**
	 * Collects this class's own objection first, then appends the superclass's objections.
	 * Example: an "HTTPS Disable" event from the HTTP server, while MusePeer.xml holds a local
	 * https XMLDB URL, yields one XMLDB objection followed by whatever BridgeConfigurator returns.
	 */
	public ChangeObjection[] getChangeObjections(int generator, String propertyName) throws ConfigurationException
	{
		ArrayList cos = new ArrayList();

		if(generator == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
		{
			if(propertyName.equals("HTTPS Disable"))
			{
				ChangeObjection co = XmldbConfigurator.getHTTPSDisableChangeObjection
									 (
										 generator,
										 propertyName,
										 MUSE_PRODUCT_TO_CONFIGURE,
										 muse_home + MUSE_PEER_PATH
									 );
				// getHTTPSDisableChangeObjection returns null when no local URL uses https, and no
				// entry is added in that case.
				if(co != null)
				{
					cos.add(co);
				}
			}
		}
		else if(generator == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
		{
			if(propertyName.equals("Tomcat HTTPS Disable"))
			{
				ChangeObjection co = XmldbConfigurator.getHTTPSDisableChangeObjection
									 (
										 generator,
										 propertyName,
										 MUSE_PRODUCT_TO_CONFIGURE,
										 muse_home + MUSE_PEER_PATH
									 );
				if(co != null)
				{
					cos.add(co);
				}
			}
		}

		// get others change objection;
		ChangeObjection[] cosSuper = super.getChangeObjections(generator, propertyName);

		// Expects the superclass to return an array, which may be empty; a null here would throw
		// NullPointerException.
		for(int i = 0; i < cosSuper.length; i++)
		{
			cos.add(cosSuper[i]);
		}
		return (ChangeObjection[])cos.toArray(new ChangeObjection[cos.size()]);
	}
	/**
	 * Handles only HTTPS-disable objections from the HTTP server or Tomcat; any other objection
	 * goes to the superclass, and the result is false if the superclass does not resolve it
	 * either.
	 */
	public boolean resolveChangeObjection(ChangeObjection co) throws ConfigurationException
	{
		if(co.getGenerator() == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
		{
			if(co.getChangedProperty().equals("HTTPS Disable"))
			{
				XmldbConfigurator	xmldbCfg = (XmldbConfigurator)ConfigurationManager.
												 getConfigurationManager().
												 getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				// The temporary setting is stored before the rewrite because changeXmldbUrls reads
				// isHttpsTempSetting whenever USE_TEMP_SECURE_FLAG is set.
				xmldbCfg.setHttpsTempSetting(false);
				xmldbCfg.changeXmldbUrls(
										 muse_home + MUSE_PEER_PATH,
										 XmldbConfigurator.USE_TEMP_SECURE_FLAG,
										 HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE
										);
				return true;
			}
		}
		else if(co.getGenerator() == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
		{
			if(co.getChangedProperty().equals("Tomcat HTTPS Disable"))
			{
				XmldbConfigurator	xmldbCfg = (XmldbConfigurator)ConfigurationManager.
												 getConfigurationManager().
												 getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				xmldbCfg.setHttpsTempSetting(false);
				xmldbCfg.changeXmldbUrls(
										 muse_home + MUSE_PEER_PATH,
										 XmldbConfigurator.USE_TEMP_SECURE_FLAG,
										 TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE
										);
				return true;
			}
		}
		if(super.resolveChangeObjection(co)) return true;
		return false;
	}
}
