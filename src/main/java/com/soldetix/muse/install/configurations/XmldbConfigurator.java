/*
 * Rewrites XMLDB URLs held in configuration files so they follow the HTTP server, Tomcat and XMLDB
 * host and protocol settings. It also reports whether disabling HTTPS would clash with a local
 * https XMLDB URL. setProtocol and setHost store the wanted protocol, host and port in instance
 * fields and then fire an XMLDB event through ConfigurationManager. Listeners such as
 * WebConfigurator respond by calling changeXmldbUrls with a bitmask of what changed. The
 * constructor subscribes to HTTP and Tomcat events so that a port change is also written into
 * xmldbUtil.xml.
 */
package com.soldetix.muse.install.configurations;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.utils.ConfigurationItem;
import com.soldetix.muse.install.utils.ConfigurationItemFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class XmldbConfigurator extends ProductConfigurator
{
	/**
	 * Product id used as the generator of the XMLDB events fired by setProtocol and setHost, and
	 * for the feature name in the protocol error message.
	 */
	public static int MUSE_PRODUCT_TO_CONFIGURE = 20;
	//change protocol
	public static final String XMLDB_PROTOCOL_CHANGED = "XMLDB Protocol Changed";
	//change host
	public static final String XMLDB_HOST_CHANGED = "XMLDB Host Changed";
	//change/replace protocol
	public static final int XMLDB_PROTOCOL_CHANGED_FLAG = 0x1;
	//change/replace host
	public static final int XMLDB_HOST_CHANGED_FLAG	= 0x2;
	//change/replace port only
	public static final int XMLDB_PORT_CHANGED_FLAG	= 0x4;
	//use the temporary HTTPS setting
	public static final int USE_TEMP_SECURE_FLAG = 0x8;

	/**
	 * Relative to muse_home; this is the file whose port is refreshed on HTTP or Tomcat port
	 * changes.
	 */
	public static final String XMLDB_UTIL_PATH = "/xmldb/xmldbUtil.xml";

	/**
	 * Static, so it is shared by every instance. It stays at -1 until setProtocol stores the
	 * caller's product id, and listeners read it back through getTriggerSource.
	 */
	private static int triggerSource = -1;

	public XmldbConfigurator(String muse_home)
	{
		super(muse_home);

		//subscribe to HTTPConfigurator events
		ConfigurationManager manager=ConfigurationManager.getConfigurationManager();
		manager.registerConfigurationChangeListener(this,HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE,
                                                    new String[] { "HTTP Port change","HTTPS Port change","HTTPS Disable"});

        //subscribe to TomcatConfigurator events
		manager.registerConfigurationChangeListener(this,TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE,
                                                    new String[] { "Tomcat Port change","Tomcat HTTPS Port change", "Tomcat HTTPS Disable"});
    }

	/**
	 * Of the events subscribed in the constructor, only the two plain port changes do anything
	 * here; the HTTPS port and HTTPS disable events arrive and are ignored.
	 */
	public void configurationChanged(int generator, String propertyName) throws ConfigurationException
	{
		if(generator == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
		{
			//when the port changes, we also have to change the port in XMLDB URL
			if(propertyName.equals("HTTP Port change"))
			{
				HTTPConfigurator httpCfg=(HTTPConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				httpCfg.setPropertyHttpPort(muse_home + XMLDB_UTIL_PATH);
			}
		}
		else if(generator == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
		{
			//when the port changes, we also have to change the port in XMLDB URL
			if(propertyName.equals("Tomcat Port change"))
			{
				TomcatConfigurator tomcatCfg = (TomcatConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				tomcatCfg.setPropertyHttpPort(muse_home + XMLDB_UTIL_PATH);
			}
		}
	}

	/**
	 * reads the XMLDB URL from the specified file
	 */
	public static String getXMLDBUrl(String filename, String identifier) throws ConfigurationException
	{
			// Returns only the first value that matches identifier in the file.
			ConfigurationItem cfgItem=ConfigurationItemFactory.
										  getConfigurationItem(filename,identifier);
			cfgItem.startSearchConfigurationItems();
			return cfgItem.getNextConfigurationItemValue();
	}

	/**
	 * changes the XMLDB URL in a specified file
	 * @param filename the file path where the change is done
	 * @param productToConfigure the product whose ports and protocol are used
	 */
	public void changeXmldbUrls(String filename, int changeFlags, int productToConfigure) throws ConfigurationException
	{
		// The change flags are bits that can be combined, e.g.
		// XMLDB_HOST_CHANGED_FLAG|XMLDB_PROTOCOL_CHANGED_FLAG = 3. If Tomcat is the product and
		// muse_home/tomcat does not exist, the method returns before touching the file.
		HTTPConfigurator httpCfg = (HTTPConfigurator)ConfigurationManager.getConfigurationManager().
												   getProductConfigurator(HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
		TomcatConfigurator tomcatCfg = (TomcatConfigurator)ConfigurationManager.getConfigurationManager().
												   getProductConfigurator(TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);

		if(productToConfigure == USE_TEMP_SECURE_FLAG)
		{
			File productFile = new File(muse_home+"/http");
			if(productFile.exists() == false) return;
		}
		if(productToConfigure == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
		{
			File productFile = new File(muse_home + "/tomcat");
			if(productFile.exists() == false) return;
		}

		try
		{
			int newPort = -1;
			String newHost = null;
			String newProcol = null;

			boolean portChanged = ((changeFlags & XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG) != 0);
			boolean hostChanged = ((changeFlags & XmldbConfigurator.XMLDB_HOST_CHANGED_FLAG) != 0);
			boolean procolChanged = ((changeFlags & XmldbConfigurator.XMLDB_PROTOCOL_CHANGED_FLAG) != 0);

			// Files ending in jaas.config are searched with a different item identifier than every
			// other file.
			boolean isJaasConfig=filename.endsWith("jaas.config");
			String configurationItemIdentifier= "XMLDB";
			if (isJaasConfig) configurationItemIdentifier="xmldbLocation|xmldbURL";

			ConfigurationItem cfgItem=ConfigurationItemFactory.
										  getConfigurationItem(filename,configurationItemIdentifier);
			// Searching and changing are both started before the loop. Every value read must be
			// written back through changeLastConfigurationItemValue, even when it is left
			// unchanged, and nothing reaches the file until commitChanges.
			cfgItem.startSearchConfigurationItems();
			cfgItem.startChanging();
			String xmldbURL;

			while((xmldbURL=cfgItem.getNextConfigurationItemValue())!=null)
			{
				// The URL's current scheme is the default for ssl; a protocol change below
				// overrides it.
				boolean ssl = (xmldbURL.indexOf("https://") != -1);

				// A host change takes the host and port stored by setHost and forces a protocol
				// rewrite too. The port lookup further down is then skipped, so the port from
				// setHost is kept.
				if(hostChanged)
				{
					newHost =  hostName;
					newPort = port;
					procolChanged = true;
				}

				if(procolChanged)
				{
					// Without the temporary flag the protocol comes from isHttps; with the flag it
					// comes from isHttpsTempSetting. Either source still at -1 means the protocol
					// is unknown, and the whole change fails.
					if (
						((this.getIsHttps() < 0) &&
						((changeFlags & USE_TEMP_SECURE_FLAG) == 0)) ||
						(((changeFlags & USE_TEMP_SECURE_FLAG) != 0) &&
						(isHttpsTempSetting < 0))
					   )
					{
						throw new ConfigurationException("Cannot determine protocol for product " +
								ICESerialNumber.getFeature(MUSE_PRODUCT_TO_CONFIGURE).getName() +
								" in file " + filename, null);
					}
					else
					{
						if((changeFlags & USE_TEMP_SECURE_FLAG) != 0)
						{
							ssl = (isHttpsTempSetting == 1);
						}
						else
						{
							ssl = (isHttps == 1);
						}
						// A protocol change also sets portChanged, because switching between http
						// and https means a different server port.
						if(productToConfigure == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
							newProcol = TomcatConfigurator.getProtocolName( ssl );
						else
							newProcol = HTTPConfigurator.getProtocolName( ssl);
						portChanged = true;
					}
				}

				if(portChanged && hostChanged == false)
				{
					if(productToConfigure==TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE)
					{
						if( ssl)
							newPort = tomcatCfg.getHttpsPort();
						else
							newPort = tomcatCfg.getTomcatPort();
					}
					else
					{
						if( ssl)
							newPort = httpCfg.getHttpsPort();
						else
							newPort = httpCfg.getHTTPPort();
					}
				}

				URL newXmldbUrl = null;
				XMLDBURL newXmldbdXMLDBURL = null;

				try
				{
					// Strings that java.net.URL rejects are parsed as XMLDBURL instead. A URL
					// whose host is not local is written back as it was and skipped.
					newXmldbUrl = new URL(xmldbURL);
					if(ConfigurationUtils.isHostLocal(newXmldbUrl.getHost()) == false)
					{
						cfgItem.changeLastConfigurationItemValue(xmldbURL);
						continue;
					}
				}
				catch(Exception ex)
				{
					newXmldbdXMLDBURL =  new XMLDBURL(xmldbURL);

					if(ConfigurationUtils.isHostLocal(newXmldbdXMLDBURL.getHost()) == false)
					{
						cfgItem.changeLastConfigurationItemValue(xmldbURL);
						continue;
					}
				}
				// newXmldbdXMLDBURL is non-null only when java.net.URL failed, so the same parser
				// that read the value also rebuilds it.
				if(newXmldbdXMLDBURL != null)
				{
					newXmldbdXMLDBURL = ConfigurationUtils.changeUrl(newXmldbdXMLDBURL,newProcol,newHost,newPort);
					cfgItem.changeLastConfigurationItemValue(newXmldbdXMLDBURL.toString());
				}
				else
				{
					newXmldbUrl = ConfigurationUtils.changeUrl(newXmldbUrl,newProcol,newHost,newPort);
					cfgItem.changeLastConfigurationItemValue(newXmldbUrl.toString());
				}
			}
			// Reached only if every value was processed; an exception in the loop leaves the file
			// uncommitted.
			cfgItem.commitChanges();
		}
		catch(Exception ex)
		{
			if(ex instanceof ConfigurationException)
					throw (ConfigurationException)ex;
			throw new ConfigurationException("Cannot change XMLDB URL in file: " + filename, ex);
		}
	}

	/**
	 * Three states: -1 means not yet set, 1 means https and 0 means http. It is read when a
	 * protocol or host change is applied.
	 */
	int isHttps = -1;
	private int isHttpsTempSetting = -1;

	/**
	 * Both isHttps and the static triggerSource are stored before the event is fired, so listeners
	 * that call changeXmldbUrls see the new values.
	 */
	public void setProtocol(boolean https, int triggerSource) throws ConfigurationException
	{
		if (https)isHttps = 1;
		else isHttps = 0;

		XmldbConfigurator.triggerSource = triggerSource;
		ConfigurationManager.getConfigurationManager().configurationChanged(MUSE_PRODUCT_TO_CONFIGURE,XMLDB_PROTOCOL_CHANGED);
	}

	public int getIsHttps()
	{
		return this.isHttps;
	}

	private String hostName = null;
	public String getHostName()
	{
		return hostName;
	}

	public int port = -1;

	public int getPort()
	{return port;}

	/**
	 * For a local host the port argument is ignored, and the port comes from the HTTP server
	 * configurator (its HTTPS port when ssl is true). Only a remote host keeps the port the caller
	 * gave.
	 */
	public void setHost(String newHost, boolean ssl, int port)throws ConfigurationException
	{
		if(ConfigurationUtils.isHostLocal(newHost))
		{
			HTTPConfigurator httpCfg = (HTTPConfigurator)ConfigurationManager.getConfigurationManager().
												   getProductConfigurator(HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
			if(ssl)
			{
				int httpsPort = httpCfg.getHttpsPort();
				// A negative HTTPS port from the HTTP configurator is taken to mean SSL is off, so
				// the call fails before any field changes.
				if(httpsPort < 0)
				{
					throw new ConfigurationException("SSL is not enabled in HTTP Server", null);
				}
				this.port = httpsPort;
			}
			else
			{
				this.port = httpCfg.getHTTPPort();
			}
		}
		else
		{
			this.port = port;
		}
		this.hostName = newHost;
		if( ssl) isHttps = 1;
		if(  ssl==false ) isHttps = 0;
		ConfigurationManager.getConfigurationManager().
				configurationChanged(MUSE_PRODUCT_TO_CONFIGURE,XMLDB_HOST_CHANGED);
	}

	/**
	 * Never raises an objection, and returns null rather than an empty array.
	 */
	public ChangeObjection[] getChangeObjections(int generator, String propertyName)
	{
		return null;
	}
	public boolean resolveChangeObjection(ChangeObjection co)
	{
		return false;
	}

	/**
	 * Stores the protocol that changeXmldbUrls uses when USE_TEMP_SECURE_FLAG is set, as 1 or 0
	 * like isHttps.
	 */
	public void setHttpsTempSetting(boolean isHttps)
	{
		if(isHttps)
		{
			this.isHttpsTempSetting  = 1;
		}
		else
		{
			this.isHttpsTempSetting  = 0;
		}
	}

	public static ChangeObjection getHTTPSDisableChangeObjection(
																 int generator,
																 String propertyName,
																 int MUSE_PRODUCT_TO_CONFIGURE,
																 String cfgFilePath)
																 throws ConfigurationException
	{
		boolean isJaasConfig=cfgFilePath.endsWith("jaas.config");
		String configurationItemIdentifier= "XMLDB";
		if (isJaasConfig) configurationItemIdentifier="xmldbLocation|xmldbURL";

		ConfigurationItem cfgItem = ConfigurationItemFactory.getConfigurationItem(cfgFilePath, configurationItemIdentifier);
		String[] urls = cfgItem.getConfigurationItemValues();
		// Scans from the last URL to the first and returns at the first local https URL it finds.
		// Non-local URLs, and local http URLs, never raise an objection.
		for(int i = urls.length -1; i >= 0; i--)
		{
			String host = null;
			String protocol = null;
			try
			{
				URL url = new URL(urls[i]);
				host = url.getHost();
				protocol = url.getProtocol();
			}
			catch(Exception e)
			{
				// Values that java.net.URL rejects are parsed as XMLDBURL; if that parse also
				// fails, the whole check fails with a ConfigurationException.
				try
				{
					XMLDBURL xmldburl = new XMLDBURL(urls[i]);
					host = xmldburl.getHost();
					protocol = xmldburl.getProtocol();
				}
				catch (MalformedURLException ex)
				{
					throw new ConfigurationException("Cannot parse the XMLDB URL from file " + cfgFilePath + ":"+ urls[i], e);
				}
			}
			if(ConfigurationUtils.isHostLocal(host))
			{
				if(protocol.equalsIgnoreCase("https"))
				{
					return (new ChangeObjection(
												generator,
												propertyName,
												MUSE_PRODUCT_TO_CONFIGURE,
												"HTTPS protocol is used in XMLDB URL",
												"Use HTTP protocol"
											   )
							);
				}
			}
		}
		// A null result means disabling HTTPS is acceptable for this file.
		return null;
	}

	public static int getTriggerSource()
	{
		return triggerSource;
	}
}
