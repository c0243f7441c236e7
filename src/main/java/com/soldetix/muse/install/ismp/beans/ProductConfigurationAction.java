/*
 * Captures a product's entries from the MUSE configuration files at build time, then writes those
 * entries into the installed files on install and deletes them on uninstall. build resolves
 * MUSE_HOME and finds the keystore path and password in the product's own configuration document.
 * It then loads entries from the keystore, contexts.xml, server.xml and the two JAAS policy files
 * into the String[] fields, and registers the classes those document types need. The same fields,
 * exposed through getters and setters, carry those values to install and uninstall. Those two
 * methods first recompute muse_home from the install location. Each file step has its own try
 * block, so a failing step is reported through Util.processException and the later steps still
 * run.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.ContextsXmlUserDocument;
import com.soldetix.muse.install.configurations.documents.JaasPolicyDocument;
import com.soldetix.muse.install.configurations.documents.KeystoreUserDocument;
import com.soldetix.muse.install.configurations.documents.MuseUsersDocument;
import com.soldetix.muse.install.configurations.documents.ServerXmlUserDocument;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;

import java.io.File;

/**
 * Performs the product config file(s) modifications.
 */

public class ProductConfigurationAction extends com.installshield.product.ProductAction {

    // global properties section
    String muse_home = null;

    /**
     * Entry arrays filled by build and consumed by install and uninstall. Null means build
     * captured nothing for that file, and most install and uninstall steps check for null or empty
     * before touching a file.
     */
    private String[] httpConfContextsXmlUserEntries = null;
    private String[] keystoreUserEntries = null;
    private String[] museJaasPolicyEntries = null;
    private String[] tomcatJaasPolicyEntries = null;
    private String[] tomcatServerXmlConnectorEntries = null;
    private String[] tomcatServerXmlContextEntries = null;

    private String productName;

    /**
     * Starts as "" so path building still works if setProductName is never called. It is only
     * updated by setProductName, which keeps it as the lowercase form of productName.
     */
    private String productNameLower = "";
    
    /**
     * Path of the product's configuration document, relative to muse_home/productNameLower. A name
     * ending in ".properties" supplies only a password, never a keystore path.
     */
    private String productConfigurationDocumentFileName= null;
    /**
     * When set, build also captures contexts.xml and server.xml entries for this context path.
     */
    private String productContextPath= null;
    /**
     * Name of the element under the configuration document's root that holds the keystore path as
     * text and the password as its password attribute.
     */
    private String keystoreNode= null;

    public ProductConfigurationAction() {    	
    }
    
    
    /**
     * Builds muse_home/productNameLower/configPath and reads the keystore password from it. For a
     * .properties file it takes the keyStorePassword property; for XML it takes the password
     * attribute of the first root/keystoreNode element. Example: muse_home "/opt/m", "use/ice",
     * "ICECore.xml", node "KEYSTORE" gives the file "/opt/m/use/ice/ICECore.xml" and the XPath
     * "<root>/KEYSTORE/attribute::password". It returns "" when configPath is null or empty, the
     * XML file is missing, or the property or node is absent.
     */
    private String getKeystorePass(String configPath, String productNameLower, String keystoreNode) throws org.xml.sax.SAXException, java.io.IOException, javax.xml.transform.TransformerException {
    	String keystorePass = "";
    	
	    if (configPath != null && configPath.length() > 0) {
	    
	        String productConfigurationDocumentFilePath = new StringBuffer(muse_home)
	        									          		 .append("/")
	        									          		 .append(productNameLower)
	        									          		 .append("/")
	        									          		 .append(configPath)
	        									          		 .toString();
	        
	        if (configPath != null && configPath.endsWith(".properties")) {
	        	java.util.Properties props = new java.util.Properties();
	        	// This branch does not check that the file exists, so a missing .properties file
	        	// throws an IOException to the caller's catch block.
	        	props.load(new java.io.FileInputStream(new File(productConfigurationDocumentFilePath)));
	        	
	        	String pass = props.getProperty("keyStorePassword");
	        	
		        if (pass != null)
		        	keystorePass = pass;	        	
	        }
	        else {
		        File configFile = null;
		        
		        configFile = new File(productConfigurationDocumentFilePath);

		        if (configFile.exists())
		        {
		            org.w3c.dom.Document productCfg = com.soldetix.muse.install.utils.XMLUtils.parseXML(productConfigurationDocumentFilePath);
		            String rootNodeStr = productCfg.getDocumentElement().getNodeName();
		            
				    org.w3c.dom.traversal.NodeIterator nodeIterator = null;
				    org.w3c.dom.Node node = null;
				    // The XPath starts from the document's actual root element name, so it works
				    // whatever the root is called.
				    nodeIterator = org.apache.xpath.XPathAPI.selectNodeIterator(productCfg, rootNodeStr+"/"+keystoreNode+"/attribute::password");
				    
				    if ((node = nodeIterator.nextNode()) != null)
				    {
				    	keystorePass = com.soldetix.muse.install.utils.XMLUtils.getXMLElementValue(node);
				    }
		        }
	        }
	    }
    	
    	return keystorePass;    	
    }
    
