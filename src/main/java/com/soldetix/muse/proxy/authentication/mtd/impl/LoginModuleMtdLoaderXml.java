/*
 * Reads an MTD XML file into the parameter list of the handler's login module data. load checks
 * the path, parses the file into a DOM document, then walks down the tree: root, PARAMETERS,
 * PARAMETER, INTERFACE_OPTIONS. Each level scans only direct element children and skips names it
 * does not know. Each PARAMETER becomes one MtdParameterData added to the list returned by
 * getParameters, which is never cleared first.
 */
package com.soldetix.muse.proxy.authentication.mtd.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.authentication.mtd.model.MtdParameterData;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class loads the meta data description (MTD) of an external login module.
 *
 */
public class LoginModuleMtdLoaderXml
{
    /**
     * Handler whose MTD data receives the parsed parameters; set once in the constructor.
     */
    private LoginModuleMtdHandlerXml parent = null;


    public LoginModuleMtdLoaderXml(LoginModuleMtdHandlerXml parent){
        this.parent = parent;
    }


    /**
     * Loads the external login module meta data description.
     */
    public void load(String configurationFilePath) throws Exception{
        // A null path is rejected up front, because new File(null) would throw a
        // NullPointerException rather than this IOException.
        if(configurationFilePath == null){
            throw new IOException("Invalid file name '"+configurationFilePath+"'.");
        }
        File configurationFile = new File(configurationFilePath);
        // A path to a missing file fails here, before any parsing starts.
        if(configurationFile == null || !configurationFile.exists()){
            throw new IOException("Invalid file name '"+configurationFilePath+"'.");
        }

        /* opens the xml file */
        Document loginModuleMTDDocument = null;
        try {
            // Any parse failure is rewrapped as an IOException carrying the path and the original
            // message, so callers see one exception type for a bad file.
            loginModuleMTDDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
        }catch(Exception e){
            throw new IOException("Invalid XML file '"+configurationFilePath+"': "+e.getMessage());
        }

        /* parses the root xml element */
        Element documentRootElement = loginModuleMTDDocument.getDocumentElement();
        // Parsed entries are added into the parameter list that the handler's data already holds;
        // the list itself is never replaced.
        parseRootElement(parent.getLoginModuleMtdData().getParameters(), documentRootElement);
    }


    /** private methods */
    private void parseRootElement(List<MtdParameterData> parameters, Element rootElement) throws Exception{
        // If the root has several PARAMETERS blocks, all of them are parsed into the same list;
        // text and comment nodes are skipped.
        for(Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()){
            if(currentNode.getNodeType() == Node.ELEMENT_NODE){
                String currentNodeName = currentNode.getNodeName();

                if("PARAMETERS".equals(currentNodeName)){
                    parseParameters(parameters, (Element)currentNode);
                }
            }
        }
    }

    private void parseParameters(List<MtdParameterData> parameters, Element parametersElement) throws Exception{
        for(Node currentNode = parametersElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()){
            if(currentNode.getNodeType() == Node.ELEMENT_NODE){
                String currentNodeName = currentNode.getNodeName();

                if("PARAMETER".equals(currentNodeName)){
                    parseParameter(parameters, (Element)currentNode);
                }
            }
        }
    }

    private void parseParameter(List<MtdParameterData> parameters, Element parameterElement) throws Exception{
        // A new object is made for each PARAMETER and added only after all its children are read.
        // An exception partway through leaves it out of the list, but parameters added earlier
        // stay.
        MtdParameterData parameter = new MtdParameterData();
        for(Node currentNode = parameterElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()){
            if(currentNode.getNodeType() == Node.ELEMENT_NODE){
                String currentNodeName = currentNode.getNodeName();

                // A repeated NAME or DESCRIPTION child overwrites the earlier value, so the last
                // one wins. A PARAMETER with no NAME child is not an error; it is added without
                // setName ever being called.
                if("NAME".equals(currentNodeName)){
                    String name = ICEXmlUtil.getNodeValue(currentNode);
                    // An empty element such as <NAME/> throws here, and the exception aborts the
                    // whole load, not just this parameter.
                    if(name == null || name.length() == 0){
                        throw new Exception("Invalid value for the Parameter Name field '"+name+"'.");
                    }
                    parameter.setName(name);
                }else
                if("DESCRIPTION".equals(currentNodeName)){
                    String description = ICEXmlUtil.getNodeValue(currentNode);
                    if(description == null || description.length() == 0){
                        throw new Exception("Invalid value for the Parameter Description field '"+description+"'.");
                    }
                    parameter.setDescription(description);
                }else
                if("INTERFACE_OPTIONS".equals(currentNodeName)){
                    parseInterfaceOptions(parameter, (Element)currentNode);
                }
            }
        }
        parameters.add(parameter);
    }

    /**
     * Only LABEL is read. Its value goes into the interface options object the parameter already
     * holds, so getInterfaceOptions must return a non-null object on a fresh MtdParameterData.
     */
    private void parseInterfaceOptions(MtdParameterData parameter, Element interfaceOptionsElement) throws Exception{
        for(Node currentNode = interfaceOptionsElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()){
            if(currentNode.getNodeType() == Node.ELEMENT_NODE){
                String currentNodeName = currentNode.getNodeName();

                if("LABEL".equals(currentNodeName)){
                    String label = ICEXmlUtil.getNodeValue(currentNode);
                    if(label == null || label.length() == 0){
                        throw new Exception("Invalid value for the Parameter Interface Options Label field '"+label+"'.");
                    }
                    parameter.getInterfaceOptions().setLabel(label);
                }
            }
        }
    }
}
