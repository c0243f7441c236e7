package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.IPUtils;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wizard panel that tells the user how to reach the installed Muse Proxy.
 * The port is read from the Muse Proxy configuration file.
 */
public class ProxyCustomisedFinishPanel extends WizardPanel {

	private int proxyPort = -1;
	
	private String pathToMuseProxyXml = "";

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private String description = "";
	
	public ProxyCustomisedFinishPanel() {}

	public void build(WizardBuilderSupport support) {
		super.build(support);
	}

	/**
	 * Returns the port configured under the given element of the Muse Proxy
	 * configuration, or -1 when it is not enabled or cannot be read.
	 */
	public int getProxyPortGeneric(String portType) {		
		int port = -1;
		
		try {						                  
			try {
				// The path is resolved in place, so after the first call the field holds the
				// resolved value; a failed resolve leaves it unchanged and parsing is still
				// attempted.
				pathToMuseProxyXml = resolveString(pathToMuseProxyXml);			
		   } catch(Throwable t) {
		   }			
		   
			Document museProxyXML = XMLUtils.parseXML(pathToMuseProxyXml);						
			Node cfgNode = IPUtils.getConfigurationNode(museProxyXML, portType);					
			
			// A missing node or a non-numeric value throws here or below; the exception is
			// reported and -1 is returned.
			Element attr = (Element) cfgNode;
			String enabledPort = attr.getAttribute("enabled");
			
			// Only the exact lowercase value "true" enables the port; an absent attribute gives an
			// empty string and leaves -1.
			if (enabledPort.equals("true")) {
				port = Integer.parseInt(XMLUtils.getXMLElementValue(cfgNode));												
			}			
		} catch (Exception e) {			
			Util.processException(getServices(), this, e, "err");			
		}
		return port;
	}	
	
	/**
	 * Prefers the plain port and falls back to the SSL port.
	 */
	public int getProxyPort() {				
		int port = getProxyPortGeneric("PORT");
		int ssl_port = getProxyPortGeneric("SSL_PORT"); 
		if (port != -1) {
			proxyPort = port;			
		} else 
			if ((port == -1) && (ssl_port != -1)) {
				proxyPort = ssl_port;											
			}
		
		return proxyPort;
	}

	public String getPathToMuseProxyXml() {
		return pathToMuseProxyXml;
	}

	public void setPathToMuseProxyXml(String pathToMuseProxyXml) {
		this.pathToMuseProxyXml = pathToMuseProxyXml;
	}

	/**
	 * Cleared on entering the panel and set on leaving it, so execute can tell whether the user
	 * passed through the panel.
	 */
	boolean commited = false;
	@Override
	public boolean queryEnter(WizardBeanEvent arg0) {
		commited = false;
		return super.queryEnter(arg0);
	}		
	
	@Override
	public boolean queryExit(WizardBeanEvent arg0) {
		commited = true;
		return true;
	}
	
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	@Override
	public void execute(WizardBeanEvent arg0) {
		// When the panel was skipped (e.g. a silent run) the exit step is still run, except while
		// the wizard is being built.
		if (commited == false) {	
			// not committed through the panel, so run the exit logic here (except at build time)
			if (!Util.isBuildTime()) {
				queryExit(null);
			}
		}
		super.execute(arg0);
	}	
}