    /**
     * Returns the text of the first keystoreNode element, with a placeholder prefix expanded.
     * Returns "" when configPath is empty or names a properties file, the file is missing, or the
     * node is absent.
     */
    private String getKeystorePath(String configPath, String productNameLower, String keystoreNode) throws org.xml.sax.SAXException, java.io.IOException, javax.xml.transform.TransformerException {
    
    	String keystorePath = "";
    	
	    if (configPath != null && configPath.length() > 0) {
	    
	        String productConfigurationDocumentFilePath = new StringBuffer(muse_home)
						          										.append("/")
						          										.append(productNameLower)
						          										.append("/")
						          										.append(configPath).toString();
	        
	        File configFile = null;
	        
	        configFile = new File(productConfigurationDocumentFilePath);

	        // A .properties document holds no keystore path, so it is skipped and "" is returned.
	        if (configFile.exists() && !configPath.endsWith(".properties"))
	        {
	            org.w3c.dom.Document productCfg = com.soldetix.muse.install.utils.XMLUtils.parseXML(productConfigurationDocumentFilePath);
	            String rootNodeStr = productCfg.getDocumentElement().getNodeName();
	            
			    org.w3c.dom.traversal.NodeIterator nodeIterator = null;
			    org.w3c.dom.Node node = null;
			    nodeIterator = org.apache.xpath.XPathAPI.selectNodeIterator(productCfg, rootNodeStr+"/"+keystoreNode);
			    
			    if ((node = nodeIterator.nextNode()) != null)
			    {
			    	keystorePath = com.soldetix.muse.install.utils.XMLUtils.getXMLElementValue(node);
			    }
			    
			    // Only the first placeholder is expanded, and any text before it is dropped.
			    // Example: with muse_home "/opt/m", "${MUSE_HOME}/conf/ks" becomes
			    // "/opt/m/conf/ks", and "${ICE_HOME}/ice.keystore" becomes
			    // "/opt/m/use/ice/ice.keystore". ${MUSE_HOME} is tested first.
			    if (keystorePath.indexOf("${MUSE_HOME}") != -1)
					keystorePath = muse_home + keystorePath.substring(keystorePath.indexOf("${MUSE_HOME}") + "${MUSE_HOME}".length());
			    else if (keystorePath.indexOf("${ICE_HOME}") != -1)
					keystorePath = muse_home + "/use/ice" + keystorePath.substring(keystorePath.indexOf("${ICE_HOME}") + "${ICE_HOME}".length());
			    
	        }
        
	    }

    	return keystorePath;    	
    }

