/*
 * Reads the SAML web module's XML configuration on top of what the base loader reads. After the
 * inherited load, each PARAMETERS child element of the configuration element is scanned. ROOT_PATH
 * sets the module's root path and also the shared SSO_RWP field on
 * RequestMappingNavigationManager. Each PATH element inside ADMIN_PATHS is added to the module as
 * an admin path.
 */
package com.soldetix.muse.proxy.handler.web.context.root;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleSAML;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingNavigationManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads the SAML web module configuration, including its root path and admin paths.
 */
public class WebModuleSAMLLoaderXml extends WebModuleLoaderXml {

    /**
     * Holds the same object as the inherited webModule, cast so addAdminPath can be called;
     * passing any other WebModule type makes the constructor throw ClassCastException.
     */
    private WebModuleSAML webModuleSAML = null;
    public WebModuleSAMLLoaderXml( WebModule webModule ) {
        super( webModule );
        this.webModuleSAML = (WebModuleSAML)webModule;
    }

    /**
     * It loads the configuration form xml
     * @throws Exception if it cannot load the correct information
     */
    public void load()
                throws Exception {

        // The base settings are loaded before the SAML-specific parameters are scanned.
        super.load();

        String currentNodeName;
        // Every PARAMETERS element is handled in document order, so a later ROOT_PATH overwrites
        // an earlier one.
        for ( Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling() ) {

            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            currentNodeName = currentNode.getNodeName();
            if ( "PARAMETERS".equals( currentNodeName ) ) {
                loadCustomRootParameters( (Element)currentNode );
            }
        }
    }

    private void loadCustomRootParameters( Element parametersElement)
                                    throws  Exception {

        String currentNodeName;
        for (Node currentNode = parametersElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            currentNodeName = currentNode.getNodeName();
            if ( "ROOT_PATH".equals( currentNodeName ) ) {
                webModule.setRootPath( ICEXmlUtil.getNodeValue( currentNode ) );
                // SSO_RWP is static, so it is shared by all instances and the last loaded
                // ROOT_PATH value wins.
                RequestMappingNavigationManager.SSO_RWP = ICEXmlUtil.getNodeValue( currentNode );
            } else if ( "ADMIN_PATHS".equals( currentNodeName ) ) {
                for (Node pathNode = currentNode.getFirstChild(); pathNode != null; pathNode = pathNode.getNextSibling() ) {
                    
                    // Only PATH elements count; text, comments and other element names under
                    // ADMIN_PATHS are skipped.
                    if ( pathNode.getNodeType() != Node.ELEMENT_NODE || ! "PATH".equals( pathNode.getNodeName() ) ) {
                        continue;
                    }
                    
                    webModuleSAML.addAdminPath( ICEXmlUtil.getNodeValue( pathNode ) );
                }
            }
        }
    }
}
