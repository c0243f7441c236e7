/*
 * Reads the XMLDB URL from the factory MuseInfoBase.xml under muse_home, keeps it, and reacts to
 * HTTP, Tomcat and XMLDB configuration changes by asking the XmldbConfigurator to rewrite the URLs
 * in that file, but only when the cached XMLDB host is local. The constructor parses the file
 * first and then registers with the ConfigurationManager singleton for a fixed set of property
 * names per generator. The "HTTPS Disable" properties are not handled in configurationChanged;
 * they go through getChangeObjections, which objects while the local XMLDB URL uses https.
 * resolveChangeObjection then rewrites the URLs and re-reads the file so the cached URL matches
 * it.
 */
package com.soldetix.muse.install.configurations;

import com.soldetix.muse.install.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class modify the <code>MuseInfoBase.xml</code> file from factory.
 **/
public class FactoryConfigurator extends ProductConfigurator {

	public static int MUSE_PRODUCT_TO_CONFIGURE = 16;
	public static final String MUSE_INFO_BASE_PATH = "/factory/MuseInfoBase.xml";
	
	/**
	 * Cached XMLDB URL parsed from the file; it stays null when no XMLDB element with a child node
	 * is found, and then every handler and objection check below does nothing.
	 */
	private XMLDBURL xmldbUrl = null;
	