    public void build(com.installshield.product.ProductBuilderSupport support) {
    	
    	try {
    		// At build time MUSE_HOME comes from the $A(MUSE_HOME) expression. If resolving
    		// throws, the error is ignored and muse_home keeps its previous value.
    		muse_home = resolveString("$A(MUSE_HOME)");
    	}
    	catch(Throwable e) {
    		
    	}
    	
    	try {
	    	// The keystore entry is captured only when the product document yields a path. The
	    	// entry loaded is "<product>-bridge"; for example, product name "Foo" gives
	    	// "foo-bridge".
	    	String keystorePath = getKeystorePath(productConfigurationDocumentFileName, productNameLower, keystoreNode);
	    	
	    	if (keystorePath != null && keystorePath.length() > 0) {
		    	KeystoreUserDocument keystoreUserDoc = new KeystoreUserDocument(keystorePath, getKeystorePass(productConfigurationDocumentFileName, productNameLower, keystoreNode));
		    	
		    	keystoreUserDoc.loadUserEntry(productNameLower + "-bridge");
		    	this.keystoreUserEntries = keystoreUserDoc.getAlternateStringLoadedUserEntries();
	    	}

	    	// contexts.xml and server.xml are captured only when a context path is configured, and
	    	// each file only if it exists at build time.
	    	if (productContextPath != null && productContextPath.length() > 0) {
		    	// configure contexts.xml document
			    	String httpContextPath = muse_home + "/http/conf/contexts.xml";
			    	
			    	File httpContextFile = new File(httpContextPath);
			    	if (httpContextFile.exists()) {
				    	ContextsXmlUserDocument contextsUserDoc = new ContextsXmlUserDocument(httpContextPath);
				    	contextsUserDoc.loadUserEntry(productContextPath);
				    	this.httpConfContextsXmlUserEntries = contextsUserDoc.getAlternateStringLoadedUserEntries();
			    	}
			    	
			    // configure server.xml document
			    	String tomcatServerPath = muse_home + "/tomcat/conf/server.xml";
			    	
			    	File tomcatServerFile = new File(tomcatServerPath);
			    	if (tomcatServerFile.exists()) {
				    	ServerXmlUserDocument serverUserDoc = new ServerXmlUserDocument(tomcatServerPath);
				    	serverUserDoc.loadUserEntry(productContextPath);
				    	// server.xml yields two separate arrays, connectors and contexts, which
				    	// install writes back separately.
				    	this.tomcatServerXmlConnectorEntries = serverUserDoc.getConnectorEntriesAsStringArray();
				    	this.tomcatServerXmlContextEntries = serverUserDoc.getContextEntriesAsStringArray();
			    	}
	    	}
	    	
	    	// Both policy files are read without an existence check. An exception here jumps to
	    	// the catch, which also skips the required-import registration below.
	    	JaasPolicyDocument musePolicy = new JaasPolicyDocument(muse_home+"/aas/java.muse.policy");
	    	// getFileEntries loads this product's entries into the document, and the next line
	    	// reads them back as strings.
	    	musePolicy.getFileEntries(productNameLower);
	    	this.museJaasPolicyEntries = musePolicy.getAlternateStringLoadedUserEntries();
	    	
	    	JaasPolicyDocument tomcatPolicy = new JaasPolicyDocument(muse_home + "/aas/java.tomcat.policy");
	    	tomcatPolicy.getFileEntries(productNameLower);
	    	this.tomcatJaasPolicyEntries = tomcatPolicy.getAlternateStringLoadedUserEntries();
    	
	        String[] imports = null;
	        
	        // Adds each class the document types need at install time to the build through
	        // Util.addRequiredClass. A null array adds nothing.
	        imports=KeystoreUserDocument.getRequiredImports();
	        for(int i = 0; imports != null && i < imports.length; i ++) {
	            Util.addRequiredClass(this,support,imports[i]);
	        }            
	        
	        imports=ContextsXmlUserDocument.getRequiredImports();
	        for(int i = 0; imports != null && i < imports.length; i ++) {
	            Util.addRequiredClass(this,support,imports[i]);
	        }            
	        
	        imports=JaasPolicyDocument.getRequiredImports();
	        for(int i = 0; imports != null && i < imports.length; i ++) {
	            Util.addRequiredClass(this,support,imports[i]);
	        }
      	} catch (Exception e) {
            Util.processException(getServices(),this,e,"err");
    	}
    	
        // These calls sit outside the try, so they run even when capturing entries failed, and
        // they come before super.build.
        Util.addBeanLocalImports(this,support);
        XMLUtils.addImportsToArchive(this,support);
        super.build(support);
    }
    
