/*
 * Reads the login modules index XML and, for each MAP entry, loads that module's own MTD file,
 * then registers the result under the module's class name. load validates and parses the index
 * file, parseRootElement hands every MAP child to parseMap, and parseMap runs a fresh
 * LoginModuleMtdHandlerXml over the entry's MTD path. Loading is therefore nested: one bad MTD
 * file aborts the whole index load, while modules added before it stay in the index.
 */
package com.soldetix.muse.proxy.authentication.mtd.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.authentication.mtd.model.LoginModuleMtdData;
import com.soldetix.muse.proxy.authentication.mtd.model.LoginModulesIndexData;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class loads the external login modules index and their MTD.
 *
 */
public class LoginModulesIndexLoaderXml
{
    /**
     * Handler whose index data receives one entry per MAP element; set once in the constructor.
     */
    private LoginModulesIndexHandlerXml parent = null;


    public LoginModulesIndexLoaderXml(LoginModulesIndexHandlerXml parent){
        this.parent = parent;
    }


    /**
     * Loads the external login modules index and their metadata description.
     */
    public void load(String configurationFilePath) throws Exception{
        // A null path is rejected before new File, which would otherwise throw a
        // NullPointerException.
        if(configurationFilePath == null){
            throw new IOException("Invalid file name '"+configurationFilePath+"'.");
        }
        File configurationFile = new File(configurationFilePath);
        if(configurationFile == null || !configurationFile.exists()){
            throw new IOException("Invalid file name '"+configurationFilePath+"'.");
        }

        /* opens the xml file */
        Document loginModuleIndexDocument = null;
        try {
            // Parse errors are rewrapped as an IOException naming the index path.
            loginModuleIndexDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
        }catch(Exception e){
            throw new IOException("Invalid XML file '"+configurationFilePath+"': "+e.getMessage());
        }

        // Index data owned by the parent handler; entries are added to it, never reset.
        LoginModulesIndexData loginModulesIndex = parent.getLoginModulesIndexData();

        /* parses the root xml element */
        Element documentRootElement = loginModuleIndexDocument.getDocumentElement();
        parseRootElement(loginModulesIndex, documentRootElement);
    }


    /** private methods */
    private void parseRootElement(LoginModulesIndexData loginModulesIndex, Element rootElement) throws Exception{
        for(Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()){
            if(currentNode.getNodeType() == Node.ELEMENT_NODE){
                String currentNodeName = currentNode.getNodeName();

                if("MAP".equals(currentNodeName)){
                    parseMap(loginModulesIndex, (Element)currentNode);
                }
            }
        }
    }

    private void parseMap(LoginModulesIndexData loginModulesIndex, Element mapElement) throws Exception{

        // One data object per MAP. It is filled from the child elements and then handed to the MTD
        // handler, so the module, description and path set here stay on the object that receives
        // the parameters.
        LoginModuleMtdData loginModule = new LoginModuleMtdData();
        for(Node currentNode = mapElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()){
            if(currentNode.getNodeType() == Node.ELEMENT_NODE){
                String currentNodeName = currentNode.getNodeName();

                // A repeated MODULE, DESCRIPTION or MTD child overwrites the earlier one.
                if("MODULE".equals(currentNodeName)){
                    String loginModuleClass = ICEXmlUtil.getNodeValue(currentNode);
                    if(loginModuleClass == null || loginModuleClass.length() == 0){
                        throw new Exception("Invalid value for the Module field '"+loginModuleClass+"'.");
                    }
                    loginModule.setModule(loginModuleClass);
                }else
                if("DESCRIPTION".equals(currentNodeName)){
                    // DESCRIPTION has its variables resolved but, unlike MODULE and MTD, is not
                    // checked for an empty value.
                    String description = ICEConfiguration.resolveVariables(ICEXmlUtil.getNodeValue(currentNode));
                    loginModule.setDescription(description);
                }else
                if("MTD".equals(currentNodeName)){
                    String mtdPath = ICEConfiguration.resolveVariables(ICEXmlUtil.getNodeValue(currentNode));
                    // The check runs on the resolved value, so a path whose variables resolve to
                    // an empty string is rejected as well.
                    if(mtdPath == null || mtdPath.length() == 0){
                        throw new Exception("Invalid value for the MTD field '"+mtdPath+"'.");
                    }
                    loginModule.setMtdPath(mtdPath);
                }
            }
        }

        // If the MAP has no MTD child, setMtdPath is never called, and the nested load gets
        // whatever path the new object starts with; a null path fails there with an IOException.
        LoginModuleMtdHandlerXml loginModuleMtdHandler = new LoginModuleMtdHandlerXml(loginModule);
        loginModuleMtdHandler.setConfigurationFilePath(loginModule.getMtdPath());
        loginModuleMtdHandler.load();

        // The key is the MODULE value; the value is the MTD data held by the nested handler, which
        // now has the parameters parsed from the module's MTD file.
        loginModulesIndex.addLoginModule(loginModule.getModule(), loginModuleMtdHandler.getLoginModuleMtdData());
    }
}
