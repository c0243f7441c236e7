package com.soldetix.muse.proxy.handler.web.context.publiccontext;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Configuration loader for the public web module. On top of the shared settings, it reads
 * ROOT_PATH from the PARAMETERS element.
 */
public class WebModulePublicLoaderXml extends WebModuleLoaderXml 
{

    /**
    * Constructor.
    *
    * @param handler The web module.
    */
    public WebModulePublicLoaderXml(WebModule handler) {
        super(handler);
    }

    /**
    * Loads the configuration.
    *
    * @throws Exception If the configuration cannot be loaded.
    */
    public void load() throws Exception 
    {
        //load the parameters defined in the superclass
        super.load();
        
        //load the parameters specific for the public web module
        Node currNode;
        // Runs after super.load(), so configurationElement is already set. Only direct children
        // are scanned.
        for (currNode = configurationElement.getFirstChild(); currNode != null; currNode = currNode.getNextSibling()) 
        {
            // Text and comment nodes are skipped, so only elements are matched by name.
            if (currNode.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String nodeName = currNode.getNodeName();

            // If there are several PARAMETERS elements, each is read in document order.
            if ("PARAMETERS".equals(nodeName)) 
            {
                loadCustomPublicParameters((Element) currNode);
            }
        }
    }

  /********************************************************************/
  /*                  LOAD CUSTOM PUBLIC PARAMETERS FROM WEBMODULES'XMLs                */
  /********************************************************************/
    private void loadCustomPublicParameters(Element paramsNode) {
    String nodeName = null;
    Node currNode;

    for (currNode = paramsNode.getFirstChild(); currNode != null; currNode = currNode.getNextSibling()) 
    {
        if (currNode.getNodeType() != Node.ELEMENT_NODE)
            continue;
        nodeName = currNode.getNodeName();

        // If ROOT_PATH appears more than once, the last one wins. If it is absent, the root path
        // is not changed.
        if ("ROOT_PATH".equals(nodeName))
            webModule.setRootPath(ICEXmlUtil.getNodeValue(currNode));
    }
  }      
}