    public void install(com.installshield.product.ProductActionSupport support)
    throws com.installshield.product.ProductException {
    	
        try {
            // Install and uninstall use the actual install location, not the MUSE_HOME value used
            // during build.
            muse_home = resolveString("$P(absoluteInstallLocation)");
        }
        catch(Throwable e) {
        }
    	
    	
    	// configure keystore document
    	try {
	    	// The keystore is located through the KEYSTORE node of use/ice/ICECore.xml. Entries
	    	// are written to muse_home/use/ice/ice.keystore, opened with the password from that
	    	// same document, but only if build captured any entries.
	    	String keystorePath = getKeystorePath("ICECore.xml", "use/ice", "KEYSTORE");

	    	if (keystorePath != null && keystorePath.length() > 0) {
		    	if (keystoreUserEntries != null && keystoreUserEntries.length > 0) {
			    	KeystoreUserDocument keystoreUserDoc = new KeystoreUserDocument(muse_home+"/use/ice/ice.keystore", getKeystorePass("ICECore.xml", "use/ice", "KEYSTORE"));
			    	keystoreUserDoc.setUserEntries(keystoreUserEntries, keystoreUserDoc.getDefaultOverwriteOption());
			    	keystoreUserDoc.save();
		    	}
	    	}
    	}
    	catch (Exception e) {
            Util.processException(getServices(),this,e,"err");    		
		}
    	
    	// configure contexts.xml document
    	try {
    	   // contexts.xml is written only if the http directory exists and build captured at least
    	   // one entry.
    	   File httpFile = new File(muse_home+"/http");
    	   if (httpFile.exists()) {
		    	if (httpConfContextsXmlUserEntries != null && httpConfContextsXmlUserEntries.length > 0) {
			    	ContextsXmlUserDocument contextsUserDoc = new ContextsXmlUserDocument(muse_home+"/http/conf/contexts.xml");
			    	contextsUserDoc.setUserEntries(httpConfContextsXmlUserEntries, contextsUserDoc.getDefaultOverwriteOption());
			    	contextsUserDoc.save();
		    	}
    	   }
    	}
    	catch (Exception e) {
            Util.processException(getServices(),this,e,"err");
    	}
    	
    	// configure server.xml document
    	try {
    	File tomcatFile = new File(muse_home+"/tomcat");
    	   if (tomcatFile.exists()) {
		    	// Both server.xml arrays must be non-null; unlike the other steps, empty arrays
		    	// are still written.
		    	if (tomcatServerXmlContextEntries != null &&
		    	    tomcatServerXmlConnectorEntries != null) {
			    	ServerXmlUserDocument serverUserDoc = new ServerXmlUserDocument(muse_home+"/tomcat/conf/server.xml");
			    	serverUserDoc.setConnectorEntries(this.tomcatServerXmlConnectorEntries, serverUserDoc.getDefaultOverwriteOption());
			    	serverUserDoc.setContextEntries(this.tomcatServerXmlContextEntries, serverUserDoc.getDefaultOverwriteOption());
			    	serverUserDoc.save();
		    	}
    	   }
      	}
      	catch (Exception e) {
            Util.processException(getServices(),this,e,"err");
    	}
      	
      	// configure MUSE Jaas Policy
      	try {
	    	// The MUSE policy is written without checking the file or the entries; any failure is
	    	// reported by the catch and install continues.
	    	JaasPolicyDocument musePolicy = new JaasPolicyDocument(muse_home+"/aas/java.muse.policy");
	    	musePolicy.setUserEntries(this.museJaasPolicyEntries, musePolicy.getDefaultOverwriteOption());
	    	musePolicy.save();
      	}
      	catch (Exception e) {
            Util.processException(getServices(),this,e,"err");
    	}
      	
      	// configure Tomcat jaas policy
      	try {
      		// The Tomcat policy is written only when the tomcat directory exists; the policy file
      		// itself is not checked.
      		File tomcatFile = new File(muse_home+"/tomcat");
      		if (tomcatFile.exists()) {
		    	JaasPolicyDocument tomcatPolicy = new JaasPolicyDocument(muse_home + "/aas/java.tomcat.policy");
		    	tomcatPolicy.setUserEntries(this.tomcatJaasPolicyEntries, tomcatPolicy.getDefaultOverwriteOption());
		    	tomcatPolicy.save();
      		}
      	}
    	catch (Exception e) {
            Util.processException(getServices(),this,e,"err");
    	}
      	
        super.install(support);
    }
    