	/** This method handles the configurations changes made in other configuration objects.
	 * 
	 * @param generator - the code for modified object.
	 * @param propertyName - the changed property.
	 * @throws ConfigurationException - if or modified object configuration are incompatibles or if
	 * 		this configuration cannot support that changes.
	 */
	public void configurationChanged(int generator, String propertyName) throws ConfigurationException {
		// An HTTP or Tomcat port change rewrites the XMLDB URLs tagged with the product that
		// changed, guarded by a non-null cached URL, a local host and an available
		// XmldbConfigurator.
		if (generator == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE) {
			if (propertyName.equals("HTTP Port change") || 
				 propertyName.equals("HTTPS Port change")) {
				XmldbConfigurator xmldbCfg = (XmldbConfigurator)ConfigurationManager
				 	.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				if (xmldbUrl != null && ConfigurationUtils.isHostLocal(xmldbUrl.getHost()) && xmldbCfg != null) {
					xmldbCfg.changeXmldbUrls(muse_home + MUSE_INFO_BASE_PATH, XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG, 
						HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				}
			}
		} else 
		if (generator == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE) {
			if (propertyName.equals("Tomcat Port change") || 
				 propertyName.equals("Tomcat HTTPS Port change")) {
				XmldbConfigurator xmldbCfg = (XmldbConfigurator)ConfigurationManager
				 	.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				if (xmldbUrl != null && ConfigurationUtils.isHostLocal(xmldbUrl.getHost()) && xmldbCfg != null) {
					xmldbCfg.changeXmldbUrls(muse_home + MUSE_INFO_BASE_PATH, XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG, 
						TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				}
			}			
		} else 
		if (generator == XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE) {
			XmldbConfigurator xmldbCfg = (XmldbConfigurator)ConfigurationManager
					.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
			// Tomcat takes precedence: if muse_home/tomcat exists the rewrite is tagged as Tomcat,
			// /http is checked only when it is absent, and if neither directory exists nothing is
			// changed.
			File productFile = new File(muse_home + "/tomcat");
			if (productFile.exists()) {		
				// These two checks are separate ifs, but a property name can match at most one of
				// them, so at most one rewrite happens per event.
				if ( propertyName.equals("XMLDB Protocol Changed") && xmldbUrl != null && ConfigurationUtils.isHostLocal(xmldbUrl.getHost()) ) {		
					xmldbCfg.changeXmldbUrls(muse_home + MUSE_INFO_BASE_PATH, XmldbConfigurator.XMLDB_PROTOCOL_CHANGED_FLAG, 
						TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				}
				
				if ( propertyName.equals("XMLDB Host Changed") && xmldbUrl != null && ConfigurationUtils.isHostLocal(xmldbUrl.getHost()) ) {		
					xmldbCfg.changeXmldbUrls(muse_home + MUSE_INFO_BASE_PATH, XmldbConfigurator.XMLDB_HOST_CHANGED_FLAG, 
						TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				}
			} else {
				productFile = new File(muse_home + "/http");
				
				if (productFile.exists()) {
					if ( propertyName.equals("XMLDB Protocol Changed") && xmldbUrl != null && ConfigurationUtils.isHostLocal(xmldbUrl.getHost()) ) {		
						xmldbCfg.changeXmldbUrls(muse_home + MUSE_INFO_BASE_PATH, XmldbConfigurator.XMLDB_PROTOCOL_CHANGED_FLAG, 
							HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
					}
					
					if ( propertyName.equals("XMLDB Host Changed") && xmldbUrl != null && ConfigurationUtils.isHostLocal(xmldbUrl.getHost()) ) {		
						xmldbCfg.changeXmldbUrls(muse_home + MUSE_INFO_BASE_PATH, XmldbConfigurator.XMLDB_HOST_CHANGED_FLAG, 
							HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
					}
				}
			}
		}
	}
	
	/**
	 * initialize runs before any listener is registered, so xmldbUrl is loaded first; if parsing
	 * fails the constructor throws and nothing is registered.
	 */
	public FactoryConfigurator(String muse_home) throws ConfigurationException {
		super(muse_home);
		initialize();
		ConfigurationManager manager = ConfigurationManager.getConfigurationManager();
		manager.registerConfigurationChangeListener(this, 
				HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE, new String[] {
				"HTTP Port change", 
				"HTTPS Port change",
				"HTTPS Disable"});
		
		manager.registerConfigurationChangeListener(this, 
				XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE, new String[] {
				 "XMLDB Protocol Changed", 
				 "XMLDB Host Changed" });
		
		manager.registerConfigurationChangeListener(this, 
				TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE, new String[] {
				"Tomcat Port change", 
				"Tomcat HTTPS Port change",
				"Tomcat HTTPS Disable"});
	}
	
	private void initialize() throws ConfigurationException {
		try {
			DocumentBuilder builder = XMLUtils.getXMLDocumentBuilder();
			InputSource inputSrc = new InputSource(new FileInputStream(new File(muse_home + MUSE_INFO_BASE_PATH)));
			Document xmlDoc = builder.parse(inputSrc);
			// Uses the first ICE-CONFIG element; if there is none, item(0) is null, and the
			// resulting exception is wrapped below as a ConfigurationException.
			NodeList nodes = xmlDoc.getElementsByTagName("ICE-CONFIG")
					.item(0).getChildNodes();
			// Children are walked backwards, so when several XMLDB elements exist the one first in
			// document order is assigned last and wins.
			for (int i = nodes.getLength() - 1; i >= 0; i--) {
			  Node n = nodes.item(i);
			  String nodeName = n.getNodeName();
			  if (nodeName != null) {				  
			  	if (nodeName.equals("XMLDB")) {
			  		NodeList childs = n.getChildNodes();
			  		// Takes the value of the element's first child, e.g. the text of
			  		// <XMLDB>url</XMLDB>; an empty XMLDB element leaves the previous value in
			  		// place.
			  		if (childs.getLength() > 0) this.xmldbUrl = new XMLDBURL(childs.item(0).getNodeValue());
			  	}
			  }
			}
		} catch (Exception e) {
			// A ConfigurationException is rethrown unchanged; any other failure, such as a missing
			// file or bad XML, is wrapped with the file path.
			if (e instanceof ConfigurationException) throw (ConfigurationException)e;
			throw new ConfigurationException("Cannot parse " + muse_home + MUSE_INFO_BASE_PATH, e);
		}
	}
	
	/**
	 * Returns an empty array when nothing conflicts, never null; at most one objection is produced
	 * per call.
	 */
	public ChangeObjection[] getChangeObjections(int generator, String propertyName) {
		ArrayList cos = new ArrayList();
		if (generator == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE) {
			// Example: "HTTPS Disable" while the cached URL has a local host and protocol "https"
			// (any case) yields one objection naming this configurator.
			if (propertyName.equals("HTTPS Disable") &&
				xmldbUrl != null && ConfigurationUtils.isHostLocal(xmldbUrl.getHost()) && 
				xmldbUrl.getProtocol().equalsIgnoreCase("https")) {
				cos.add(new ChangeObjection(generator, propertyName, 
					MUSE_PRODUCT_TO_CONFIGURE, "XMLDB uses HTTPS protocol",
					"Use HTTP protocol from XMLDB"));
			}
		} else 
		if (generator == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE) {
			if (propertyName.equals("Tomcat HTTPS Disable") &&
				xmldbUrl != null && ConfigurationUtils.isHostLocal(xmldbUrl.getHost()) && 
				xmldbUrl.getProtocol().equalsIgnoreCase("https")) {
				cos.add(new ChangeObjection(generator, propertyName, 
					MUSE_PRODUCT_TO_CONFIGURE, "XMLDB uses Tomcat HTTPS protocol",
					"Use Tomcat protocol from XMLDB"));
			}
		}
		return (ChangeObjection[])cos.toArray(new ChangeObjection[] {});
	}
	
	/**
	 * Returns true only when it actually rewrote the URLs; a non-matching generator or property,
	 * or any failed guard, returns false with no change.
	 */
	public boolean resolveChangeObjection(ChangeObjection co) throws ConfigurationException {
		if (co.getGenerator() == HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE) {
			if (co.getChangedProperty().equals("HTTPS Disable")) {
				XmldbConfigurator xmldbCfg = (XmldbConfigurator)ConfigurationManager
			 		.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				if (xmldbCfg != null && xmldbUrl != null &&
					xmldbUrl.getProtocol().equalsIgnoreCase("https") && ConfigurationUtils.isHostLocal(xmldbUrl.getHost())) {		
					// The XMLDB configurator's HTTPS setting is turned off before the URLs in the
					// file are rewritten.
					xmldbCfg.setHttpsTempSetting(false);
					xmldbCfg.changeXmldbUrls(muse_home + MUSE_INFO_BASE_PATH, 9, 
						HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
					// Re-reads the file so the cached xmldbUrl reflects the rewritten protocol and
					// later objection checks use the new value.
					initialize();
					return true;
				}
			}
		} else 
		if (co.getGenerator() == TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE) {
			if (co.getChangedProperty().equals("Tomcat HTTPS Disable")) {
				XmldbConfigurator xmldbCfg = (XmldbConfigurator)ConfigurationManager
					.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
				if (xmldbCfg != null && xmldbUrl != null &&
					 xmldbUrl.getProtocol().equalsIgnoreCase("https") && ConfigurationUtils.isHostLocal(xmldbUrl.getHost())) {		
					xmldbCfg.setHttpsTempSetting(false);
					xmldbCfg.changeXmldbUrls(muse_home + MUSE_INFO_BASE_PATH, 9, 
						TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
					initialize();
					return true;
				}
			}
		}
		return false;
	}
}