    /**
     * Runs the framework's replace first, then a full install so the captured entries are applied
     * again.
     */
    public void replace(
    com.installshield.product.ProductAction oldAction,
    com.installshield.product.ProductActionSupport support) 
    throws com.installshield.product.ProductException {
        super.replace(oldAction,support);
	    install(support);
    }
    
    public void uninstall(com.installshield.product.ProductActionSupport support)
        throws com.installshield.product.ProductException {
        
        
        try {
             muse_home = "d:\\muse";
           
            muse_home = resolveString("$P(absoluteInstallLocation)");
        }
        catch(Throwable e) {
        }
        
        
        try {

        	// Uninstall removes entries by user: getUsersFromUserUserIDEntries turns the captured
        	// entries into users, and the document deletes those users. Each step is gated on its
        	// captured entries, as in install.
        	if (keystoreUserEntries != null && keystoreUserEntries.length > 0) {
	            KeystoreUserDocument keystoreUserDoc = new KeystoreUserDocument(muse_home+"/use/ice/ice.keystore", getKeystorePass("ICECore.xml", "use/ice", "KEYSTORE"));
	            
	            keystoreUserDoc.deleteUserEntries(MuseUsersDocument.getUsersFromUserUserIDEntries(keystoreUserEntries));
	            keystoreUserDoc.save();
        	}
        }
        catch (Exception e) {
            Util.processException(getServices(),this,e,"err");
        }
        
        // configure contexts.xml document
        try {
            File httpFile = new File(muse_home+"/http");
            if (httpFile.exists()) {
            	if (httpConfContextsXmlUserEntries != null && httpConfContextsXmlUserEntries.length > 0) {
		            ContextsXmlUserDocument contextsUserDoc = new ContextsXmlUserDocument(muse_home+"/http/conf/contexts.xml");
		            contextsUserDoc.deleteUserEntries(MuseUsersDocument.getUsersFromUserUserIDEntries(httpConfContextsXmlUserEntries));
		            contextsUserDoc.save();
            	}
            }
        }
        catch (Exception e) {
            Util.processException(getServices(),this,e,"err");
        }
        // configure server.xml document
        try {
            File tomcatFile = new File(muse_home+"/tomcat");
            if (tomcatFile.exists()) {
	        	// Removal from server.xml is driven only by the connector entries; the context
	        	// entries are not consulted.
	        	if (tomcatServerXmlConnectorEntries != null && tomcatServerXmlConnectorEntries.length > 0) {
		            ServerXmlUserDocument serverUserDoc = new ServerXmlUserDocument(muse_home+"/tomcat/conf/server.xml");
		            serverUserDoc.deleteUserEntries(MuseUsersDocument.getUsersFromUserUserIDEntries(tomcatServerXmlConnectorEntries));
		            serverUserDoc.save();
	        	}
            }
        }
        catch (Exception e) {
            Util.processException(getServices(),this,e,"err");
        }
        // configure MUSE Jaas Policy
        try {
	            // Like install, the MUSE policy step runs without checking the file or the
	            // entries.
	            JaasPolicyDocument musePolicy = new JaasPolicyDocument(muse_home+"/aas/java.muse.policy");
	            musePolicy.deleteFileEntries(MuseUsersDocument.getUsersFromUserUserIDEntries(this.museJaasPolicyEntries));
	            musePolicy.save();
        }
        catch (Exception e) {
            Util.processException(getServices(),this,e,"err");
        }

        // configure TOMCAT Jaas Policy (java.tomcat.policy may or may not be present)
        try {
        	// Unlike install, this step checks for the policy file itself rather than the tomcat
        	// directory.
        	File tomcatPolicyFile = new File(muse_home + "/aas/java.tomcat.policy");
        	
        	if (tomcatPolicyFile.exists()) {
	            JaasPolicyDocument tomcatPolicy = new JaasPolicyDocument(muse_home + "/aas/java.tomcat.policy");
	            tomcatPolicy.deleteFileEntries(MuseUsersDocument.getUsersFromUserUserIDEntries(this.tomcatJaasPolicyEntries));
	            tomcatPolicy.save();
        	}
        }
        catch (Exception e) {
            Util.processException(getServices(),this,e,"err");
        }        
        
        super.uninstall(support);
    }

    public String[] getKeystoreUserEntries() {
        return keystoreUserEntries;
    }

    public void setKeystoreUserEntries(String[] newKeystoreUserEntries) {
        keystoreUserEntries = newKeystoreUserEntries;
    }

	/**
	 * Returns the same value as getProductName.
	 */
	public String getBridgeName() {
		return productName;
	}

	/**
	 * Also derives productNameLower, which every path and entry name in build depends on. A null
	 * name throws a NullPointerException.
	 */
	public void setProductName(String productName) {
		this.productName = productName;
		this.productNameLower = productName.toLowerCase();
	}

	public String[] getHttpConfContextsXmlUserEntries() {
		return httpConfContextsXmlUserEntries;
	}

	public void setHttpConfContextsXmlUserEntries(String[] httpConfContextsXmlUserEntries) {
		this.httpConfContextsXmlUserEntries = httpConfContextsXmlUserEntries;
	}

	public String getProductConfigurationDocumentFileName() {
		return productConfigurationDocumentFileName;
	}

	public void setProductConfigurationDocumentFileName(String productConfigurationDocumentFileName) {
		this.productConfigurationDocumentFileName = productConfigurationDocumentFileName;
	}

	public String[] getMuseJaasPolicyEntries() {
		return museJaasPolicyEntries;
	}

	public void setMuseJaasPolicyEntries(String[] museJaasPolicyEntries) {
		this.museJaasPolicyEntries = museJaasPolicyEntries;
	}

	public String[] getTomcatServerXmlConnectorEntries() {
		return tomcatServerXmlConnectorEntries;
	}

	public void setTomcatServerXmlConnectorEntries(
			String[] tomcatServerXmlConnectorEntries) {
		this.tomcatServerXmlConnectorEntries = tomcatServerXmlConnectorEntries;
	}

	public String[] getTomcatServerXmlContextEntries() {
		return tomcatServerXmlContextEntries;
	}

	public void setTomcatServerXmlContextEntries(
			String[] tomcatServerXmlContextEntries) {
		this.tomcatServerXmlContextEntries = tomcatServerXmlContextEntries;
	}

	public String getProductContextPath() {
		return productContextPath;
	}

	public void setProductContextPath(String string) {
		productContextPath = string;
	}
	
	public String getProductName() {
		return productName;
	}

	public String getKeystoreNode() {
		return keystoreNode;
	}

	public void setKeystoreNode(String string) {
		keystoreNode = string;
	}

	public String[] getTomcatJaasPolicyEntries() {
		return tomcatJaasPolicyEntries;
	}

	public void setTomcatJaasPolicyEntries(String[] strings) {
		tomcatJaasPolicyEntries = strings;
	}

}
